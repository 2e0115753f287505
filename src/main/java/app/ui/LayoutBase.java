package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A row of children side by side. A child's width is a percentage of the width the
 * natural-width children (width 0: a Label's image or text) leave; the last child takes the
 * rest. With fillWidth the row's background is painted first.
 */
public abstract class LayoutBase extends Form2 {
	public Component[] children;
	public int columns;
	public int rows;
	public boolean fillWidth = true;
	public boolean stretch = true;
	public int bgColor = -1;

	public LayoutBase(int size) {
		super("");
		children = new Component[size];
	}

	protected abstract int childWidth(int index);

	protected abstract int childOffset(Graphics g, int index);

	protected abstract void paintChild(int index, Graphics g, int offset, int height, int width);

	protected abstract void paintChildRight(int index, Graphics g, int offset, int height, int endX);

	protected abstract void translateX(Graphics g, int dx);

	public Component getChild(int index) {
		return children[index];
	}

	public void setBackground(int color) {
		bgColor = color;
		needsRepaint = true;
	}

	private static int naturalWidth(Component c) {
		if (c instanceof Label) {
			Label l = (Label) c;
			int w = l.image != null ? l.image.getWidth() : 0;
			return w + (l.text.length() > 0 ? l.getFont().stringWidth(l.text) : 0) + 2 * l.paddingX;
		}
		return 0;
	}

	protected void paintContent(Graphics g, int width, int height) {
		paintContents(g, width, height);
	}

	/** Paints the row; subclasses that draw more override this one. */
	protected void paintContents(Graphics g, int width, int height) {
		if (fillWidth) {
			// A negative colour means unset: the row's own colour wins, then the base colour, then
			// the theme's panel colour.
			g.setColor(bgColor >= 0 ? bgColor : baseBgColor >= 0 ? baseBgColor : Theme.colorPanel);
			g.fillRect(0, 0, width, height);
		}
		// Natural-width children are summed first so the percentage children share only what they
		// leave: in a row 240 wide with one label 40 wide, a child at 50 gets (240 - 40) * 50 /
		// 100 = 100.
		int fixed = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null && childWidth(i) <= 0) {
				fixed += naturalWidth(children[i]);
			}
		}
		int x = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i] == null) {
				continue;
			}
			int w = childWidth(i) <= 0 ? naturalWidth(children[i]) : (width - fixed) * childWidth(i) / 100;
			// The last child takes what remains, including pixels lost to integer division; a
			// child that would run past the row is cut to the space left.
			if (i == children.length - 1 || x + w > width) {
				w = width - x;
			}
			// Only a colour set on the row is passed down, so unset children keep their own base
			// colour.
			if (bgColor >= 0) {
				children[i].setBaseBgColor(bgColor);
			}
			paintChild(i, g, x, height, w);
			translateX(g, w);
			x += w;
		}
		// Undoes the translations made per child so the caller's origin is back where it was.
		translateX(g, -x);
	}

	public boolean handleKey(int keyCode) {
		for (int i = 0; i < children.length; i++) {
			// The first visible child that takes the key wins; the children after it never see it.
			if (children[i] != null && children[i].isVisible() && children[i].handleKey(keyCode)) {
				return true;
			}
		}
		return false;
	}

	/** The item focused inside a focused child (a list's selected row); otherwise the row itself. */
	public Component getSelf() {
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null && children[i].isVisible() && children[i].getSelf() != children[i]) {
				return children[i].getSelf();
			}
		}
		return this;
	}

	public void refreshFocus(boolean focused) {
		super.refreshFocus(focused);
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null && children[i].focusable) {
				children[i].refreshFocus(focused);
			}
		}
	}

	/** Hands the manager on to the children (a child passes it back up to this row). */
	public void setLayoutManager(MenuScreen lm) {
		super.setLayoutManager(lm);
		for (int i = 0; i < children.length; i++) {
			// The check stops the loop when a child hands the manager back up to this row.
			if (children[i] != null && children[i].layoutManager != lm) {
				children[i].setLayoutManager(lm);
			}
		}
	}

	public void setNeedsRepaint(boolean needsRepaint) {
		super.setNeedsRepaint(needsRepaint);
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) {
				children[i].setNeedsRepaint(needsRepaint);
			}
		}
	}

	/**
	 * A child that needs repainting makes the whole row need it, even when the row's own flag is
	 * clear.
	 */
	public boolean needsRepaint() {
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null && children[i].needsRepaint()) {
				return true;
			}
		}
		return needsRepaint;
	}
}
