/*
 * A popup menu that holds a ChoiceBox's rows in an ItemList and filters them from the phone
 * keypad. Digit keys build a prefix by multi-tap through StanzaFactory.keyChars, and refreshList
 * then shows only rows whose text starts with that prefix, ignoring case. On the first letter the
 * full row list is copied into allItems; once the prefix is empty again, that copy is put back and
 * dropped. A selection key writes the chosen index back into the owner; in single-select mode it
 * also closes the popup and notifies the owner's layout manager and listener.
 */
package app.ui;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;


public class T9Popup extends MenuScreen {
    /**
     * The full row list while a filter is on, and null otherwise.
     */
    private Component[] allItems;
    private long lastKeyTime;
    /**
     * -1 means there is no letter that a repeat press could cycle.
     */
    private int lastKey;
    private int cycleIndex;
    /**
     * The current filter prefix, also shown after the caption in the title.
     */
    private String typed;
    private Label searchField;
    private Label cancelItem;
    ItemList list;
    private final ChoiceBox owner;

    public T9Popup(final ChoiceBox owner, final String title) {
        super();
        this.owner = owner;
        lastKeyTime = 0L;
        lastKey = -1;
        cycleIndex = 0;
        typed = "";
        list = new ItemList(true, true);
        searchField = new Label(ChoiceBox.getStrings().get(38), (byte) 0);
        cancelItem = new Label(ChoiceBox.getStrings().get(18), (byte) 0);
        new Label(ChoiceBox.getStrings().get(209), (byte) 0);
        this.setTitle(title);
        this.addMenuItem(list);
        list.setFixedHeight(-1);
        this.focus(list);
        // The open menu lists the cancel entry first, then the search entry.
        final Form2 openMenu = new Form2("");
        this.setOpenMenu(openMenu);
        openMenu.add(cancelItem);
        openMenu.add(searchField);
    }
    
    /**
     * Only the cancel entry acts here: it clears the filter, restores the full list if a copy
     * exists, and closes the popup.
     */
    public final void onItemSelected2(final Component component) {
        if (component != searchField && component == cancelItem) {
            typed = "";
            if (allItems != null) {
                this.refreshList();
            }
            Display2.getInstance().closePopup(this);
        }
    }
    
    public boolean handleKeyPressed(final int keyCode) {
        // While a child popup or an overlay menu is showing, keys go to the base class, so typing
        // does not filter the list underneath.
        if (super.popups.size() > 0 || (super.openMenu != null && super.openMenu.overlay)) {
            return super.handleKeyPressed(keyCode);
        }
        final int gameAction = Display2.getInstance().getGameAction(keyCode);
        // Codes 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9.
        switch (keyCode) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
                // multi-tap: the same key within a second cycles the last typed letter
                final int digit = keyCode - 48;
                final long currentTimeMillis = System.currentTimeMillis();
                // E.g. pressing 2 twice within 1000 ms first appends keyChars[2][0] and then
                // replaces it with keyChars[2][1], wrapping back to index 0 after the last one.
                if (digit == lastKey && currentTimeMillis - lastKeyTime <= 1000L && typed.length() > 0) {
                    ++cycleIndex;
                    if (cycleIndex >= StanzaFactory.keyChars[digit].length) {
                        cycleIndex = 0;
                    }
                    typed = typed.substring(0, typed.length() - 1) + StanzaFactory.keyChars[digit][cycleIndex];
                }
                else {
                    lastKey = digit;
                    cycleIndex = 0;
                    // The copy is taken only when the prefix is empty, so every later refresh
                    // filters the complete set rather than a list that is already filtered.
                    if (typed.length() == 0) {
                        allItems = new Component[this.list.getItems().size()];
                        this.list.getItems().copyInto(allItems);
                    }
                    typed += StanzaFactory.keyChars[digit][cycleIndex];
                }
                lastKeyTime = currentTimeMillis;
                this.refreshList();
                return true;
            }
            default: {
                // Removes one letter; when that empties the prefix, refreshList restores all rows.
                if ((keyCode == -8 || gameAction == Canvas.LEFT || keyCode == 8) && typed.length() > 0) {
                    typed = typed.substring(0, typed.length() - 1);
                    // The next key press starts a new letter instead of cycling the one before.
                    lastKey = -1;
                    this.refreshList();
                    return true;
                }
                // On a qwerty keyboard, letter keys are consumed without changing the filter.
                if (Display2.getInstance().isQwertyKeyboard() && ((keyCode >= 65 && keyCode <= 90) || (keyCode >= 97 && keyCode <= 122) || (keyCode >= 48 && keyCode <= 57))) {
                    return true;
                }
                // Acts when a row is selected, or always in multi-select mode.
                if ((keyCode == -6 || gameAction == Canvas.FIRE) && (super.selected >= 0 || owner.multiSelect)) {
                    final Component self;
                    if ((self = this.list.getSelf()) != null) {
                        // While a filter is on, the index is taken in the full row list.
                        int index = this.list.getItems().indexOf(self);
                        // The backward scan leaves index at -1 if self is not in the copy.
                        if (allItems != null) for (index = allItems.length - 1; index >= 0 && allItems[index] != self; index--);
                        ChoiceBox.assignSelectedIndex(owner, index);
                    }
                    if (!owner.multiSelect) {
                        owner.layoutManager.invalidate(owner);
                        // Clears the filter and restores every row, then selects self again in the
                        // full list.
                        typed = "";
                        if (allItems != null) {
                            this.refreshList();
                            this.list.onItemSelected(self);
                        }
                        // The index is taken again after the restore, so it matches the owner's
                        // full row order.
                        ChoiceBox.assignSelectedIndex(owner, this.list.getItems().indexOf(self));
                        Display2.getInstance().closePopup(this);
                        super.layoutManager.invalidate(owner);
                        // The screen hears the choice once it is made, as it hears a text field's text on OK.
                        owner.layoutManager.onItemFocused2(owner);
                    }
                    else {
                        // In multi-select mode FIRE goes to the base class and the popup stays
                        // open; any other selection key clears the filter and closes it.
                        if (gameAction == Canvas.FIRE) {
                            super.handleKeyPressed(keyCode);
                        }
                        else {
                            if (!owner.multiSelect) {
                                final Enumeration<Object> elements = this.getChildren().elements();
                                while (elements.hasMoreElements()) {
                                    final Object nextElement;
                                    if (!((nextElement = elements.nextElement()) instanceof SeparatorItem)) {
                                        ((Label)nextElement).setScrolling(false, super.preferredWidth);
                                    }
                                }
                            }
                            if (allItems != null) {
                                typed = "";
                                this.refreshList();
                                this.list.onItemSelected(self);
                            }
                            Display2.getInstance().closePopup(this);
                            owner.layoutManager.invalidate(owner);
                        }
                        owner.setEnabled(true);
                        this.refresh();
                    }
                    // The owner's listener hears the choice in both modes.
                    if (owner.listener != null) {
                        owner.listener.onSelected(owner);
                    }
                    return true;
                }
                // Other keys move through the base class; afterwards every row stops scrolling
                // except the focused one.
                final boolean handled = super.handleKeyPressed(keyCode);
                for (int i = 0; i < this.list.getItems().size(); ++i) {
                    final Object element;
                    if (!((element = this.list.getItems().elementAt(i)) instanceof SeparatorItem)) {
                        ((Label)element).setScrolling(false, super.preferredWidth);
                    }
                }
                final Component focused;
                if ((focused = this.list.getSelf()) instanceof Label) {
                    ((Label)focused).setScrolling(true, Display2.getInstance().getWidth() - 20);
                }
                this.refresh();
                return handled;
            }
        }
    }
    
    /**
     * Clears the selection and the visible window, then rebuilds the list from allItems, which
     * must not be null here.
     */
    private void refreshList() {
        this.list.setSelectedIndex(-1);
        super.firstVisible = 0;
        super.lastVisible = 0;
        if (typed.length() > 0) {
            this.setTitle(owner.caption.text + ": " + typed);
            this.list.clear();
            for (int i = 0; i < allItems.length; ++i) {
                final Component label;
                // Matching is by prefix only: "ab" keeps "Abby" and "ABC" but drops "Cab"; rows
                // that are not Labels, such as separators, are left out while filtering.
                if ((label = allItems[i]) instanceof Label && ((Label)label).text.toUpperCase().indexOf(typed.toUpperCase()) == 0) {
                    this.list.addItem(label);
                }
            }
        }
        else {
            // An empty prefix restores every row in its original order and drops the copy.
            this.setTitle(owner.caption.text);
            this.list.clear();
            for (int j = 0; j < allItems.length; ++j) {
                this.list.addItem(allItems[j]);
            }
            allItems = null;
        }
        this.setShown(true);
        this.refresh();
    }
    
    /**
     * Used by ChoiceBox.setFilter to reach the search entry.
     */
    static Label getSearchField(final T9Popup t9Popup) {
        return t9Popup.searchField;
    }
}
