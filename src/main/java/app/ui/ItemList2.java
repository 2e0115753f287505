/*
 * Shows a TextEditField's text as a column of Label items, one per laid-out line, building only as
 * many labels as fit. A TextPager lays the text out on the first paint at the current width.
 * Calling setText, setting a new fixed height, or the owner clearing the pager forces a fresh
 * layout. Up and down keys move a window of line indexes and recycle the label leaving one end as
 * the new line at the other, so the item count stays fixed while scrolling. The owner decides
 * whether room for a scrollbar is kept.
 */
package app.ui;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemList2 extends ItemList implements TextSource
{
	private String text = "";
	private int itemWidth = 20;
	/**
	 * When laidOut is false, paintContent rebuilds every label on its next call.
	 */
	TextPager textLayout = new TextPager(this);
	/**
	 * topIndex and bottomIndex are the first and last pager lines now shown; scrolling moves both
	 * together, so their gap stays at the item count minus one.
	 */
	private int topIndex = 0;
	private int bottomIndex = 0;
	private Component focusedItem = null;
	private TextEditField owner;
	private boolean focused;

	public ItemList2(TextEditField owner)
	{
		this.setFocusable(true);
		this.owner = owner;
	}

	public final void setText(final String text)
	{
		this.text = text;
		textLayout.clear();
		getItems().removeAllElements();
	}

	public final void setFixedHeight(int height) {
		// A changed height clears the layout so the next paint rebuilds the labels for the new
		// size.
		if (fixedHeight != height) {
			textLayout.clear();
		}
		super.setFixedHeight(height);
	}

	public final int measureHeight(final Graphics g)
	{
		if (fixedHeight != -1)
		{
			return fixedHeight;
		}
		// Cached after the first computation, which takes the clip's bottom edge, removes 7 pixels
		// and then the owner's label height; a clip from 0 to 120 with a 20-pixel label gives 93.
		if (preferredHeight > 0) return preferredHeight;
		int top = g.getClipY();
		int clipHeight = g.getClipHeight();
		int bottom = top + clipHeight;
		preferredHeight = bottom;
		preferredHeight -= 7;
		if (owner.getLabel().text.length() > 0)
		{
			int labelHeight = owner.getLabel().measureHeight(g);
			preferredHeight -= labelHeight;
		}
		return preferredHeight;
	}

	protected final void paintContent(final Graphics g, int x, final int y)
	{

		// Here x is the area's width and y its height. One pixel of width is kept free, plus 7
		// more for a scrollbar once the owner's height is computed.
		int width = x - 1;

		if (owner.isHeightComputed())
		{
			// room for the scrollbar
			width -= 7;
		}

		if (textLayout.laidOut == false)
		{
			this.clear();
			// Lines are laid out 2 pixels narrower than the label area.
			textLayout.layout(g.getFont(), width - 2);
			int i = 0;
			int height = 0;
			while(true)
			{
				Label l = null;
				l = new Label("", (byte) 0);
				l.setBackground(Theme.colorWhite);
				l.setTextColor(0);
				l.highlightColor = Theme.colorWhite;
				l.setFocusable(true);
				l.refreshFocus(focused);
				l.setText(textLayout.getLine(i));
				l.itemWidth = itemWidth;
				addItem(l);
				// The test after this stops when one more label would not fit. With y at 60 and
				// 15-pixel lines, it stops after three labels (45 >= 45), or earlier at the
				// pager's last line.
				height += l.measureHeight(g);

				// Stop adding items when the view is filled or the lines run out
					if (height >= (y - l.measureHeight(g)) || i >= textLayout.lineCount - 1)
					{
						break;
					}

				i++;
			}
			topIndex = 0;
			// The window starts at the first line and spans every label just built.
			bottomIndex = getItems().size() - 1;
		}
		int height = 0;
		Enumeration em = getItems().elements();
		while(em.hasMoreElements())
		{
			height += ((Component)em.nextElement()).measureHeight(g);
		}

		// Only paintScrollBar sets overflow in this class, so after super.paintContent it is true
		// only if a scrollbar was drawn during this paint.
		overflow = false;
		super.paintContent(g, x, y);
		em = getItems().elements();
		while(em.hasMoreElements())
		{
			layoutManager.removeFocus((Component)em.nextElement());
		}
		g.setColor(baseBgColor);
		if (overflow)
		{
			x -= 7;
		}
		// Fills from the bottom of the labels to the bottom of the area, stopping short of the
		// 7-pixel scrollbar when one was drawn.
		g.fillRect(0, height, x, y - height);
	}

	protected final int totalHeight(final Graphics g)
	{
		if (getItems().size() == 0)
		{
			return 0;
		}
		if (owner.isHeightComputed())
		{

			// Every line is taken to have the first label's height, so 10 lines of 15 pixels give
			// 150; without a computed height only one line's height is reported.
			int h = textLayout.lineCount*((Label)getItems().elementAt(0)).measureHeight(g);
			return h;
		} else {
			return ((Label)getItems().elementAt(0)).measureHeight(g);
		}
	}

	public final boolean handleKey(final int keyCode)
	{
		int gameAction = Display2.getCanvas().getGameAction(keyCode);
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
		{
			if (textLayout.laidOut)
			{
				Label l;
				switch (gameAction)
				{
					case Canvas.UP:
					{
						// Scrolling up moves the last label to the top and gives it the line just
						// above the window.
						if (topIndex > 0)
						{
							topIndex--;
							bottomIndex--;
							l = (Label)getItems().elementAt(getItems().size() - 1);
							getItems().removeElementAt(getItems().size() - 1);
							l.setText(textLayout.getLine(topIndex));
							getItems().insertElementAt(l, 0);
							setNeedsRepaint(true);
							updateFrame();
							return true;
						} else {
							// At the top with no scrollbar the key is refused so the caller can
							// act on it; with a scrollbar it is consumed.
							if (topIndex == 0 && (!overflow))
							{
								return false;
							} else {
								return true;
							}
						}
					}
					case Canvas.DOWN:
					{
						// Mirror of UP: the first label moves to the end and gets the line just
						// below the window.
						if (bottomIndex < textLayout.lineCount - 1)
						{
							topIndex++;
							bottomIndex++;
							l = (Label)getItems().elementAt(0);
							getItems().removeElementAt(0);
							l.setText(textLayout.getLine(bottomIndex));
							getItems().addElement(l);

							setNeedsRepaint(true);
							updateFrame();
							return true;
						} else {
							if (bottomIndex == textLayout.lineCount - 1 && (!overflow))
							{
								return false;
							} else {
								return true;
							}
						}
					}
				}
			} else {
				// Before a layout exists, up and down are refused.
				return false;
			}
		}
		return super.handleKey(keyCode);
	}

	protected final void paintScrollBar(final Graphics g, final int width, final int height, final int totalHeight)
	{
		overflow = true;
		// Position is given in lines: the window topIndex..bottomIndex out of the pager's
		// lineCount.
		ItemList.drawScrollBar(g, width, height, totalHeight, topIndex, bottomIndex, textLayout.lineCount);
	}

	public final Component getSelf()
	{
		// The owning field registers itself here in its constructor, so callers get the field
		// instead of this list.
		if (focusedItem != null)
		{
			return focusedItem;
		}
		return this;
	}
	public final void setFocusedItem(Component c) {
		focusedItem = c;
	}

	public final String getText() {
		return text;
	}

	public final void setFont(Font font) {
		Enumeration em = getItems().elements();
		while(em.hasMoreElements())
		{
			Label l = (Label)em.nextElement();
			l.font = font;
		}
	}

	public final int measureText(String content, Font font, int start, int length)
	{
		// Widths always come from the stored text, taking length chars from index start.
		return font.substringWidth(text, start, length);
	}

	public final void refreshFocus(boolean focused)
	{
		// The flag is kept so labels created at the next layout start with the same focus look.
		this.focused = focused;
		needsRepaint = true;
		Enumeration em = getItems().elements();
		while(em.hasMoreElements())
		{
			((Component)em.nextElement()).refreshFocus(focused);
		}
	}

	public final void setLayoutManager(final MenuScreen mgr)
	{
		this.layoutManager = mgr;
		Enumeration em = getItems().elements();
		while(em.hasMoreElements())
		{
			((Component)em.nextElement()).setLayoutManager(mgr);
		}

	}
}
