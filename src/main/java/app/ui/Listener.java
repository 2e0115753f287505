package app.ui;

/**
 * Told when the user changes an item's value (a check box, a gauge, a choice, a field).
 */
public interface Listener {
	/**
	 * c is the item whose value has just changed.
	 */
	void onSelected(Component c);
}
