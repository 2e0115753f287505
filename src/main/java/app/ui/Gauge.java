package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A bar under a label, as MIDP's Gauge: maxValue -1 is an indefinite bar whose type is the
 * initial value given (2 runs on its own between start() and stop()). An interactive gauge
 * moves by one with left and right and tells its listener.
 */
public final class Gauge extends Label {
	public boolean interactive;
	public int maxValue;
	public int value;
	public int type;
	public int state;
	public int increment = 1;
	public int resetValue;
	private RefreshTask task;

	public Gauge(String label, boolean interactive, int maxValue, int value) {
		super(label, (byte) 0);
		this.interactive = interactive;
		this.maxValue = maxValue;
		if (maxValue == -1) {
			// For an indefinite bar the value given is its type, and value starts at 0.
			type = value;
		} else {
			this.value = value;
		}
		setFocusable(interactive);
	}

	public void start() {
		if (task == null) {
			// Runs every 200 ms after a first 200 ms wait; a second start while one runs does
			// nothing.
			state = type;
			task = new RefreshTask(this);
			Scheduler.timer.schedule(task, 200L, 200L);
		}
	}

	public void stop() {
		// Calling it when not started only resets state.
		state = 0;
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	public boolean handleKey(int keyCode) {
		int action = Display2.getCanvas().getGameAction(keyCode);
		if (interactive && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
			int v = value + (action == Canvas.RIGHT ? 1 : -1);
			// value stays within 0 and maxValue. At either end the key is still used up but
			// nothing changes, and an indefinite bar never moves.
			if (v >= 0 && v <= maxValue) {
				value = v;
				needsRepaint = true;
				if (listener != null) {
					listener.onSelected(this);
				}
				updateFrame();
			}
			return true;
		}
		return false;
	}

	public int measureHeight(Graphics g) {
		// 10 px under the text for the bar.
		return preferredHeight = super.measureHeight(g) + 10;
	}

	protected void paintContent(Graphics g, int width, int height) {
		super.paintContent(g, width, height - 10);
		g.setColor(Theme.colorPanel);
		g.fillRect(0, height - 10, width, 10);
		// The frame is w + 4 wide from paddingX, so with both paddings it spans exactly the width.
		int w = width - 2 * paddingX - 4;
		g.setColor(Theme.colorAccentDark);
		g.drawRect(paddingX, height - 9, w + 3, 7);
		g.setColor(Theme.colorAccent);
		// A maxValue of 0 or -1 takes the indefinite branch, so the division never sees 0. With w
		// 100, value 3 of 10 fills 30 px.
		if (maxValue > 0) {
			g.fillRect(paddingX + 2, height - 7, w * value / maxValue, 4);
		} else {
			// An indefinite bar shows a block that value (0 to 100) moves along.
			g.fillRect(paddingX + 2 + (w - w / 5) * Math.min(value, 100) / 100, height - 7, w / 5, 4);
		}
	}
}
