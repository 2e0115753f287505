/*
 * Single-column ItemBar with 6-pixel spacing and a fixed viewport height, where each slot's height
 * comes from setItem. A viewport height of -1 is replaced, on the first measurement with a
 * Graphics, by the clip's bottom edge, and that value is cached from then on.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class ItemStrip extends ItemBar
{

	public ItemStrip(final int itemCount, final int viewportHeight)
	{
		super(itemCount);
		columns = 1;
		spacing = 6;
		preferredHeight = viewportHeight;
	}

	public final void setItem(final Component item, final int index, final int height)
	{
		items[index] = (item);
		item.itemHeight = (height);
		item.itemOffset = 0;
		item.setLayoutManager(layoutManager);
		item.setItemHandler(this);
	}

	protected final int getItemHeight(final int index)
	{
		return items[index].itemHeight;
	}
	protected final int measureHeight(Graphics g, final int index)
	{
		return measureHeight(g);
	}

	protected final void paintItem(int index, Graphics g, int width, int y, int lineHeight)
	{
		items[index].paintWithClip(g, width, lineHeight);
	}
	protected final void paintItemBottom(int index, Graphics g, int width, int y, int lineHeight)
	{
		// The clip height passed on is the strip height less lineHeight.
		paintItem(index, g, width, y, measureHeight(g) - lineHeight);
	}
	protected final void translateY(Graphics g,int dy)
	{
		g.translate(0, dy);
	}

	public final int measureHeight(Graphics g)
	{
		if (g == null) return -1;
		if (preferredHeight == -1)
		{
			preferredHeight = g.getClipY() + g.getClipHeight();
		}
		return preferredHeight;
	}
}
