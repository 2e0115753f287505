/*
 * Abstract base for drawable UI items. paintWithClip saves the Graphics translation, clip and
 * colour, narrows the clip, hands the area to the subclass's paintContent, and then restores all
 * three. Afterwards, a visible item that is not a Form2 and has a parent places that parent Form2
 * just inside its own area. Focus lives in the visible flag: refreshFocus sets it, and isFocused
 * and isVisible both read it. setLayoutManager passes the MenuScreen on to the parent, and
 * painting reports to it through pushFocus. drawBorder and drawBackground draw a frame whose sides
 * stop two pixels short of each corner, with a 3 by 3 corner pattern mirrored into all four
 * corners.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable items. A value of -1 in the size and colour fields means unset.
 */
public abstract class Component {
	public int minWidth = -1;
	public int minHeight = -1;
	int height;
	public int width;
	int anchorX;
	protected boolean visible;
	public MenuScreen layoutManager;
	protected boolean focusable = false;
	public int preferredHeight = -1;
	public int preferredWidth = -1;
	private Form2 parent;
	public ItemHandler itemHandler = null;
	public int baseBgColor = -1;
	public int baseFgColor = -1;
	public int fixedWidth = -1;
	public Listener listener;
	public Object userData = null;
	public boolean needsRepaint = true;
	/** Height and offset of the item in an ItemStrip. */
	public int itemHeight;
	public int itemOffset;
	/**
	 * Filled on each paint as {translateX, translateY, clipWidth, clipHeight}. The translation is
	 * the one in force on entry; the clip size is taken after narrowing.
	 */
	int[] clipBounds = new int[4];

	public Form2 getParent() {
		return parent;
	}

	/** The item's popup menu. */
	public Form2 getMenu() {
		return parent;
	}

	public void setParent(Form2 parent) {
		this.parent = parent;
	}

	/**
	 * Returns true only when a manager is attached, after asking it to update its frame. False
	 * means no manager was set and no call was made.
	 */
	public boolean updateFrame() {
		if (layoutManager != null) {
			layoutManager.updateFrame();
			return true;
		}
		return false;
	}

	/**
	 * Only the parent present at this moment receives the manager. A parent set later does not get
	 * it from this call, so set the parent first when both are needed.
	 */
	public void setLayoutManager(MenuScreen lm) {
		layoutManager = lm;
		if (parent != null) {
			parent.setLayoutManager(layoutManager);
		}
	}

	public boolean handleKey(int key) {
		return false;
	}

	public void setPreferredWidth(int width) {
		preferredWidth = width;
	}

	public int measureHeight(Graphics g) {
		return preferredHeight;
	}

	/**
	 * Focus is granted only when asked for and when the isFocusable test passes (focusable set, or
	 * a parent present). The repaint flag is raised either way, so the change gets drawn.
	 */
	public void refreshFocus(boolean isFocused) {
		needsRepaint = true;
		if (isFocused && (focusable || parent != null)) {
			visible = true;
		} else {
			visible = false;
		}
	}

	public boolean isFocused() {
		return visible;
	}

	public final boolean isVisible() {
		return visible;
	}

	protected abstract void paintContent(Graphics g, int width, int height);

	public final void paintWithClip(Graphics g, int width, int height) {
		int saveTX = g.getTranslateX();
		int saveTY = g.getTranslateY();
		int saveClipX = g.getClipX();
		int saveClipY = g.getClipY();
		int saveClipW = g.getClipWidth();
		int saveClipH = g.getClipHeight();
		int saveColor = g.getColor();

		setPreferredWidth(width);

		// A Form2 paints under the clip it inherits. Every other component is confined to width by
		// height from the current origin.
		if (!(this instanceof Form2)) {
			g.clipRect(0, 0, width, height);
		}

		// For example, translation (0, 40) with a 240 by 30 item under a larger clip records {0,
		// 40, 240, 30}.
		clipBounds[0] = saveTX;
		clipBounds[1] = saveTY;
		clipBounds[2] = g.getClipWidth();
		clipBounds[3] = g.getClipHeight();

		// pushFocus runs before painting, so the manager is told about this component even if
		// paintContent then throws.
		if (layoutManager != null) {
			layoutManager.pushFocus(this);
		}

		// Exceptions thrown while painting are swallowed. State is still restored, and needsRepaint
		// stays set, so a half-drawn component is drawn again on the next pass.
		try {
			paintContent(g, width, height);
			needsRepaint = false;
		} catch (Exception e) {}

		// Translating by the difference undoes any translation paintContent left behind. Restoring
		// the clip and colour lets siblings start from the same state.
		g.translate(saveTX - g.getTranslateX(), saveTY - g.getTranslateY());
		g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
		g.setColor(saveColor);

		// Places the parent 10 pixels right of and 2 pixels below this item's origin, 20 pixels
		// narrower. For example, origin (0, 50) and width 240 give left 10, top 52 and width 220.
		if (!(this instanceof Form2) && parent != null && visible) {
			parent.setLeft(g.getTranslateX() + 10);
			parent.setTop(g.getTranslateY() + 2);
			parent.setPreferredWidth(width - 20);
		}
	}

	public boolean needsRepaint() {
		return needsRepaint;
	}

	/**
	 * bounds is {left, top, right, bottom}. Pass i draws the row at lines[2i] and the column at
	 * lines[2i+1] in colors[i]: i=0 gives top and left, i=1 the lines inside them, i=2 bottom-1
	 * and right-1, i=3 bottom and right. Only negative colours are skipped, so 0 is drawn.
	 * cornerColors[x][y] colours offset (x, y) in all four corners.
	 */
	protected static void drawBorder(Graphics g, int[] bounds, int[] colors, int[][] cornerColors) {
		int saveColor = g.getColor();
		int left = bounds[0];
		int top = bounds[1];
		int right = bounds[2];
		int bottom = bounds[3];
		int[] lines = {top, left, top + 1, left + 1, bottom - 1, right - 1, bottom, right};
		for (int i = 0; i <= 3; i++) {
			int c;
			if ((c = colors[i]) >= 0) {
				g.setColor(c);
				g.drawLine(left + 2, lines[i << 1], right - 2, lines[i << 1]);
				g.drawLine(lines[(i << 1) + 1], top + 2, lines[(i << 1) + 1], bottom - 2);
			}
		}
		for (int x = 0; x <= 2; x++) {
			for (int y = 0; y <= 2; y++) {
				int c;
				if ((c = cornerColors[x][y]) >= 0) {
					g.setColor(c);
					GraphicsUtil.drawPoint(g, x + left, y + top);
					GraphicsUtil.drawPoint(g, right - x, y + top);
					GraphicsUtil.drawPoint(g, left + x, bottom - y);
					GraphicsUtil.drawPoint(g, right - x, bottom - y);
				}
			}
		}
		g.setColor(saveColor);
	}

	protected final void drawBackground(Graphics g, int width, int height, int color) {
		int saveColor = g.getColor();
		g.setColor(Theme.colorWhite);
		g.fillRect(2, width + 1, height - 1 - 1, color - width - 1);
		// The two inner lines and corner offset (1, 1) use colorLight only while visible. The -1
		// makes drawBorder skip them, so the frame changes with focus.
		int borderColor = visible ? Theme.colorLight : -1;
		int[] colors = {Theme.colorHeader, borderColor, borderColor, Theme.colorHeader};
		int[][] cornerColors = {{-1, Theme.colorHeader, -1}, {Theme.colorHeader, borderColor, -1}, {-1, -1, -1}};
		drawBorder(g, new int[]{1, width, height, color}, colors, cornerColors);
		g.setColor(saveColor);
	}

	public void setNeedsRepaint(boolean needsRepaint) {
		this.needsRepaint = needsRepaint;
	}

	public boolean isFocusable() {
		if (!focusable && parent == null) {
			return false;
		}
		return true;
	}

	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public Component getSelf() {
		return this;
	}

	/** The background colour: kept in baseBgColor, which the containers' painting reads. */
	public void setBackground(int color) {
		setBaseBgColor(color);
	}

	public void setBaseBgColor(int color) {
		baseBgColor = color;
	}

	public void setBaseFgColor(int color) {
		baseFgColor = color;
	}

	public void setItemHandler(ItemHandler handler) {
		itemHandler = handler;
	}

	public int getPreferredWidth() {
		// A fixedWidth of zero or more is returned as it is; the default -1 falls through.
		if (fixedWidth >= 0) {
			return fixedWidth;
		}
		return Theme.colorGray;
	}
}
