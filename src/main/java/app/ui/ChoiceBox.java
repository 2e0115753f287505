/*
 * A combo box: it paints a bold caption above a framed field that shows the current choice next to
 * an arrow strip, and keeps its rows in the ItemList of a T9Popup that FIRE opens. In
 * single-select mode the rows are plain Labels and selectedIndex picks which row's text the field
 * shows. In multi-select mode the rows are ContactEntry2 check items, and the field shows the
 * checked texts joined by commas. The popup writes the chosen index back through
 * assignSelectedIndex, and an optional toggle-all row calls onSelected here to set the check state
 * of every later row.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class ChoiceBox extends Label implements Listener {
    /**
     * Created in the constructor, it holds the row list, so every item method here reads or writes
     * popup.list.
     */
    public T9Popup popup = null;

    /**
     * Title label painted above the field; measureHeight adds its height to the box's own.
     */
    protected Label caption;
    /**
     * Chooses the row type in addItem and insertItem and how paintContent builds the field text;
     * T9Popup also reads it on FIRE.
     */
    boolean multiSelect;

    public static StringTable strings;
    private boolean skipFirst;
    /**
     * Index into popup.list's rows, starting at 0; getSelectedItem and getSelectedText need it to
     * be a valid row index.
     */
    private int selectedIndex;

    private Image arrowImage;

    static {
        Static.regClass(55);
        // Fills strings before any constructor runs, because a toggle-all row takes its label from
        // it.
        cinitclone();
    }

    /**
     * Writes the text into the label that serves as the popup's search entry.
     */
    public final void setFilter(final String filter) {
        T9Popup.getSearchField(popup).setText(filter);
    }

    public ChoiceBox(final String title, final boolean enableCheckBoxes, final boolean withToggleAll) {
        // The box's own text starts empty, and paintContent rebuilds it on every paint.
        super("", (byte) 0);
        selectedIndex = 0;
        skipFirst = false;
        multiSelect = false;
        caption = new Label("", (byte) 0);
        arrowImage = Display2.loadImage("/combo.png");
        clickable = true;
        active = true;
        // Takes focus of its own: a screen's items get no parent that would lend it.
        setFocusable(true);
        // withToggleAll reserves rows 0 and 1 for a toggle-all entry and a separator, and also
        // makes painting skip row 0.
        skipFirst = withToggleAll;
        multiSelect = enableCheckBoxes;
        caption.setText(title);
        multiline = false;
        popup = new T9Popup(this, title);
        paddingX = 6;
        // The caption uses the bold style of the theme's default font face and size.
        final Font boldFont = Font.getFont(Theme.getDefaultFont().getFace(), Font.STYLE_BOLD, Theme.getDefaultFont().getSize());
        caption.font = boldFont;
        caption.setFocusable(true);
        setColor(Theme.colorWhite);
        setBackgroundColor(0);
        textColor = Theme.colorWhite;
        caption.setBackgroundColor(0);
        caption.textColor = Theme.colorPanel;
        // Caption text scrolls within the display width less 20, the same margin the rows use.
        caption.setScrolling(true, Display2.getInstance().getWidth() - 20);
        if (withToggleAll) {
            final ContactEntry2 item = new ContactEntry2(ChoiceBox.strings.get(210), true);
            // Choosing this entry calls onSelected here, which copies its check state to every row
            // from index 2 on.
            item.listener = this;
            popup.list.addItem(item);
            // The separator becomes row 1, which is why onSelected starts at row 2.
            final SeparatorItem separator = new SeparatorItem(3, Theme.colorAccentDark);
            popup.list.addItem(separator);
            item.setScrolling(false, -1);
            item.setFocusable(true);
        }
    }
    
    /**
     * Same as the three-argument constructor, without the toggle-all and separator rows.
     */
    public ChoiceBox(final String title, final boolean enableCheckBoxes) {
        this(title, enableCheckBoxes, false);
    }
    
    public final void refreshFocus(final boolean focused) {
        // The caption is refreshed along with the field, so both redraw in the same focus state.
        caption.refreshFocus(focused);
        super.refreshFocus(focused);
    }
    
    public final int measureHeight(final Graphics g) {
        // Field height plus caption height plus 6 pixels for the frame, e.g. a 16-pixel field and
        // a 14-pixel caption give 36.
        return this.preferredHeight = super.measureHeight(g) + caption.measureHeight(g) + 6;
    }
    
    /**
     * Rebuilds the field text, paints the caption, moves down past it, then draws the frame, the
     * field text and the arrow strip.
     */
    protected final void paintContent(final Graphics g, final int w, final int h) {
        final Vector items = popup.list.getItems();
        if (!multiSelect) {
            // With no rows or a negative index, the text from the previous paint stays.
            if (items.size() > 0 && selectedIndex >= 0) {
                text = ((Label)items.elementAt(selectedIndex)).text;
            }
        }
        else {
            // The text is rebuilt from scratch on each paint: if rows A and C are checked and B is
            // not, it becomes "A, C".
            text = "";
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); ++i) {
                    final Object item;
                    if ((item = items.elementAt(i)) instanceof ContactEntry2) {
                        final ContactEntry2 component = (ContactEntry2)item;
                        // When the box was built withToggleAll, row 0 is the toggle-all entry and
                        // is never listed among the checked texts.
                        if ((!skipFirst || i != 0) && component.checked) {
                            if (text.equals("")) {
                                text += component.text;
                            }
                            else {
                                text = text + ", " + component.text;
                            }
                        }
                    }
                }
            }
        }
        this.preferredHeight = h;
        final int captionHeight = caption.measureHeight(g);
        caption.paintContent(g, w, captionHeight);
        // From here on, y = 0 is the top of the field, just below the caption.
        g.translate(0, captionHeight);
        final int height = super.measureHeight(g);
        g.setColor(Theme.colorPanel);
        // Clears the field area with the panel colour, 6 pixels taller than the text to leave room
        // for the frame.
        g.fillRect(0, 0, w, height + 6);
        final int n = w - 2;
        final int n2 = height + 4;
        // The outer border colour depends on isVisible().
        if (this.isVisible()) {
            g.setColor(6064101);
        }
        else {
            g.setColor(Theme.colorPanel);
        }
        // The outer rectangle is w + 1 wide and height + 6 tall, and the black inner one is inset
        // 2 pixels: for w = 100 and height 16 these are 101×22 and 96×18 at (2, 2).
        g.fillRect(0, 0, n - 1 + 4, n2 - 1 + 3);
        g.setColor(0);
        g.fillRect(2, 2, n - 1 - 1, n2 - 1 - 1);
        // Inset of 3 pixels puts the text inside the frame, so it is painted in w - 6.
        g.translate(3, 3);
        super.paintContent(g, w - 6, height);
        g.setColor(Theme.colorAccentDark);
        // The 20-pixel arrow strip sits at the right end of the text area, starting at w - 26 in
        // the inset coordinates.
        g.fillRect(w - 20 - 6, 0, 20, height);
        if (arrowImage != null) {
            // Centres the arrow in the strip, e.g. a 12-pixel-wide image starts at w - 26 + 4;
            // anchor 20 is Graphics.TOP | LEFT.
            final int x = w - 20 - 6 + (20 - arrowImage.getWidth()) / 2;
            final int y = (height - arrowImage.getHeight()) / 2;
            g.drawImage(arrowImage, x, y, 20);
        }
    }
    
    /**
     * Appends a row of the type that matches the mode and returns it so the caller can configure
     * it further.
     */
    public final Label addItem(final String text) {
        Label e;
        if (!multiSelect) {
            e = new Label(text, (byte) 0);
            e.setScrolling(true, Display2.getInstance().getWidth() - 20);
        }
        else {
            e = new ContactEntry2(text);
        }
        popup.list.addItem(e);
        e.setFocusable(true);
        return e;
    }
    
    public final Label insertItem(final String text) {
        Label e;
        if (!multiSelect) {
            e = new Label(text, (byte) 0);
            e.setScrolling(true, Display2.getInstance().getWidth() - 20);
        }
        else {
            e = new ContactEntry2(text);
        }
        // Keeps the index on the same row after the new row goes to the top, e.g. index 2 of 5
        // rows becomes 3; an out-of-range index is left alone.
        if (selectedIndex >= 0 && selectedIndex < popup.list.getItems().size()) selectedIndex++;
        popup.list.insertFirst(e, 0);
        e.setFocusable(true);
        return e;
    }
    
    /**
     * Adds a row the caller has already built, as the last row and without scrolling.
     */
    public final void appendItem(final Label e) {
        popup.list.addItem(e);
        e.setScrolling(false, -1);
        e.setFocusable(true);
    }
    
    public final Vector getItems() {
        return popup.list.getItems();
    }
    
    public final boolean handleKey(final int keyCode) {
        if (Display2.getInstance().getGameAction(keyCode) == Canvas.FIRE) {
            // If the list has no selection but has rows, the first row is selected so the popup
            // opens on a highlighted row.
            if (popup.list.getSelectedIndex() < 0 && popup.list.getItems().size() > 0) {
                this.setSelectedIndex(0);
            }
            Display2.getInstance().showPopup(popup, layoutManager);
            return false;
        }
        return super.handleKey(keyCode);
    }
    
    public final int getSelectedIndex() {
        return selectedIndex;
    }
    
    public final boolean[] getChecked() {
        // One flag per row: in multi-select mode, each ContactEntry2's checked state, with other
        // rows false.
        final boolean[] array = new boolean[popup.list.getItems().size()];
        if (multiSelect) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = popup.list.getItems().elementAt(i) instanceof ContactEntry2 && ((ContactEntry2)popup.list.getItems().elementAt(i)).checked;
            }
        }
        else if (selectedIndex >= 0 && popup.list.getItems().size() > 0) {
            array[selectedIndex] = true;
        }
        return array;
    }
    
    public final Component getSelectedItem() {
        return (Component)popup.list.getItems().elementAt(selectedIndex);
    }
    
    public final String[] getCheckedTexts() {
        // First pass collects the indices of checked ContactEntry2 rows, and the second reads
        // their texts in row order.
        final Vector<Integer> vector = new Vector<Integer>(5);
        int n = 0;
        final Enumeration<Object> elements = popup.list.getItems().elements();
        while (elements.hasMoreElements()) {
            final Object nextElement;
            if ((nextElement = elements.nextElement()) instanceof ContactEntry2 && ((ContactEntry2)nextElement).checked) {
                vector.addElement(new Integer(n));
            }
            ++n;
        }
        final int[] array = new int[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = vector.elementAt(i);
        }
        final String[] texts = new String[array.length];
        for (int j = 0; j < array.length; ++j) {
            texts[j] = ((Label)popup.list.getItems().elementAt(array[j])).text;
        }
        return texts;
    }
    
    public final String getSelectedText() {
        return ((Label)popup.list.getItems().elementAt(selectedIndex)).text;
    }
    
    /**
     * Stops scrolling on the row the list had focused, moves the list's selection, starts
     * scrolling on the newly focused row and asks for a repaint.
     */
    public final void setSelectedIndex(final int n) {
        selectedIndex = n;
        final Component self;
        if ((self = popup.list.getSelf()) instanceof Label) {
            ((Label)self).setScrolling(false, -1);
        }
        popup.list.setSelectedIndex(n);
        Component component = popup.list.getSelf();
        if (component instanceof Label) {
            ((Label)component).setScrolling(true, Display2.getInstance().getWidth() - 20);
        }
        needsRepaint = true;
    }
    
    public final void setChecked(final boolean[] array) {
        // Does nothing unless the box is multi-select and the array has exactly one flag per row;
        // a row that is not a ContactEntry2 skips its flag.
        if (!multiSelect || array == null || array.length != popup.list.getItems().size()) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            if (popup.list.getItems().elementAt(i) instanceof ContactEntry2) ((ContactEntry2)popup.list.getItems().elementAt(i)).setChecked(array[i]);
        }
        needsRepaint = true;
    }
    
    public final void setEnabled(final boolean e) {
        super.setEnabled(e);
    }
    
    /**
     * Runs when the toggle-all row is chosen: its checked state after the click decides both its
     * label (string 210 or 209) and the state given to every row from index 2 on, and those rows
     * are cast to ContactEntry2 without a check.
     */
    public final void onSelected(final Component component) {
        if (component instanceof ContactEntry2) {
            final ContactEntry2 contactEntry2 = (ContactEntry2)component;
            final Vector items = popup.list.getItems();
            boolean checked;
            if (checked = contactEntry2.checked) {
                contactEntry2.setText(ChoiceBox.strings.get(210));
            }
            else {
                contactEntry2.setText(ChoiceBox.strings.get(209));
            }
            for (int i = 2; i < items.size(); ++i) {
                ((ContactEntry2)items.elementAt(i)).setChecked(checked);
            }
        }
    }
    
    static StringTable getStrings() {
        return ChoiceBox.strings;
    }

    /**
     * Lets T9Popup set the index without setSelectedIndex's list and scrolling side effects; the
     * index is returned unchanged.
     */
    static int assignSelectedIndex(final ChoiceBox box, final int index) {
        box.selectedIndex = index;
        return index;
    }
    
    public static void cinitclone() {
        ChoiceBox.strings = StringTable.getInstance();
    }
}
