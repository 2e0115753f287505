package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A column of items: the base of every screen (MenuScreen) and of the popup menus the screens
 * open. As a popup it is drawn as a framed box at posX, posY with its own soft key texts.
 */
public class Form2 extends Component {
	/**
	 * Static, so every form shares this one value.
	 */
	public static String title;
	public Vector items = new Vector();
	/**
	 * -1 means no item is selected.
	 */
	public int selected = -1;
	public int firstVisible;
	public int lastVisible;
	public int anchor;
	public int posX = 10;
	public int posY;
	public int horizontalPadding = 2;
	public int verticalPadding = 2;
	public boolean dirty;
	public boolean scrollable;
	public boolean overlay;
	public boolean shown;
	public boolean expanded;
	public Form2 owner;
	public Form2 softKey;
	public String leftLabel = Theme.textSelect;
	public String rightLabel = Theme.textCancel;
	String name;

	static {
		Static.regClass(1);
		cinitclone();
	}

	public static void cinitclone() {
	}

	public Form2(String name) {
		this.name = name;
	}

	public Vector getItems() {
		return items;
	}

	public Vector getChildren() {
		return items;
	}

	/** Adds an entry; entries take focus unless set otherwise after adding (separators). */
	public void add(Component item) {
		items.addElement(item);
		item.setFocusable(true);
		item.setLayoutManager(layoutManager);
		item.setNeedsRepaint(true);
		// The first focusable entry of a popup takes the selection.
		if (selected < 0 && item.isFocusable()) {
			setSelectedIndex(items.size() - 1);
		}
		needsRepaint = true;
	}

	public void addItem(Component item) {
		add(item);
	}

	public int addMenuItem(Component item) {
		add(item);
		return items.size() - 1;
	}

	public void remove(Component item) {
		removeItemAt(indexOf2(item));
	}

	public void removeItem(Component item) {
		remove(item);
	}

	/**
	 * Out of range gives null, so removing an item that is not in the form does nothing.
	 */
	public Component removeItemAt(int pos) {
		if (pos < 0 || pos >= items.size()) {
			return null;
		}
		Component item = (Component) items.elementAt(pos);
		item.refreshFocus(false);
		items.removeElementAt(pos);
		if (layoutManager != null) {
			layoutManager.removeFocus(item);
		}
		needsRepaint = true;
		return item;
	}

	public Component setItemAt(int pos, Component item) {
		// A pos outside the items throws; the new item takes focus only when it lands on the
		// selected index.
		Component old = (Component) items.elementAt(pos);
		items.setElementAt(item, pos);
		item.setLayoutManager(layoutManager);
		if (pos == selected) {
			item.refreshFocus(true);
		}
		item.setNeedsRepaint(true);
		return old;
	}

	public void clearItems() {
		reset();
	}

	public void reset() {
		items.removeAllElements();
		selected = -1;
		// Scrolls the view back to the top.
		firstVisible = 0;
		lastVisible = 0;
		needsRepaint = true;
	}

	public int indexOf2(Component item) {
		return items.indexOf(item);
	}

	public void setSelectedIndex(int index) {
		// -1 clears the selection, and any other out-of-range index is ignored. The old item loses
		// focus before the new one gets it, so one item at most shows as focused.
		if (index < -1 || index >= items.size()) {
			return;
		}
		if (selected >= 0 && selected < items.size()) {
			((Component) items.elementAt(selected)).refreshFocus(false);
		}
		selected = index;
		if (selected >= 0) {
			((Component) items.elementAt(selected)).refreshFocus(true);
		}
	}

	/** Selects the item; one that is not in the form leaves the selection as it is. */
	public void focus(Component item) {
		if (indexOf2(item) >= 0) {
			setSelectedIndex(indexOf2(item));
		}
	}

	public void setFocusItem(Component item) {
		focus(item);
	}

	public void setFocusedItem(Component item) {
		focus(item);
	}

	public Component getSelectedItem() {
		return getFocused();
	}

	public Component getFocused() {
		return selected >= 0 && selected < items.size() ? (Component) items.elementAt(selected) : null;
	}

	/**
	 * The nearest focusable index from start, going down (true) or up (false); start itself
	 * when none is found.
	 */
	public int findSelectable(int start, boolean down) {
		// When nothing focusable is found, the result is start itself, even when that item is not
		// focusable or start lies outside the items.
		for (int i = start; i >= 0 && i < items.size(); i += down ? 1 : -1) {
			if (((Component) items.elementAt(i)).isFocusable()) {
				return i;
			}
		}
		return start;
	}

	/**
	 * Keys of an open popup: up and down move the selection, the soft key (-7, as MenuScreen
	 * passes it) and fire give the selected entry.
	 */
	public Component getItemForKey(int keyCode, int gameAction) {
		if (keyCode == -7 || gameAction == Canvas.FIRE) {
			return getFocused();
		}
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			// Past either end the index is -1 or the item count, which the range check rejects, so
			// the selection stays where it is.
			int index = findSelectable(selected + (gameAction == Canvas.DOWN ? 1 : -1), gameAction == Canvas.DOWN);
			if (index >= 0 && index < items.size() && index != selected) {
				setSelectedIndex(index);
			}
			needsRepaint = true;
		} else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && keyCode - Canvas.KEY_NUM1 < items.size()) {
			// The digit keys 1 to 9 pick an entry directly.
			setSelectedIndex(keyCode - Canvas.KEY_NUM1);
			return getFocused();
		}
		// Other keys, and digits past the last entry, give null; key 3 with five entries would
		// have given the entry at index 2.
		return null;
	}

	/** Opens (as an overlay) or closes the form; shown tells whether it has been painted. */
	public void setShown(boolean shown) {
		overlay = shown;
		expanded = shown;
		if (shown) {
			// The entry selected before (or the first one) shows as focused again.
			setSelectedIndex(findSelectable(selected >= 0 && selected < items.size() ? selected : 0, true));
		}
		setNeedsRepaint(true);
	}

	public void setExpanded(boolean expanded) {
		setShown(expanded);
	}

	public void setLeft(int x) {
		posX = x;
	}

	public void setTop(int y) {
		posY = y;
	}

	public void setPreferredWidth(int width) {
		preferredWidth = width;
	}

	/** The height follows the items. */
	public void pack() {
		// -1 makes measureHeight add up the items.
		preferredHeight = -1;
	}

	public void setLayoutManager(MenuScreen lm) {
		layoutManager = lm;
		for (int i = 0; i < items.size(); i++) {
			((Component) items.elementAt(i)).setLayoutManager(lm);
		}
	}

	public void setNeedsRepaint(boolean needsRepaint) {
		this.needsRepaint = needsRepaint;
		for (int i = 0; i < items.size(); i++) {
			((Component) items.elementAt(i)).setNeedsRepaint(needsRepaint);
		}
	}

	public boolean needsRepaint() {
		for (int i = 0; i < items.size(); i++) {
			if (((Component) items.elementAt(i)).needsRepaint()) {
				return true;
			}
		}
		return needsRepaint;
	}

	public int measureHeight(Graphics g) {
		if (preferredHeight >= 0) {
			return preferredHeight;
		}
		// The padding plus the 1 px frame line, top and bottom: padding 2 and three 16 px items
		// give 6 + 48 = 54.
		int h = 2 * verticalPadding + 2;
		for (int i = 0; i < items.size(); i++) {
			h += ((Component) items.elementAt(i)).measureHeight(g);
		}
		return h;
	}

	/**
	 * Paints the items from firstVisible down, scrolled so the selected one shows; lastVisible
	 * is the last item that starts inside the height. A popup gets a frame around them.
	 */
	protected void paintContent(Graphics g, int width, int height) {
		// Any Form2 that is not a MenuScreen is drawn as a popup.
		boolean popup = !(this instanceof MenuScreen);
		int pad = popup ? verticalPadding + 1 : 0;
		int inner = height - 2 * pad;
		if (popup) {
			// A popup box is never taller than its items need.
			height = Math.min(height, measureHeight(g));
			inner = height - 2 * pad;
			g.setColor(Theme.colorPanel);
			g.fillRect(0, 0, width, height);
			g.setColor(Theme.colorAccentDark);
			g.drawRect(0, 0, width - 1, height - 1);
		}
		// Selected is above the view, so the view starts at it.
		if (selected >= 0 && selected < firstVisible) {
			firstVisible = selected;
			needsRepaint = true;
		}
		// Drops one item at a time from the top until firstVisible through selected fit.
		while (selected > firstVisible && heightOf(g, firstVisible, selected) > inner) {
			firstVisible++;
			needsRepaint = true;
		}
		int total = heightOf(g, 0, items.size() - 1);
		// 7 px are left for the scroll bar when the items are taller than the view: a 200 px popup
		// with padding 2 gives 196, or 189 with a bar.
		int w = width - 2 * (popup ? horizontalPadding : 0) - (scrollable && total > inner ? 7 : 0);
		int y = pad;
		lastVisible = firstVisible;
		for (int i = firstVisible; i < items.size() && y < pad + inner; i++) {
			Component item = (Component) items.elementAt(i);
			int dx = popup ? horizontalPadding : 0;
			g.translate(dx, y);
			int ih = item.measureHeight(g);
			// A screen repaints only changed items; a popup repaints all of them, since its box
			// was just filled.
			if (needsRepaint || popup || item.needsRepaint()) {
				// The last item is cut to the height that is left.
				item.paintWithClip(g, w, Math.min(ih, pad + inner - y));
			}
			g.translate(-dx, -y);
			y += ih;
			lastVisible = i;
		}
		if (scrollable && total > inner) {
			g.translate(0, pad);
			ItemList.drawScrollBar(g, width, inner, total, firstVisible, lastVisible, items.size());
			g.translate(0, -pad);
		}
		shown = true;
	}

	/** The items' heights, each measured where it would be drawn (a list takes the rest). */
	private int heightOf(Graphics g, int from, int to) {
		int h = 0;
		// Both ends included; an index past the last item stops the sum, and from > to gives 0.
		for (int i = from; i <= to && i < items.size(); i++) {
			g.translate(0, h);
			int ih = ((Component) items.elementAt(i)).measureHeight(g);
			g.translate(0, -h);
			h += ih;
		}
		return h;
	}
}
