/*
 * Callbacks an owner implements to hear of item selection and focus and to supply its items.
 */
package app.ui;

import java.util.Vector;

public interface ItemHandler {
	void onItemSelected(Component item);

	boolean onItemFocused(Component item);

	Vector getItems();
}
