/*
 * Abstract base for a column of item slots, where null slots are skipped. Subclasses give each
 * slot's height and paint it; paintContent fills the background, paints the slots in order while
 * shifting the origin down through translateY, then restores it. Keys go to the first slot that
 * takes them, and the repaint flag is passed down to and collected from every non-null slot.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A bar of items stacked top to bottom, each as tall as getItemHeight says; the last one takes
 * the height that is left.
 */
public abstract class ItemBar extends Component implements ItemHandler {
	public Component[] items;
	public int columns;
	public int spacing;
	public boolean fillWidth = true;

	public ItemBar(int itemCount) {
		items = new Component[itemCount];
	}

	protected abstract int getItemHeight(int index);

	protected abstract int measureHeight(Graphics g, int index);

	protected abstract void paintItem(int index, Graphics g, int width, int y, int height);

	protected abstract void paintItemBottom(int index, Graphics g, int width, int y, int height);

	protected abstract void translateY(Graphics g, int dy);

	public int getViewportHeight(Graphics g) {
		return measureHeight(g);
	}

	protected void paintContent(Graphics g, int width, int height) {
		g.setColor(baseBgColor >= 0 ? baseBgColor : Theme.colorPanel);
		if (fillWidth) {
			g.fillRect(0, 0, width, height);
		}
		// Finds the last non-null slot, which is painted by paintItemBottom instead of paintItem;
		// when every slot is null nothing is painted.
		int last = items.length - 1;
		while (last >= 0 && items[last] == null) {
			last--;
		}
		int y = 0;
		for (int i = 0; i <= last; i++) {
			if (items[i] == null) {
				continue;
			}
			if (i == last) {
				paintItemBottom(i, g, width, 0, y);
			} else {
				int h = getItemHeight(i);
				paintItem(i, g, width, 0, h);
				translateY(g, h);
				y += h;
			}
		}
		// Undoes the shifts made for the slots above the last one, so the caller's origin is as it
		// was.
		translateY(g, -y);
	}

	public boolean handleKey(int keyCode) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].handleKey(keyCode)) {
				return true;
			}
		}
		return false;
	}

	public void onItemSelected(Component item) {
		if (itemHandler != null) {
			itemHandler.onItemSelected(item);
		}
	}

	/**
	 * Only reports whether the item sits in one of the slots; getItems builds a fresh Vector on
	 * each call.
	 */
	public boolean onItemFocused(Component item) {
		return getItems().contains(item);
	}

	public Vector getItems() {
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				v.addElement(items[i]);
			}
		}
		return v;
	}

	public void setNeedsRepaint(boolean needsRepaint) {
		super.setNeedsRepaint(needsRepaint);
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].setNeedsRepaint(needsRepaint);
			}
		}
	}

	public boolean needsRepaint() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].needsRepaint()) {
				return true;
			}
		}
		return needsRepaint;
	}
}
