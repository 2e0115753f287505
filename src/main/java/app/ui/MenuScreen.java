/*
 * Builds a full-screen menu out of a header strip with a separator and a title, a scrolling list
 * of items, a stack of popup menus, an optional open menu, and a bar of two soft-key labels. Keys
 * arrive through handleKeyPressed and handleKey, which hand them to the topmost popup or an
 * overlay open menu through handleMenuKey, and otherwise handle the -6 and -7 key codes and
 * up/down selection in the list. State changes end in refresh, which asks Display2 to show the
 * screen and folds calls made while it is running into one extra pass. paintMenu draws the header,
 * the clipped list, the overlay menu, the popups and a border, then works out the soft-key texts
 * from the same state. markDirty and redrawExcept decide what to repaint by testing rectangles,
 * with list rows stacked down from the header's height.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * The screen is its own layout manager and item handler: added items, popups and the open menu all
 * get setLayoutManager(this), so layoutItems positions them.
 */
public class MenuScreen extends Form2 implements ItemHandler, CommandListener {
   /**
    * Its items feed the soft-key labels, and when its overlay flag is set it takes every key and
    * is painted above the list.
    */
   public Form2 openMenu;
   /**
    * Set to true while setItemAt and the key-hold repeat run; isBusy reads it.
    */
   public boolean busy = false;
   /**
    * Either flag makes paintMenu repaint the list even while a popup or overlay covers it, and
    * paintMenu clears both once it has used them.
    */
   boolean
      keyHandled = false,
      forceRedraw = false;

   private Display2 display = null;
   /**
    * Used as a stack: the last element is the topmost popup, which gets the keys and supplies the
    * soft-key labels.
    */
   public Vector popups;
   public Label titleText;
   /**
    * These icons are drawn at the header's left and right edges, and the title row's height comes
    * from leftIcon.
    */
   protected Image leftIcon = Display2.getInstance().leftIcon,
                   rightIcon = Display2.getInstance().rightIcon;
   private SeparatorItem separator = new SeparatorItem(1);
   public ItemStrip header = null;
   /**
    * Two columns, one for each soft-key label.
    */
   public RowLayout softKeys = new RowLayout(2);
   public Label leftSoftKey = new Label("", (byte) 0),
                rightSoftKey = new Label("", (byte) 0);
   public MenuScreen parentScreen = null;

   /**
    * Holds null until paintMenu first runs; key handling, layout and dirty marking pass this field
    * to measureHeight.
    */
   public Graphics graphics;
   /**
    * Index 0 is the most recent entry; setNeedsRepaint empties the whole stack.
    */
   private Vector focusStack = new Vector(10);
   public boolean active = true;

   /**
    * These guard refresh against re-entry: a call made while display.show is running only sets
    * pendingUpdate.
    */
   private boolean updating = false,
                        pendingUpdate = false;

   /**
    * Does nothing in this class.
    */
   public void onEnter() {

   }
   public void onExit() {
    
   }
   /**
    * Builds the header and the soft-key bar and themes the title and both keys with the same
    * colours and font.
    */
   public MenuScreen () {
      super("Screen");
      titleText = new Label("", (byte) 0);;
      leftSoftKey.setFocusable(true);
      rightSoftKey.setFocusable(true);
      titleText.setFocusable(true);
      anchor = 0;

      // The title row is the icon height plus 2, so a 16-pixel icon gives an 18-pixel row.
      int h = leftIcon.getHeight() + 2;
      this.header = new ItemStrip(2, h);
      separator.setBaseFgColor(0);
      // The separator goes in slot 0 with size 1 and the title in slot 1 with size h.
      header.setItem(separator, 0, 1);
      header.setItem(titleText, 1, h);
      titleText.setParent(this);
      titleText.setBaseBgColor(Theme.colorAccentDark);
      titleText.setBaseFgColor(Theme.colorTintAlt);
      titleText.font = Theme.fontPlain;
      titleText.alignment = 1;
      items = new Vector();
      popups = new Vector();
      this.display = Display2.getInstance();
      // -1 means no item is selected; handleKey and paintMenu check selected >= 0 before indexing
      // items.
      selected = -1;
      // The screen fills the display width and the canvas height; paintMenu re-reads the height on
      // every paint.
      preferredWidth = Display2.getInstance().getWidth();
      preferredHeight = Display2.getInstance().getCanvasHeight();
      softKeys.expanded = false;
      softKeys.setFocusable(false);
      // The two labels take columns 0 and 1 with equal values of 50.
      softKeys.addChild(leftSoftKey, 0, 50, 1);
      softKeys.addChild(rightSoftKey, 1, 50, 1);
      leftSoftKey.setParent(this);
      rightSoftKey.setParent(this);
      leftSoftKey.setBaseBgColor(Theme.colorAccentDark);
      leftSoftKey.setBaseFgColor(Theme.colorTintAlt);
      leftSoftKey.font = Theme.fontPlain;
      leftSoftKey.alignment = 4;
      rightSoftKey.setBaseBgColor(Theme.colorAccentDark);
      rightSoftKey.setBaseFgColor(Theme.colorTintAlt);
      rightSoftKey.font = Theme.fontPlain;
      rightSoftKey.alignment = 8;
      // Makes layoutItems below the layout routine for this form.
      layoutManager = this;
   }

   /** Adds the indicated item as a new menu item. */
   public final int addMenuItem(Component item) {
      // The returned index is the new size minus one, so the third item added returns 2.
      getItems().addElement(item);
      item.setLayoutManager(this);
      item.setItemHandler(this);
      item.setNeedsRepaint(true);
      refresh();
      return getItems().size() - 1;
   }

   /** Displays the indicated popup menu on top of the main menu. */
   public final  void pushPopup(Form2 menu) {
      // The newest popup goes to the end of the stack, which puts it on top for keys and painting.
      this.popups.addElement(menu);
      menu.setNeedsRepaint(true);
      menu.setLayoutManager(this);
      refresh();
   }

   /** Hides the indicated popup menu. */
   public final void removePopup(Form2 menu) {
      // A null menu or one not on the stack is ignored, but refresh still runs.
      if ((menu != null) && popups.contains(menu)) {
         menu.setShown(false);
         menu.owner = null;
         this.popups.removeElement(menu);

         // Bounds are {minX, minY, maxX, maxY}. They are built after the popup leaves the stack,
         // so only the items and popups it covered get marked for repaint.
         int bounds[] = new int[] {menu.posX, menu.posY, menu.posX + menu.preferredWidth, menu.posY + menu.measureHeight(graphics)};
         markDirty(bounds);
      }
      refresh();
   }

   /** Checks if a menu is currently visible. */
   public final boolean hasPopup(Form2 menu) {
      return this.popups.contains(menu);
   }

   /** Inserts the indicated menu to a custom position within this menu. */
   public final void insertMenuItem(int pos, Component item) {
      // pos equal to the size is accepted and appends at the end.
      if ((pos < 0) || (pos > getItems().size())) throw new ArrayIndexOutOfBoundsException("Invalid menu pos: " + getItems() + ", " + getItems().size());
      int prevSel = selected;
      getItems().insertElementAt(item, pos);
      // Keeps the same item selected: with selected 3, an insert at 2 moves the selection to 4,
      // and an insert at 3 itself also pushes it down.
      if (pos <= prevSel) setSelectedIndex(++prevSel);
      item.setLayoutManager(this);
      item.setItemHandler(this);
      item.setNeedsRepaint(true);
      // Every item from pos onward moved down one row, so all of them repaint.
      for (int i = pos; i < getItems().size(); i++) ((Component)(getItems().elementAt(i))).setNeedsRepaint(true);
      refresh();
   }

   /** Removes the indicated menu item. */
   public final Component removeItemAt(int pos) {
      Component item = super.removeItemAt(pos);
      for (int i = pos; i < getItems().size(); i++) ((Component)(getItems().elementAt(i))).setNeedsRepaint(true);
      // Moves the selection with the shift: with selected 5, removing 2 gives 4; removing the
      // selected item selects the one before it, and removing index 0 while it is selected leaves
      // -1.
      if (selected >= pos) selected--;
      // Resets the scroll window to the top when it starts past the end; an emptied list leaves
      // lastVisible at -1.
      if (firstVisible > getItems().size() - 1) firstVisible = 0;
      if (lastVisible > getItems().size() - 1) lastVisible = getItems().size() - 1;
      refresh();
      return item;
   }

   /** Removes the indicated menu item. */
   public final boolean removeMenuItem(Component item) {
      int pos;
      // A negative index from indexOf2 means the item is not in the list.
      if ((pos = indexOf2(item)) >= 0) {
         removeItemAt(pos);
         return true;
      } else return false;
   }

   /**
    * After the base reset, the scroll window goes back to the top.
    */
   public final void reset() {
      super.reset();
      firstVisible = 0;
      lastVisible = 0;
      refresh();
   }

   /** Replaces the indicated menu item with a new one. */
   public final Component setItemAt(int pos, Component item) {
      // The previous busy value is saved and put back, so a caller that already set busy keeps it
      // set after the replacement.
      boolean b = isBusy();
      busy = true;
      Component r = super.setItemAt(pos, item);
      busy = b;
      // The new item gets this screen as handler; unlike addMenuItem, it is not marked for repaint
      // here.
      item.setLayoutManager(this);
      item.setItemHandler(this);
      refresh();
      return r;
   }

   /** Sets the dropdown menu. */
   public final void setOpenMenu(Form2 menu) {
      openMenu = menu;
      // Passing null clears the open menu.
      if (openMenu != null) openMenu.setLayoutManager(this);
   }

   /** Returns the currently open menu. */
   public final Form2 getOpenMenu() {
      return openMenu;
   }

   
   /**
    * Returns true when the key was consumed. Any exception is swallowed and the result gathered so
    * far is returned.
    */
   public boolean handleKey(int keyCode) {
      boolean result = false;

      try {
         // The topmost popup gets every key, including up and down, so the list below does not
         // move.
         if (popups.size() > 0) {
            handleMenuKey((Form2)(popups.elementAt(popups.size() - 1)), keyCode);
            result = true;
            keyHandled = true;
         } else {
            // An overlay open menu comes next and returns straight away, so the selected item
            // never sees the key.
            if (openMenu != null && openMenu.overlay) {
               handleMenuKey(openMenu, keyCode);
               result = true;
               keyHandled = true;
               return result;
            }
            // Key -7 with an open menu: two entries and no parent menu on the selected item
            // selects entry 0; otherwise more than one entry shows the menu and exactly one
            // selects it. So two entries with a parent menu show the menu.
            if (keyCode == -7) {
               if (openMenu != null) {
                  Form2 focusedMenu;
                  int itemCount = openMenu.getItems().size();
                  focusedMenu = null;
                  Component owner = null;
                  if (selected >= 0 && selected < items.size()) {
                     // getSelf is tried before the item itself when looking up the menu the
                     // selected item belongs to.
                     owner = ((Component)(getItems().elementAt(selected))).getSelf();
                  }
                  if (owner != null) {
                     focusedMenu = owner.getParent();
                  } else if (selected >= 0 && selected < items.size()) {
                     focusedMenu = ((Component)(getItems().elementAt(selected))).getParent();
                  }
                  if (itemCount == 2 && focusedMenu == null) {
                     onItemSelected2((Component)(openMenu.getItems().elementAt(0)));
                  } else if (itemCount > 1) {
                     openMenu.setShown(true);
                     refresh();
                  } else if(itemCount == 1) {
                     onItemSelected2((Component)(openMenu.getItems().elementAt(0)));
                  }
               }
               result = true;
            } else if (keyCode == -6) {
               // Key -6 opens the selected item's own menu, or with no such menu selects entry 1
               // of a two-entry open menu.
               if (selected >= 0 && selected < items.size()) {
                  Form2 focusedMenu;
                  Component owner = ((Component)(getItems().elementAt(selected))).getSelf();
                  focusedMenu = null;
                  if (owner != null) {
                     focusedMenu = owner.getParent();
                  } else {
                     focusedMenu = ((Component)(getItems().elementAt(selected))).getParent();
                  }
                  if (selected >= 0 && focusedMenu != null) {
                     // An unset width defaults to the display width minus twice posX: a 240-pixel
                     // display with posX 10 gives 220.
                     if (focusedMenu.preferredWidth == 0) focusedMenu.preferredWidth = Display2.getInstance().getWidth() - (focusedMenu.posX << 1);
                     // A menu of several entries becomes a popup; a single entry is selected
                     // directly without showing anything.
                     if (focusedMenu.getItems().size() > 1) pushPopup(focusedMenu);
                     else if (focusedMenu.getItems().size() == 1) onItemSelected2((Component)(focusedMenu.getItems().elementAt(0)));
                  } else if (openMenu != null && openMenu.getItems().size() == 2) {
                     onItemSelected2((Component)(openMenu.getItems().elementAt(1)));
                  }
               } else if (openMenu != null) {
                  int menuItemCount = openMenu.getItems().size();
                  if (menuItemCount == 2) {
                     onItemSelected2((Component)(openMenu.getItems().elementAt(1)));
                  }
               }
            }
            // The selected item gets the key after the soft-key branches and overwrites their
            // result, so with a selection the return value is the item's own answer.
            if (selected >= 0) result = ((Component)(getItems().elementAt(selected))).handleKey(keyCode);
            // Up, down and fire come from the game action, so keypad keys that map to them behave
            // the same.
            int gameAction = display.getGameAction(keyCode);
            Component focusedItem = null;
            if (!result) {
               switch (gameAction) {
                  // With nothing selected (-1) the search starts at index 0.
                  case Canvas.UP: // Scroll item list up
                     if (selected != 0) {
                        int index = 0;
                        if (selected >= 0) index = selected - 1;
                        index = findSelectable(index, false);
                        if (index >= 0 && index < getItems().size()) {
                           // A focusable target takes the focus from the old item; otherwise the
                           // view scrolls back to the top and the rows up to lastVisible repaint.
                           if (((Component)(getItems().elementAt(index))).isFocusable()) {
                              if (selected >= 0) ((Component)(getItems().elementAt(selected))).refreshFocus(false);
                              selected = index;
                              ((Component)(getItems().elementAt(selected))).refreshFocus(true);
                           } else {
                              firstVisible = 0;
                              for (int j = 0; j <= lastVisible; j++) ((Component)(getItems().elementAt(j))).setNeedsRepaint(true);
                           }
                        }
                        refresh();
                     }
                     break;
                  case Canvas.DOWN:// Scroll item list down
                     // The search runs forward from the row after the selection, or from 0 when
                     // nothing is selected.
                     if (selected != getItems().size() - 1) {
                        int index = 0;
                        if (selected >= 0) index = selected + 1;
                        index = findSelectable(index, true);
                        if (index >= 0 && index < getItems().size()) {
                           if (((Component)(getItems().elementAt(index))).isFocusable()) {
                              if (selected >= 0) ((Component)(getItems().elementAt(selected))).refreshFocus(false);
                              selected = index;
                              ((Component)(getItems().elementAt(selected))).refreshFocus(true);
                           } else if (lastVisible < getItems().size() - 1) {
                              int newHeight = 0;
                              for (int i = lastVisible + 1; i < getItems().size(); i++) newHeight += ((Component)(getItems().elementAt(i))).measureHeight(graphics);
                              // The do-while always drops at least one top row.
                              do {
                                 newHeight -= ((Component)(getItems().elementAt(firstVisible))).measureHeight(graphics);
                                 firstVisible++;
                              } while (newHeight > 0);
                              for (int i = firstVisible; i < getItems().size(); i++) ((Component)(getItems().elementAt(i))).setNeedsRepaint(true);
                           }
                        }
                        refresh();
                     }
                     break;
                  
               }
            }
            // Fire with a selection always reports the key as handled, even when the item already
            // consumed it.
            if (gameAction == Canvas.FIRE && selected >= 0) {
               focusedItem = ((Component)(getItems().elementAt(selected))).getSelf();
               if (focusedItem != null) {
                  onItemFocused2(focusedItem);
               }
               result = true;
            }
         }
      } catch (Exception e) {}
      return result;
   }

   /** Handles key presses targeted at a menu. */
   final void handleMenuKey(Form2 menu, int keyCode) {
      new StringBuffer().append("handleMenuKey ").append(keyCode).toString();
      final Object before[] = new Object[popups.size()];
      popups.copyInto(before);
      Component item;
      int menuTop,
          itemTop;

      if ((keyCode == -6) || (display.getGameAction(keyCode) == Canvas.FIRE) || (keyCode != -7)) {
         if (keyCode == -6) keyCode = -7;
         int gameAction = display.getGameAction(keyCode);
         // The menu maps the key code or game action to one of its entries; null leaves everything
         // unchanged.
         item = menu.getItemForKey(keyCode, gameAction);
         if (item != null) {
            // An entry with no parent menu is a leaf: choosing it hides this menu and the open
            // menu as well.
            if (item.getParent() == null) {
               if (menu.shown) {
                  menu.setShown(false);
                  menuTop = menu.posY;
                  // Row bottoms accumulate from the header height, and rows reaching the menu top
                  // repaint: header 20, rows 18, menu top 50 gives bottoms 38 (kept) and 56
                  // (repainted).
                  itemTop = header.getViewportHeight(graphics);
                  for (int i = firstVisible; i < getItems().size(); i++) {
                     Component component = (Component)(getItems().elementAt(i));
                     if ((itemTop += component.measureHeight(graphics)) >= menuTop) component.setNeedsRepaint(true);
                  }
                  if (openMenu != null) {
                     openMenu.setShown(false);
                     openMenu.owner = null;
                  }
               }
               refresh();
            }
            // Selection fires for -7, including the rewritten -6, and for fire; other mapped keys
            // only move within the menu.
            if ((keyCode == -7) || (gameAction == Canvas.FIRE)) {
               onItemSelected2(item);
            }
            // Only a leaf entry closes the popup; an entry with its own menu leaves it on the
            // stack.
            if (item.getParent() == null) {
               removePopup(menu);
               refresh();
            }
         }
      } else {
         // Closing marks the menu's rectangle dirty so what it covered repaints, and detaches its
         // soft key owner.
         menu.setShown(false);
         if (menu != null) {
            int[] bounded = new int[] {menu.posX, menu.posY, menu.posX + menu.preferredWidth, menu.posY + menu.measureHeight(graphics)};
            markDirty(bounded);
         }
         if (menu.softKey != null) menu.softKey.owner = null;
         removePopup(menu);
         refresh();
      }
   }

   /**
    * Always returns true. If display.show throws, both flags reset and any pending pass is
    * dropped; otherwise one call made during show triggers exactly one more pass.
    */
   public boolean refresh() {
      if (!updating) {
         try {
            updating = true;
            display.show(this);
            updating = false;
         } catch (Exception d) {
            updating = false;
            pendingUpdate = false;
         }
         if (pendingUpdate) {
            pendingUpdate = false;
            return refresh();
         }
      } else {
         pendingUpdate = true;
      }
      return true;
   }

   /** Draws the contents of the menu. */
   public final boolean paintMenu(Graphics g) {
      dirty = false;
      graphics = g;
      preferredHeight = Display2.getInstance().getCanvasHeight();
      // The bar height is the font height plus 4, so a 14-pixel font gives 18.
      int softHeight = Theme.fontPlain.getHeight() + 4,
          menuTop = header != null ? header.getViewportHeight(g) : 0,
          menuBase = 0,
          softTop = 0;
      final Font menuFont = g.getFont();
      Component menuEntry = null;

      if (header != null && header.needsRepaint()) {
         final int bg = g.getColor();
         g.setColor(Theme.colorAccentDark);
         g.fillRect(0, 0, g.getClipWidth(), menuTop);
         // Centres the icons vertically: an 18-pixel header and a 16-pixel icon give an offset of
         // 1.
         menuBase = (menuTop - leftIcon.getHeight()) / 2;
         final int cw = g.getClipWidth();
         header.paintWithClip(g, cw, menuTop);
         g.drawImage(leftIcon, 0, menuBase, Graphics.LEFT | Graphics.TOP);
         g.drawImage(rightIcon, g.getClipWidth() - rightIcon.getWidth(), menuBase, Graphics.LEFT | Graphics.TOP);
         g.setColor(bg);
         dirty = true;
      }

      /* Apply a clip on the main menu. */
      softTop = display.getCanvasHeight() - softHeight;
      int w = display.getWidth();
      g.setClip(0, menuTop, w, softTop - menuTop);
      // After the translate the list paints from y 0 inside its clip.
      g.translate(0, menuTop);
      // While a popup or overlay covers the list, the list repaints only after a key or a forced
      // redraw.
      boolean skipRepaint = ((openMenu != null) && openMenu.overlay) || (popups.size() > 0);
      /* Paint the menu regardless of whether it needed a repaint or not. */
      if (!skipRepaint || keyHandled || forceRedraw) {
         keyHandled = false;
         forceRedraw = false;
         paintWithClip(g, w, softTop - menuTop);
         
         /* Paint the remaining background with "plain" paper color. */
         removeFocus(this);
         // Only when the last item is visible is the space under the rows filled: rows summing 200
         // in a 264-pixel area get a fill of 65 starting 200 below the list top.
         if (lastVisible == getItems().size() - 1) {
            g.setColor(baseBgColor >= 0 ? baseBgColor : Theme.colorPanel);
            int itemHeight = softTop - menuTop,
                itemTop = 0;
            menuBase = 0;
            for (menuBase = firstVisible; menuBase <= lastVisible; menuBase++) itemTop += ((Component)(getItems().elementAt(menuBase))).measureHeight(g);
            g.translate(-g.getTranslateX(), menuTop + itemTop - g.getTranslateY());
            menuBase = itemHeight + 1 - itemTop;
            // A scrollable list leaves its right 8 pixels unfilled.
            if (!scrollable) g.fillRect(1, 0, w, menuBase);
            else g.fillRect(1, 0, w - 7 - 1, menuBase);
            // The fill may have covered the menus, so they are marked for repaint.
            if (openMenu != null) openMenu.setNeedsRepaint(true);
            for (Enumeration e = popups.elements(); e.hasMoreElements(); ((Form2)(e.nextElement())).setNeedsRepaint(true));
            dirty = true;
         }
      }

      // The overlay sits at x 29 with its bottom at softTop and its height capped to half of
      // softTop: softTop 282 and a 200-pixel menu give posY 141. posX and posY are stored for
      // dirty checks.
      if ((openMenu != null) && openMenu.overlay && openMenu.needsRepaint()) {
         openMenu.setNeedsRepaint(true);
         int maxHeight = softTop / 2,
             maxWidth = w,
             menuHeight = softTop,
             itemTop;

         g.translate(-g.getTranslateX(), -g.getTranslateY());
         g.setClip(0, menuTop, w, softTop - menuTop);
         if ((itemTop = openMenu.measureHeight(g)) > maxHeight) itemTop = maxHeight;
         g.translate(29, menuHeight - itemTop);
         openMenu.posX = 29;
         openMenu.posY = menuHeight - itemTop;
         openMenu.paintWithClip(g, maxWidth - 29, menuHeight - maxHeight);
         
         dirty = true;
      }
      boolean popupActive = false;
      // Popups paint in stack order, so later ones land on top; each is pushed below the header
      // and may extend to the soft-key bar.
      for (Enumeration e = popups.elements(); e.hasMoreElements();) {
         popupActive = true;
         dirty = true;
         int tx = g.getTranslateX(), ty = g.getTranslateY();
         Form2 p = (Form2)e.nextElement();
         g.translate(-tx, -ty);
         if (p.posY < menuTop) p.posY = menuTop;
         int h = display.getCanvasHeight() - softHeight - p.posY;
         g.setClip(0, menuTop, w, softTop - menuTop);
         g.translate(p.posX, p.posY);
         /* Paint a menu only if it actually needs it. */
         if (p.needsRepaint()) {
            p.setNeedsRepaint(true);
            p.paintWithClip(g, p.preferredWidth, h);
            p.setShown(true);
         }
      }
      /* Draw a rectangle around the menu drawing area. */
      g.translate(-g.getTranslateX(), menuTop - g.getTranslateY());
      g.setClip(0, 0, display.getWidth(), display.getCanvasHeight());
      g.setColor(Theme.colorBase);
      g.drawRect(0, 0, w - 1, softTop - menuTop);

      g.translate(-g.getTranslateX(), -g.getTranslateY());

      /* Calculate the soft key bar position. */
      g.translate(0 - g.getTranslateX(), softTop + 1 - g.getTranslateY());
      String left = "";
      // With no popup or overlay, the left label comes from the selected item's menu: a single
      // Label entry gives its text, anything else gives Theme.textActions, and no menu leaves it
      // empty.
      if (!popupActive && ((openMenu == null) || !openMenu.overlay)) {
         if (selected >= 0) {
            Component component = ((Component)(getItems().elementAt(selected))).getSelf();
            Form2 selectedPopup = null;
            if (component != null) selectedPopup = component.getParent();
            else selectedPopup = ((Component)(getItems().elementAt(selected))).getParent();
            if (selectedPopup != null) {
               if (selectedPopup.getItems().size() == 1) {
                  menuEntry = (Component)(selectedPopup.getItems().elementAt(0));
                  if (menuEntry instanceof Label) left = ((Label)menuEntry).text; else left = Theme.textActions;
               } else {
                  left = Theme.textActions;
               }
            }
         }
      } else {
         // With a popup or overlay, the labels come from that menu's own leftLabel and rightLabel.
         if (popupActive) left = ((Form2)(popups.elementAt(popups.size() - 1))).leftLabel;
         // An overlay open menu takes precedence over a popup's labels.
         if (openMenu != null && openMenu.overlay) left = openMenu.leftLabel;
      }
      String right = "";
      // A plain open menu sets the right label: one entry shows its text, two entries with an
      // empty left label split across both keys, more shows Theme.textMenu. This matches
      // handleKey, where -7 picks entry 0 and -6 entry 1 of a two-entry menu.
      if ((openMenu != null) && !openMenu.overlay && !popupActive) {
         if (openMenu.getItems().size() == 1) {
            right = ((Label)(openMenu.getItems().elementAt(0))).text;
         } else if (openMenu.getItems().size() == 2 && left.length() == 0) {
            right = ((Label)(openMenu.getItems().elementAt(0))).text;
            left = ((Label)(openMenu.getItems().elementAt(1))).text;
         } else {
            right = Theme.textMenu;
         }
      } else if ((openMenu != null && openMenu.overlay) || popupActive) {
         if (popupActive) right = ((Form2)(popups.elementAt(popups.size() - 1))).rightLabel;
         if (openMenu != null && openMenu.overlay) right = openMenu.rightLabel;
      }
      // Text is set only when it differs, so an unchanged bar does not mark the frame dirty.
      if (right.compareTo(rightSoftKey.text) != 0) {
         rightSoftKey.setText(right);
         dirty = true;
      }
      if (left.compareTo(leftSoftKey.text) != 0) {
         leftSoftKey.setText(left);
         dirty = true;
      }

      /* Paint the softkeys using their own layout manager. */
      if (softKeys.needsRepaint())
         softKeys.paintWithClip(g, w, softKeys.measureHeight(g));

      // Restores the font that was current when painting started.
      g.setFont(menuFont);
      return dirty;
   }

   /** Gets the menu title text. */
   public final String getTitle() {
      return titleText.text;
   }

   /** Sets the menu title text. */
   public final void setTitle(String title) {
      titleText.setText(title);
   }

   /**
    * Called with the new width and height as the layout manager: every row repaints, the view
    * scrolls to the top, and popups are moved to fit.
    */
   public final void layoutItems(int cw, int ch) {
      new StringBuffer().append("invalidate w : ").append(cw).append(" h ").append(ch).toString();
      // menuTop here is the height minus the header, used as the lowest edge a popup may reach.
      int menuTop = ch - header.getViewportHeight(graphics),
          itemTop = 0;
      firstVisible = 0;
      new StringBuffer().append("invalidate elements : ").append(getItems().size()).toString();
      for (Enumeration e = getItems().elements(); e.hasMoreElements();) {
         Component component = (Component)e.nextElement();
         itemTop = component.measureHeight(graphics);
         component.setNeedsRepaint(true);
      }
      new StringBuffer().append("invalidate popupList elements : ").append(popups.size()).toString();
      /* Update popup menu positions to reflect the new screen size. */
      for (Enumeration e = popups.elements(); e.hasMoreElements();) {
         Form2 popup = (Form2)e.nextElement();
         int maxY = 0;
         // A popup that overruns is moved up or left by the overrun: posY 200 with height 100 and
         // menuTop 260 gives 300, so it moves up by 40 to 160.
         if ((maxY = popup.posY + popup.measureHeight(graphics)) > menuTop)
            popup.posY -= (maxY - menuTop);
         if ((maxY = popup.posX + popup.preferredWidth) > cw)
            popup.posX -= (maxY - cw);
         if (popup.posX >= cw && popup.posY >= menuTop) continue;
         popup.setNeedsRepaint(true);
      }
      // Header and soft keys always repaint after a layout.
      header.setNeedsRepaint(true);
      softKeys.setNeedsRepaint(true);
   }
   /**
    * Does nothing here; handleKey and handleMenuKey call it with the chosen entry.
    */
   public void onItemSelected2(Component item) {
 
   }
   /** Repaints the screen; items reach it through Component.updateFrame. */
   public boolean updateFrame() {
      return refresh();
   }
   /** Keys come in here from Display2; screens override either this or handleKey. */
   public boolean handleKeyPressed(int keyCode) {
      return handleKey(keyCode);
   }
   public void onItemSelected(Component item) {
      // Forwards to onItemSelected2, where the selection handling is.
      onItemSelected2(item);
   }
   public boolean onItemFocused(Component item) {
      // True only for items in this screen's own list, not for entries of its menus.
      return contains(item);
   }
   public final boolean contains(Component item) {
      return getItems().contains(item);
   }
   /** Repaints the given item of this screen. */
   public final void invalidate(Component item) {
      item.setNeedsRepaint(true);
      refresh();
   }
   /**
    * Does nothing here; handleKey calls it on fire with the selected item's getSelf.
    */
   public void onItemFocused2(Component item) {

    }
   /** Gets the current graphics context. */
   public final Graphics getGraphics() {
      return graphics;
   }

   /** Checks if the screen is busy. */
   public final synchronized boolean isBusy() {
      return busy;
   }

   /** Sets the busy flag for the screen. */
   public final void setBusy(boolean b) {
      busy = b;
   }

   /** Marks items that are within the given bounds dirty. */
   private void markDirty(int bounds[]) {
      int minY = 0;
      minY = header.getViewportHeight(graphics);
      for (int i = firstVisible; i < getItems().size(); i++)
         minY = markItemDirty((Component) getItems().elementAt(i), bounds, minY);
      for (Enumeration e = popups.elements(); e.hasMoreElements(); markPopupDirty((Form2)e.nextElement(), bounds));
      if (openMenu != null && openMenu.overlay) markPopupDirty(openMenu, bounds);
   }

   /** Marks the given menu item dirty if it lies within the bounds. */
   private int markItemDirty(Component item, int bounds[], int minY) {
      // Returns the row's bottom, which becomes the next row's top.
      int itemBounds[] = new int[] {
         0, minY,
         preferredWidth,
         minY + item.measureHeight(graphics)
      };
      if (intersects(bounds, itemBounds)) item.setNeedsRepaint(true);
      return itemBounds[3];
   }

   /** Checks if the two rectangles intersect. */
   private final static boolean intersects(int boundsA[], int boundsB[]) {
      int minX1 = boundsA[0], minY1 = boundsA[1], maxX1 = boundsA[2], maxY1 = boundsA[3],
          minX2 = boundsB[0], minY2 = boundsB[1], maxX2 = boundsB[2], maxY2 = boundsB[3];
      // Edges count as touching: A with maxX 10 and B with minX 10 intersect.
      return (maxX1 >= minX2) && (maxX2 >= minX1) && (maxY1 >= minY2) && (maxY2 >= minY1);
   }

   /** Redraws items that are located below the given popup, other than the popup itself. */
   public final void redrawExcept(Form2 excluded, int bounds[]) {
      Graphics g = graphics;
      int w = g.getClipWidth(), h = g.getClipHeight(), x = g.getClipX(), y = g.getClipY();
      g.setClip(0, 0, Display2.getInstance().getWidth(), Display2.getInstance().getCanvasHeight());
      int minY = header.getViewportHeight(g);

      for (int i = firstVisible; i < items.size(); i++)
         minY = markItemDirty((Component) getItems().elementAt(i), bounds, minY);

      if ((openMenu != null) && (openMenu != excluded) && openMenu.overlay) markPopupDirty(openMenu, bounds);

      /* Check which popups need repaint. */
      for (Enumeration e = popups.elements(); e.hasMoreElements();) {
         Form2 popup = (Form2)e.nextElement();
         if (popup != excluded) markPopupDirty(popup, bounds);
      }

      g.setClip(x, y, w, h);
   }

   /** Marks a popup menu for repaint if it lies within the given bounds. */
   private void markPopupDirty(Form2 popup, int bounds[]) {
      int popupBounds[] = new int[] {
         popup.posX,
         popup.posY,
         popup.posX + popup.preferredWidth,
         popup.posY + popup.measureHeight(graphics)
      };
      if (intersects(bounds, popupBounds)) popup.setNeedsRepaint(true);
   }

   /** Marks the screen, its menus and its bars for repaint. */
   public final void setNeedsRepaint(boolean repaint) {
      // Spreads the flag to popups and the open menu. Header and soft keys are marked true even
      // when repaint is false, and the focus stack is emptied.
      super.setNeedsRepaint(repaint);
      for (Enumeration e = popups.elements(); e.hasMoreElements(); ((Component)(e.nextElement())).setNeedsRepaint(repaint));
      if (openMenu != null) openMenu.setNeedsRepaint(repaint);
      header.setNeedsRepaint(true);
      softKeys.setNeedsRepaint(true);
      focusStack.removeAllElements();
   }

   public final void setSelectedIndex(int index) {
      super.setSelectedIndex(index);
      // lastVisible only grows here: at 4, selecting 7 makes it 7.
      if (index > lastVisible) lastVisible = index;
   }

   public final void handleKeyHold(int keyCode) {
      // Holding up or down moves five steps per call with busy set, then refreshes once more;
      // other keys are ignored.
      int gameAction = Display2.getInstance().getGameAction(keyCode);
      switch (gameAction) {
         case Canvas.UP : case Canvas.DOWN : {
            busy = true;
            for (int i = 0; i < 5; i++) {
               handleKey(keyCode);
            }
            busy = false;
            refresh();
         }
      }
   }

   /** Pushes the given item to the top of the focus stack. Does not remove focus from previous item. */
   public final void pushFocus(Component item) {
      // Removing first keeps each item at most once in the stack, now at index 0.
      removeFocus(item);
      focusStack.insertElementAt(item, 0);
   }

   /** Removes the given item from the focus stack. */
   public final void removeFocus(Component item) {
      // No effect if the item is not in the stack.
      focusStack.removeElement(item);
   }

   /** Gets the focus stack. */
   public final Vector getFocusStack() {
      return focusStack;
   }

   /** Checks if the screen is active. */
   public final boolean isActive() {
      return active;
   }

   /** Sets the active state of the screen. */
   public final void setActive(boolean active) {
      this.active = active;
   }

   /** Sets the parent screen for this instance. */
   public final void setParentScreen(MenuScreen parent) {
      parentScreen = parent;
   }

   /** Gets the parent screen for this instance. */
   public final MenuScreen getParentScreen() {
      return parentScreen;
   }
   
     //command listener

   public void commandAction(final Command   command,  final Displayable displayable) {

   }
   
   public void onResume() {
   }
}
