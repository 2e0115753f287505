package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of panels (group headers), each followed by its rows while it is open; a panel starts
 * closed. The ItemList rows are rebuilt from the panels after each change; the selected row stays
 * selected.
 */
public final class ListView extends ItemList {
	private final Vector panels = new Vector();
	private final Hashtable rows = new Hashtable();
	private final Hashtable open = new Hashtable();
	public Image groupIcon;
	private boolean packed;

	public ListView() {
		super(false, false);
	}

	public void addPanelWithItems(Component panel, Vector items) {
		// Adding a known panel again replaces its rows but keeps its place and its open state.
		if (!panels.contains(panel)) {
			panels.addElement(panel);
		}
		rows.put(panel, items);
		panel.setFocusable(true);
		rebuild();
	}

	/** Adds the panel, or empties it, with no rows and closed. */
	public void addItem(Component panel) {
		// Closed first, so re-adding a panel through this method always closes it.
		open.remove(panel);
		addPanelWithItems(panel, new Vector());
	}

	public Component[] getPanels() {
		Component[] a = new Component[panels.size()];
		panels.copyInto(a);
		return a;
	}

	/** The panel's rows, or null when the panel is not in the list. */
	public Vector itemsOf(Component panel) {
		return (Vector) rows.get(panel);
	}

	public int getItemCount(Component panel) {
		Vector v = itemsOf(panel);
		return v == null ? 0 : v.size();
	}

	public int countEntries(Component panel) {
		return getItemCount(panel);
	}

	public Component getItem(Component panel, int index) {
		// An unknown panel has no rows, so this throws instead of returning null.
		return (Component) itemsOf(panel).elementAt(index);
	}

	public void insertItem(Component panel, Component row, int index) {
		Vector v = itemsOf(panel);
		if (v == null) {
			addPanelWithItems(panel, v = new Vector());
		}
		// An index past the end appends.
		v.insertElementAt(row, Math.min(index, v.size()));
		row.setLayoutManager(layoutManager);
		row.setItemHandler(this);
		rebuild();
	}

	public void addEntry(Component panel, Component row, int index) {
		insertItem(panel, row, index);
	}

	public void removeItem(Component panel, Component row) {
		Vector v = itemsOf(panel);
		if (v != null && v.removeElement(row)) {
			rebuild();
		}
	}

	public void removePanel(Component panel) {
		panels.removeElement(panel);
		rows.remove(panel);
		open.remove(panel);
		rebuild();
	}

	public void removeGroup(Component panel) {
		removePanel(panel);
	}

	/**
	 * Both indices must be below the panel count.
	 */
	public void swapPanels(int i, int j) {
		Object a = panels.elementAt(i);
		panels.setElementAt(panels.elementAt(j), i);
		panels.setElementAt(a, j);
		rebuild();
	}

	/** Opens a closed panel and closes an open one. */
	public void toggle(Component panel) {
		if (rows.get(panel) != null) {
			// A panel is open only while it is a key in open; removal returns null when it was
			// closed, so it gets opened.
			if (open.remove(panel) == null) {
				open.put(panel, Boolean.TRUE);
			}
			rebuild();
		}
	}

	/** Fire on a panel opens or closes it; fire on a row is left to the screen. */
	public boolean handleKey(int keyCode) {
		Component c = getSelected();
		if (c != null && Display2.getCanvas().getGameAction(keyCode) == Canvas.FIRE) {
			// Fire on a row returns false without going to the superclass, so the screen handles
			// it.
			if (!panels.contains(c)) {
				return false;
			}
			toggle(c);
			updateFrame();
			return true;
		}
		return super.handleKey(keyCode);
	}

	public void clear() {
		panels.removeAllElements();
		rows.clear();
		open.clear();
		super.clear();
	}

	public void invalidate(boolean all) {
		rebuild();
	}

	public Component getSelected() {
		return selected >= 0 && selected < items.size() ? (Component) items.elementAt(selected) : null;
	}

	/** The panel the selected row belongs to (or the selected panel). */
	public Component getCurrent() {
		Component c = getSelected();
		// Walks up from the selection to the nearest panel above it; with nothing selected the
		// loop is skipped and null comes back.
		for (int i = selected; i >= 0; i--) {
			if (panels.contains(items.elementAt(i))) {
				return (Component) items.elementAt(i);
			}
		}
		return c;
	}

	public Component getParentItem() {
		return getCurrent();
	}

	public void select(Component row) {
		int i = items.indexOf(row);
		if (i >= 0) {
			setSelectedIndex(i);
		}
	}

	public void selectPanel(int index) {
		if (index < panels.size()) {
			select((Component) panels.elementAt(index));
		}
	}

	private void rebuild() {
		// The selection is held as a component, not an index, because indices shift when panels
		// open or close.
		Component sel = getSelected();
		if (sel != null) {
			sel.refreshFocus(false);
		}
		items.removeAllElements();
		for (int i = 0; i < panels.size(); i++) {
			Component panel = (Component) panels.elementAt(i);
			items.addElement(panel);
			panel.setLayoutManager(layoutManager);
			panel.setItemHandler(this);
			if (open.get(panel) != null) {
				Vector v = (Vector) rows.get(panel);
				// Every listed panel has a rows entry, since both are added and removed together.
				for (int j = 0; j < v.size(); j++) {
					items.addElement(v.elementAt(j));
				}
			}
		}
		// If the selected row is now hidden inside a closed panel, nothing stays selected or
		// focused.
		selected = sel == null ? -1 : items.indexOf(sel);
		if (selected >= 0) {
			sel.refreshFocus(true);
		}
		// Keeps the first visible row inside the list after it shrinks.
		if (firstVisible >= items.size()) {
			firstVisible = 0;
		}
		setNeedsRepaint(true);
	}

	public void setBackgroundColor(int color) {
		setBaseBgColor(color);
	}

	public void setBgColor(int color) {
		setBaseBgColor(color);
	}

	// Style options the roster sets that this list does not vary: it draws its separators, borders,
	// focus and headers with the rows' and the theme's colours, keeps the rows in the order they are
	// inserted (GroupScreen inserts them sorted) and shows its scroll bar whenever rows overflow.
	public void setSeparatorColor(int color) {
	}

	public void setBorderColor(int color) {
	}

	public void setFocusColor(int color) {
	}

	public void setIndent(int indent) {
	}

	public void setMode(int mode) {
	}

	public void setScrollable(boolean scrollable) {
	}

	public void setSorted(boolean sorted) {
	}

	public void useActiveHeader() {
	}

	public void useNarrowBorder() {
	}

	/** The list becomes as tall as its rows instead of taking the rest of the screen. */
	public void pack() {
		// There is no way back; once packed the list keeps measuring to its rows.
		packed = true;
	}

	public int measureHeight(Graphics g) {
		return packed ? totalHeight(g) : super.measureHeight(g);
	}
}
