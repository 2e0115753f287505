/*
 * Implements a vertically scrolling list of Component items drawn on an MIDP Graphics, with
 * keyboard selection and an optional 7-pixel scroll bar. paintContent measures every item and
 * repaints only dirty items from firstVisible downward. It loops until the selected index lies
 * between firstVisible and lastDrawn. handleKey moves the selected index among focusable items and
 * shifts firstVisible when nothing focusable remains in that direction. addItem, removeAt,
 * insertFirst and clear keep selected, firstVisible and lastDrawn pointing at the same items after
 * the vector changes. Each added item gets this list as its ItemHandler, so a child's selection
 * comes back through onItemSelected and is passed on to the parent handler.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends Component implements ItemHandler
{
    /**
     * Child components in display order; selected, firstVisible and lastDrawn are indices into
     * this vector.
     */
    Vector items;
    /**
     * Height forced through setFixedHeight; -1 makes measureHeight use the cached preferred height
     * or the clip instead.
     */
    int fixedHeight;
    /**
     * Index of the topmost item painted; moved by the scrolling steps in paintContent and
     * handleKey.
     */
    int firstVisible;
    /**
     * Index of the last item reached in the latest paint pass, reduced by one when that item was
     * cut off at the bottom edge; read by the scroll bar and by the scroll decisions.
     */
    private int lastDrawn;
    /**
     * Index of the selected item, or -1 when nothing is selected.
     */
    protected int selected;
    private boolean showArrows = false;
    private Image arrowImage = Display2.loadImage("/menuarrow.png");
    /**
     * Background used for odd rows when arrows are shown.
     */
    private int arrowColor = ColorUtil.adjustColor(Theme.colorPanel, -10);
    /**
     * Whether the previous paint needed a scroll bar; when this flips, every child is marked dirty
     * because the usable width changes by 7 pixels.
     */
    boolean overflow = false;
    /**
     * When true, UP on the first focusable item and DOWN on the last one jump to the other end
     * instead of giving the key back.
     */
    private boolean wrap = false;

    static
    {
        Static.regClass(2);
        cinitclone();
    }

    public ItemList(boolean wrap, boolean showArrows)
    {
        // Runs the default constructor first so the vector and the -1 sentinels exist before the
        // flags are set.
        this();
        this.wrap = wrap;
        this.showArrows = showArrows;
    }

    public ItemList()
    {
        selected = -1;
        fixedHeight = -1;
        items = new Vector();
    }

    /**
     * Passes the manager down to the items already present; addItem and insertFirst pass it to
     * items added later.
     */
    public void setLayoutManager(MenuScreen layoutManager)
    {
        this.layoutManager = layoutManager;
        for(Enumeration e = items.elements(); e.hasMoreElements();)
            ((Component)e.nextElement()).setLayoutManager(layoutManager);

    }

    protected void paintContent(Graphics g, int width, int height)
    {
        int total = totalHeight(g);
        boolean oldOverfl = overflow;
        overflow = false;
        // Reserves a 7-pixel column on the right for the scroll bar, which is drawn after the item
        // loop with the width restored.
        if(total > height)
        {
            width -= 7;
            overflow = true;
        }
        // setNeedsRepaint marks every child dirty, so the whole list is redrawn at the new width.
        if(oldOverfl != overflow)
            setNeedsRepaint(true);
        int origTx = g.getTranslateX();
        int origTy = g.getTranslateY();
        // The pass repeats when the selection had to be scrolled into view, because firstVisible
        // changed and the items must be drawn again from the new top.
        boolean again = true;
        while(again)
        {
            again = false;
            int h = 0;
            int li = 0;
            // Once one item has been repainted, every later item in the pass is repainted too, so
            // the rows below it are redrawn at their current offsets.
            boolean span = false;
            Component item;
            for(Enumeration e = items.elements(); e.hasMoreElements();)
            {
                item = (Component)e.nextElement();
                // Items that start at or below the bottom edge are skipped, but li still advances
                // so indices stay aligned with the vector.
                if(h < height)
                {
                    if(li >= firstVisible && li < items.size())
                    {
                        int ih = item.measureHeight(g);
                        if(span)
                            item.setNeedsRepaint(true);
                        if(item.needsRepaint())
                        {
                            paintItem(g, width, item, ih, li);
                            span = true;
                        }
                        // Moving the origin down by the item height lets each item paint at its
                        // own (0,0).
                        g.translate(0, ih);
                        h += ih;
                        lastDrawn = li;
                    }
                }
                li++;
            }

            // Undoes all the per-item translations before filling the rest of the area.
            g.translate(origTx - g.getTranslateX(), origTy - g.getTranslateY());
            // The last item ran past the bottom edge, so it does not count as fully shown.
            if(h > height)
                lastDrawn--;
            // Fills the empty space under the last item with the list background, so stale pixels
            // from earlier frames are covered.
            if(h < height)
            {
                final int c = g.getColor();
                g.setColor(baseBgColor >= 0 ? baseBgColor : Theme.colorPanel);
                g.fillRect(0, h, width, height - h);
                g.setColor(c);
            }
            if(selected != -1)
            {
                // scroll down until the selected item fits, then paint again
                if(selected > lastDrawn && selected > firstVisible && selected < items.size())
                {
                    // Sums the heights of the hidden items up to the selection, then drops items
                    // from the top until that much height has been freed. Example: lastDrawn 4,
                    // selected 6, items 5 and 6 each 20 high gives offset 40. If the top items are
                    // 30 high, offset becomes 10 and then -20, so firstVisible advances by two.
                    int offset = 0;
                    for(int untilSelected = lastDrawn + 1; untilSelected <= selected; untilSelected++)
                        offset += ((Component)items.elementAt(untilSelected)).measureHeight(g);

                    do
                    {
                        offset -= ((Component)items.elementAt(firstVisible)).measureHeight(g);
                        firstVisible++;
                    } while(offset > 0 && firstVisible < items.size() - 1);
                    for(int f = firstVisible; f < items.size(); f++)
                        ((Component)items.elementAt(f)).setNeedsRepaint(true);

                    again = true;
                }
                // scroll up to the selected item, then paint again
                if(selected < firstVisible) {
                    // Scrolling up puts the selected item at the top directly rather than stepping
                    // one row at a time.
                    firstVisible = selected;
                    for(int f = firstVisible; f < items.size(); f++)
                        ((Component)items.elementAt(f)).setNeedsRepaint(true);

                    again = true;
                }
            }
        }
        if(total > height) {
            // Gives back the 7 pixels taken earlier, so the bar is drawn against the full right
            // edge.
            width += 7;
            paintScrollBar(g, width, height, total);
        }
        g.translate(origTx - g.getTranslateX(), origTy - g.getTranslateY());
    }

    protected void paintItem(Graphics g, int width, Component item, int height, int index)
    {
        // Without arrows the item gets the whole width; with arrows a column of image width plus
        // one pixel is drawn first and the item is shifted right by that amount.
        if(!showArrows)
        {
            item.paintWithClip(g, width, height);
        } else
        {
            int orig = g.getColor();
            // Odd rows get the shaded arrowColor background, both in the arrow column and, through
            // setBaseBgColor, in the item itself. The item's own base background is put back after
            // painting.
            boolean odd = index % 2 == 1;
            int writeArrowOffset = arrowImage.getWidth() + 1;
            g.setColor(odd ? arrowColor : baseBgColor >= 0 ? baseBgColor : Theme.colorPanel);
            g.fillRect(0, 0, writeArrowOffset, height);
            // Anchor 20 is Graphics.TOP | LEFT; the arrow is centred vertically in the row and
            // drawn only for visible items.
            if(item.isVisible())
                g.drawImage(arrowImage, 0, (height - arrowImage.getHeight()) / 2, 20);
            g.setColor(orig);
            g.translate(writeArrowOffset, 0);
            int origBgColor = item.baseBgColor;
            if(odd)
                item.setBaseBgColor(arrowColor);
            // Separators are painted from x = 0 at full width, so they also run through the arrow
            // column.
            if(item instanceof SeparatorItem)
            {
                g.translate(-writeArrowOffset, 0);
                item.paintWithClip(g, width, height);
                g.translate(writeArrowOffset, 0);
            } else
            {
                item.paintWithClip(g, width - writeArrowOffset, height);
            }
            // Restores the item's own background after painting, so the odd-row shading does not
            // stay on the item when it is painted elsewhere.
            item.setBaseBgColor(origBgColor);
            g.translate(-writeArrowOffset, 0);
        }
    }

    protected void paintScrollBar(Graphics g, int width, int height, int totalHeight)
    {
        drawScrollBar(g, width, height, totalHeight, firstVisible, lastDrawn, items.size());
    }

    /**
     * Draws a 7-pixel track at the right edge, then removes 14 from the height to keep 7 pixels
     * free at the top and at the bottom; these match the areas tested by isInUpArrow and
     * isInDownArrow. The thumb position is firstVisible/size of the track and its length is
     * height²/totalHeight. Example: height 114 gives a track of 100. With total 400, size 20 and
     * firstVisible 5, the thumb has y = 25 and h = 25 and is drawn at 32.
     */
    protected static void drawScrollBar(Graphics g, int width, int height, int totalHeight, int firstVisible, int lastDrawn, int size)
    {
        int oldColor = g.getColor();
        g.setColor(Theme.colorShadow);
        g.translate(width - 7, 0);
        g.fillRect(0, 0, 7, height);
        height -= 14;
        int y = (firstVisible * height) / size;
        int h = (height * height) / totalHeight;
        // Pins the thumb to the bottom when it would overflow or when the last item is on screen,
        // so integer rounding cannot leave a gap at the end.
        if(y + h > height || lastDrawn == size - 1)
        {
            y = height - h;
        }
        g.setColor(Theme.colorLightGray);
        g.fillRect(1, y + 7, 5, h);
        g.setColor(oldColor);
    }

    public final boolean isInUpArrow(int x, int y)
    {
        // True only strictly inside a 7-pixel square whose right edge is clipBounds[2] and whose
        // top is clipBounds[1].
        if(x > clipBounds[2] - 7 && x < clipBounds[2] && y > clipBounds[1] && y < clipBounds[1] + 7)
            return true;
        return false;
    }

    public final boolean isInDownArrow(int x, int y)
    {
        // Same 7-pixel square test as isInUpArrow, but against the bottom, clipBounds[1] +
        // clipBounds[3].
        if(x > clipBounds[2] - 7 && x < clipBounds[2] && y > (clipBounds[1] + clipBounds[3]) - 7 && y < clipBounds[1] + clipBounds[3])
            return true;
        else
            return false;
    }

    /**
     * Order of precedence: the fixed height, then the cached preferredHeight, and otherwise the
     * bottom of the current clip (clipY + clipHeight), which is then cached. setNeedsRepaint and
     * addItem reset the cache to -1, so the next call measures again.
     */
    public int measureHeight(Graphics g)
    {
        if(fixedHeight != -1)
            return fixedHeight;
        if(preferredHeight > 0)
        {
            return preferredHeight;
        } else
        {
            int clipY = g.getClipY();
            preferredHeight = clipY + g.getClipHeight();
            return preferredHeight;
        }
    }

    public final void setNeedsRepaint(boolean needsRepaint)
    {
        // Every child is marked dirty whatever the argument is; only this list's own flag takes
        // the given value.
        for(Enumeration e = items.elements(); e.hasMoreElements();)
        {
            Component item = (Component)e.nextElement();
            item.setNeedsRepaint(true);
        }

        this.needsRepaint = needsRepaint;
        preferredHeight = -1;
    }

    public final boolean needsRepaint()
    {
        // The list counts as dirty if any child is dirty, even when its own flag is clear.
        for(Enumeration e = items.elements(); e.hasMoreElements();)
        {
            Component item = (Component)e.nextElement();
            if(item.needsRepaint())
                return true;
        }

        if(needsRepaint)
            return true;
        else
            return false;
    }

    /**
     * Translates downward while measuring, so each item is measured with the same origin it gets
     * in paintContent, then restores the original translation.
     */
    protected int totalHeight(Graphics g)
    {
        int pX = g.getTranslateX();
        int pY = g.getTranslateY();
        int totalHeight = 0;
        for(Enumeration e = items.elements(); e.hasMoreElements();)
        {
            int ih = ((Component)e.nextElement()).measureHeight(g);
            g.translate(0, ih);
            totalHeight += ih;
        }

        g.translate(pX - g.getTranslateX(), pY - g.getTranslateY());
        return totalHeight;
    }

    public boolean handleKey(int key)
    {
        // The selected child gets the key first. If it consumes the key, only that child keeps
        // focus, the list is marked dirty and the frame is updated.
        if(selected >= 0 && selected < items.size() && ((Component)items.elementAt(selected)).handleKey(key))
        {
            int index = 0;
            for(Enumeration e = items.elements(); e.hasMoreElements();)
            {
                Component item = (Component)e.nextElement();
                if(selected != index)
                    item.refreshFocus(false);
                index++;
            }

            ((Component)items.elementAt(selected)).refreshFocus(true);
            setNeedsRepaint(true);
            updateFrame();
            return true;
        }
        boolean result = true;
        // Navigation uses game actions, so the layout of the device's keys does not matter.
        int action = Display2.getCanvas().getGameAction(key);
        if(items.size() == 0)
            return false;
        Component item;
        switch(action)
        {
            case Canvas.UP:
            {
                result = false;
                // with wrapping, moving up from no selection starts below the last item
                if(selected == -1 && wrap)
                    selected = items.size();
                // Sets result to true only if some focusable item lies above the selection; this
                // is the value returned when the later search finds nothing.
                for(int index = 0; index < selected; index++)
                {
                    item = (Component)items.elementAt(index);
                    if(item.isFocusable())
                    {
                        result = true;
                        break;
                    }
                }

                int firstFocusable = -1;
                int i = 0;
                for(Enumeration e = items.elements(); e.hasMoreElements();)
                {
                    item = (Component)e.nextElement();
                    if(item.isFocusable())
                    {
                        firstFocusable = i;
                        break;
                    }
                    i++;
                }

                // On the first focusable item, wrapping restarts the search from the bottom.
                // Example: with items [label, a, b], a at 1 selected, selected becomes 3 and the
                // search finds b at 2. Without wrapping, the key is given back.
                if(selected >= 0 && selected == firstFocusable)
                {
                    if(wrap)
                    {
                        ((Component)items.elementAt(selected)).refreshFocus(false);
                        selected = items.size();
                    } else
                    {
                        result = false;
                        break;
                    }
                }
                needsRepaint = true;
                int index;
                for(index = selected - 1; index >= 0; index--)
                {
                    item = (Component)items.elementAt(index);
                    if(item.isFocusable())
                    {
                        item.refreshFocus(true);
                        result = true;
                        break;
                    }
                }

                // When a focusable item was found above, the old selection loses focus, guarded
                // because selected may still be the out-of-range wrap value. When none was found,
                // the view scrolls up one row instead, so leading non-focusable items can still be
                // reached.
                if(index >= 0)
                {
                    if(selected < items.size())
                    {
                        Component selectedItem = (Component)items.elementAt(selected);
                        selectedItem.refreshFocus(false);
                    }
                    selected = index;
                } else
                if(firstVisible > 0)
                {
                    firstVisible--;
                    for(i = firstVisible; i < items.size(); i++)
                        ((Component)items.elementAt(i)).setNeedsRepaint(true);
                }
                for(i = Math.max(selected, 0); i < items.size(); i++)
                    ((Component)items.elementAt(i)).setNeedsRepaint(true);
                // Clears the wrap value when no focusable item was found.
                if(selected >= items.size())
                    selected = -1;
                break;
            }
            case Canvas.DOWN:
            {
                result = false;
                int index;
                // Sets result to true only when some focusable item exists after the selection.
                for(index = selected + 1; index < items.size() && items.size() > 0; index++)
                {
                    Component selectedItem;
                    selectedItem = (Component)items.elementAt(index);
                    if(selectedItem.isFocusable())
                    {
                        result = true;
                        break;
                    }
                }

                int lastFocusable = -1;
                int i = 0;
                for(Enumeration e = items.elements(); e.hasMoreElements();)
                {
                    item = (Component)e.nextElement();
                    if(item.isFocusable())
                        lastFocusable = i;
                    i++;
                }

                // At or past the last focusable item, wrapping scrolls back to the top and clears
                // the selection, so the search below starts at index 0. Without wrapping, the key
                // is given back.
                if(selected >= lastFocusable && selected >= 0)
                {
                    if(wrap)
                    {
                        ((Component)items.elementAt(selected)).refreshFocus(false);
                        for(index = 0; index < firstVisible; index++)
                            ((Component)items.elementAt(index)).setNeedsRepaint(true);

                        firstVisible = 0;
                        selected = -1;
                    } else
                    {
                        result = false;
                        break;
                    }
                }
                needsRepaint = true;
                for(index = selected + 1; index < items.size(); index++)
                {
                    item = (Component)items.elementAt(index);
                    if(item.isFocusable())
                    {
                        item.refreshFocus(true);
                        result = true;
                        break;
                    }
                }

                // The old selection loses focus only when a new focusable item was actually found
                // below it.
                if(selected != -1 && index < items.size())
                {
                    Component selectedItem = (Component)items.elementAt(selected);
                    selectedItem.refreshFocus(false);
                }
                if(index < items.size())
                {
                    selected = index;
                } else
                if(lastDrawn < items.size() - 1)
                {
                    firstVisible++;
                    for(i = firstVisible; i < items.size(); i++)
                        ((Component)items.elementAt(i)).setNeedsRepaint(true);
                }
                for(i = Math.max(selected, 0); i < items.size(); i++)
                    ((Component)items.elementAt(i)).setNeedsRepaint(true);
                break;
            }
            default:
                break;
        }
        // When the key was not handled, the selection is cleared so focus can move out of the
        // list.
        if(!result)
        {
            Component selectedItem;
            if(this.selected >= 0 && this.selected < items.size()) {
                selectedItem = (Component)items.elementAt(this.selected);
                selectedItem.refreshFocus(false);
                setSelectedIndex(-1);
                needsRepaint = true;
            }
        }
        // soft keys and horizontal moves are left to the parent
        if(key == -6 || key == -7 || action == Canvas.LEFT || action == Canvas.RIGHT)
            result = false;
        // Redraws when any step above marked the list dirty.
        if(needsRepaint)
            updateFrame();
        return result;
    }

    public final boolean isFocusable()
    {
        return true;
    }

    public void refreshFocus(boolean focus)
    {
        super.refreshFocus(focus);
        // Gaining focus with no selection selects item 0, but only if that item is focusable; the
        // selected child then receives the same focus state as the list.
        if(focus && selected == -1 && items.size() > 0)
        {
            Component item = (Component)items.elementAt(0);
            if(item.isFocusable())
            {
                selected = 0;
                item.refreshFocus(focus);
            }
        }
        if(selected >= 0 && selected < items.size())
        {
            Component selectedItem = (Component)items.elementAt(selected);
            selectedItem.refreshFocus(focus);
        }
    }

    public void setFixedHeight(int fixed)
    {
        // Any value below -1 collapses to -1, the "not fixed" sentinel.
        if(fixed < -1)
            fixed = -1;
        fixedHeight = fixed;
    }

    public void addItem(Component item)
    {
        // The item is appended, wired to this list's layout manager and handler, and the cached
        // height is dropped so the list is measured again.
        items.addElement(item);
        item.setLayoutManager(layoutManager);
        item.setItemHandler(this);
        item.setNeedsRepaint(true);
        needsRepaint = true;
        preferredHeight = -1;
    }

    public final Vector getItems()
    {
        return items;
    }

    public int removeItem(Component item)
    {
        needsRepaint = true;
        item.setNeedsRepaint(true);
        // An item that is not in the list yields -1; removeAt then changes nothing and -1 is
        // returned.
        int index = indexOf2(item);
        removeAt(index);
        return index;
    }

    public final Component removeAt(int index)
    {
        // Out-of-range indices return null and leave all state untouched.
        if(index < 0 || index >= items.size())
        {
            return null;
        } else
        {
            // Shifts the stored indices before the removal, so each keeps pointing at the same
            // item.
            if(index < firstVisible)
                firstVisible--;
            if(index < lastDrawn)
                lastDrawn--;
            if(selected > index)
                selected--;
            Component item = (Component)items.elementAt(index);
            item.refreshFocus(false);
            items.removeElementAt(index);
            if(layoutManager != null)
                layoutManager.removeFocus(item);
            // A selection that is now out of range becomes the previous index. Example: removing
            // index 2 of 3 while it is selected leaves selected at 1.
            if(selected < 0 || selected >= items.size())
                selected = index - 1;
            for(int i = selected >= 0 ? Math.min(index, selected) : index; i < items.size(); i++)
                ((Component)items.elementAt(i)).setNeedsRepaint(true);

            // Reached when the selected item itself was removed and a following item moved into
            // its slot. Example: selected 1, remove 1, size 3 to 2; the first focusable item from
            // index 1 onward is then selected through onItemSelected.
            if(index == selected)
            {
                for(int i = selected; i < items.size(); i++)
                {
                    Component next = (Component)items.elementAt(i);
                    if(next.isFocusable())
                    {
                        onItemSelected(next);
                        break;
                    }
                }

            }
            needsRepaint = true;
            return item;
        }
    }

    public final void insertFirst(Component item, int gap)
    {
        if(0 > items.size())
            return;
        // The selected item loses focus, its index is shifted by one for the new head, and it
        // regains focus at its new position.
        if(selected >= 0 && selected < items.size())
        {
            Component selectedItem = (Component)items.elementAt(selected);
            selectedItem.refreshFocus(false);
            if(selected < items.size())
                selected++;
        }
        items.insertElementAt(item, 0);
        if(selected >= 0)
        {
            Component selectedItem = (Component)items.elementAt(selected);
            selectedItem.refreshFocus(true);
        }
        // Every item after the new head is marked dirty because each one moved down a row.
        for(int i = 1; i < items.size(); i++)
            ((Component)items.elementAt(i)).setNeedsRepaint(true);

        item.setItemHandler(this);
        item.setLayoutManager(layoutManager);
        needsRepaint = true;
    }

    public void clear()
    {
        // Focus is taken from the selected item while its index still resolves, before the vector
        // is emptied.
        if(selected >= 0 && selected < items.size())
        {
            Component selectedItem = (Component)items.elementAt(selected);
            selectedItem.refreshFocus(false);
        }
        items.removeAllElements();
        setNeedsRepaint(true);
        selected = -1;
        firstVisible = 0;
    }

    public final void setSelectedIndex(int index)
    {
        // The parent handler is notified before the index is checked, so it is told even when the
        // index is rejected.
        if(itemHandler != null)
            itemHandler.onItemSelected(this);
        // Index -1 is accepted and clears the selection; any other value outside the vector is
        // ignored.
        if(index < -1 || index >= items.size())
            return;
        Component selectedItem;
        if(selected != -1)
        {
            selectedItem = (Component)items.elementAt(selected);
            selectedItem.refreshFocus(false);
            selectedItem.setNeedsRepaint(true);
        }
        selected = index;
        if(selected != -1)
        {
            selectedItem = (Component)items.elementAt(index);
            selectedItem.refreshFocus(true);
            selectedItem.setNeedsRepaint(true);
        }
        // Raises lastDrawn to the new selection when it lies past the last drawn row.
        if(selected > lastDrawn)
            lastDrawn = selected;
    }

    public Component getSelf()
    {
        // Returns the selected child's getSelf result when a valid child is selected, and the list
        // itself otherwise.
        if(selected >= 0 && items.size() >= selected + 1)
            return ((Component)items.elementAt(selected)).getSelf();
        else
            return this;
    }

    public final void onItemSelected(Component item)
    {
        // Children call this through the ItemHandler link set in addItem and insertFirst. An item
        // not in the list maps to -1, which clears the selection.
        int itemIndex = indexOf2(item);
        if(itemIndex != selected)
            setSelectedIndex(itemIndex);
        if(itemHandler != null)
            itemHandler.onItemSelected(this);
    }

    public final boolean onItemFocused(Component item)
    {
        // Returns whatever ColorUtil.contains reports for this item and the vector.
        if(ColorUtil.contains(items, item))
            return true;
        else
            return false;
    }

    public final void setWrap(boolean wrap)
    {
        this.wrap = wrap;
    }

    public final int getSelectedIndex()
    {
        return selected;
    }

    private int indexOf2(Component item)
    {
        // Vector.indexOf matches with equals and returns -1 when the item is absent.
        return items.indexOf(item);
    }

    public static void cinitclone()
    {
    }

}
