/*
 * Popup for a PromptBox that puts a TextEditField, built from the box's prompt, first in its menu.
 * Text accepted by StanzaFactory.isValidAddress is added to the owning box as a new item, after
 * which the field is reset. This happens on soft key -7, or when the field gains focus in a
 * single-select box.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;

public final class PromptField extends T9Popup {
	
	private TextEditField inputField;
	private final PromptBox owner2;

	public PromptField(PromptBox owner, String title) {
		super(owner, title);
		owner2 = owner;
		inputField = new TextEditField(PromptBox.getPrompt(owner2), "@", 255, 1);
		super.list.setWrap(false);
		insertMenuItem(0, inputField);
	}

	public final boolean handleKey(int key) {
		// The extra handling runs only with no popup stacked and no open menu expanded; otherwise
		// T9Popup handles the key.
		if (popups.size() <= 0 && (openMenu == null || !openMenu.expanded)) {
			// FIRE while the input field is the current item goes to the field alone and is not
			// passed on.
			if (Display2.getDisplay().getGameAction(key) == Canvas.FIRE && getSelf() == inputField) {
				return inputField.handleKey(key);
			}
			// Soft key -7 adds the typed text only when StanzaFactory.isValidAddress accepts it, then
			// resets the field to "@".
			if (key == -7 && StanzaFactory.isValidAddress(inputField.getText())) {
				owner2.insertItem(inputField.getText());
				// The new entry is selected at index 1, and the list's first element, cast to
				// ContactEntry2, is also marked. The key still reaches T9Popup afterwards.
				owner2.setSelectedIndex(1);
				((ContactEntry2) super.list.getItems().elementAt(0)).setSelected(true);
				inputField.setText("@");
			}
			return super.handleKey(key);
		}
		return super.handleKey(key);
	}

	public final void onItemFocused2(Component c) {
		// Only single-select boxes commit on focus. The new item becomes index 0 and the display
		// returns to this popup.
		if (c == inputField && !owner2.multiSelect && StanzaFactory.isValidAddress(inputField.getText())) {
			owner2.insertItem(inputField.getText());
			owner2.setSelectedIndex(0);
			Display2.getDisplay().setCurrentItem(this);
			inputField.setText("@");
		}
	}
}
