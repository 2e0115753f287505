/*
 * A single Label instance, built lazily; getInstance ignores its argument and returns the same
 * object every time. Its height is zero until an image is set, so an imageless panel takes no
 * space. The constructor sets colors, an anchor of 17 (HCENTER plus TOP) and the padding, then
 * runs the style update and apply sequence once.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class SummaryPanel extends Label {
	private Skin content;
	public static SummaryPanel instance;

	public final int measureHeight(Graphics g) {
		if (this.image == null) {
			return 0;
		} else {
			return super.measureHeight(g);
		}
	}

	public static SummaryPanel getInstance(int itemType) {
		if (instance == null) {
			instance = new SummaryPanel();
		}

		return instance;
	}

	private SummaryPanel() {
		super("", (byte) 0);
		this.content = null;
		this.setBgColor(14540287);
		this.setTextColor(14540287);
		this.accentColor = Theme.colorSelected;
		this.anchor = 17;
		this.paddingX = 0;
		this.paddingY = 1;
		this.setFocusable(true);
		this.content = (Skin) Styles.get(Styles.current);
		Display2.getCanvas().getWidth();
		Styles.update();
		Display2.getCanvas().getHeight();
		Skin.apply();
		new Painter((byte) 0);
		Styles.reset();
	}

	public static void cinitclone() {
	}

	static {
		Static.regClass(35);
		cinitclone();
	}
}
