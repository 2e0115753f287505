/*
 * LayoutBase that keeps children in an indexed array, records the width and height each was given,
 * and paints a child through its paintWithClip. Its measured height is that of its tallest child.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public class RowLayout extends LayoutBase {
	public RowLayout(int size) {
		super(size);
		columns = 2;
		rows = 5;
	}

	/**
	 * Replaces any child already at that index. The manager is passed before setParent, so the
	 * child does not forward it to this layout.
	 */
	public final void addChild(Component child, int index, int width, int height) {
		children[index] = child;
		child.width = width;
		child.height = height;
		child.setLayoutManager(layoutManager);
		child.setParent(this);
		child.setNeedsRepaint(true);
	}

	protected final int childWidth(int index) {
		return children[index].width;
	}

	protected final int childOffset(Graphics g, int index) {
		return index;
	}

	protected final void paintChild(int index, Graphics g, int offset, int height, int width) {
		children[index].paintWithClip(g, width, height);
	}

	protected final void paintChildRight(int index, Graphics g, int offset, int height, int endX) {
		// Calls paintChild with the width computed as offset minus endX. For example, offset 100
		// and endX 30 give 70.
		paintChild(index, g, offset, height, offset - endX);
	}

	protected final void translateX(Graphics g, int dx) {
		g.translate(dx, 0);
	}

	/**
	 * Recomputed from zero on every call, so the height shrinks when tall children go. For
	 * example, heights 12 and 30 plus a null slot give 30, and an all-null array gives 0.
	 */
	public int measureHeight(Graphics g) {
		preferredHeight = 0;
		for (int i = 0; i < children.length; i++) {
			int h;
			if (children[i] != null && (h = children[i].measureHeight(g)) > preferredHeight) {
				preferredHeight = h;
			}
		}
		return preferredHeight;
	}
}
