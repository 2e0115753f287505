/*
 * A focusable two-cell row, with an icon label and a text label, and a separator line below them.
 * Measuring adds the separator's height to the row. Painting fills the icon column, applies focus
 * colors and a bold font to the text label, paints the cells, and then restores the colors. It
 * draws the separator once, or twice when focused. The static fields are shared scratch state that
 * subclasses use to build detail popups.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class displaying a list item.
 */
public class BaseListItem extends RowLayout {
	protected Label headerLabel = new Label("", (byte) 0);
	protected Label footerLabel = new Label("", (byte) 0);
	public static XmppClient controller;
	private SeparatorItem separator = new SeparatorItem(1);
	public static StringTable resources;
	public static int focusColor;
	public static Form2 contentForm;
	public static ListView listView;
	public static Label selectedLabel;
	public static Vector itemList;
	public static int highlightColor;
	public static Form2 placeholder;
	public static Label emptyLabel;

	/**
	 * Rows start invisible, are parented under the shared placeholder form, and use the roster
	 * screen as layoutManager, which paintContents consults after painting.
	 */
	public BaseListItem(byte unused) {
		super(2);
		super.addChild(this.headerLabel, 0, 0, 0);
		super.addChild(this.footerLabel, 1, 100, 1);
		this.separator.setColor(highlightColor);
		this.footerLabel.setFocusable(true);
		this.setFocusable(true);
		this.visible = false;
		this.layoutManager = RosterScreen.getInstance();
		this.setParent(placeholder);
	}

	public BaseListItem() {
		this((byte) 0);
	}


	/**
	 * Stores and returns the cell height plus the separator height; for example, 20 plus 1 gives
	 * 21.
	 */
	public final int measureHeight(Graphics g) {
		this.preferredHeight = super.measureHeight(g)
				+ this.separator.measureHeight(g);
		return this.preferredHeight;
	}

	
	protected void paintContents(Graphics g, int w, int h) {
		int itemColor;
		// A negative bgColor falls back to the theme panel color.
		g.setColor((itemColor = this.bgColor) >= 0 ? itemColor
				: Theme.colorPanel);
		g.fillRect(0, 0, this.headerLabel.image.getWidth(), h);
		// The cells are painted in the height they measure, leaving the separator's strip at the
		// bottom of h.
		int contentHeight = super.measureHeight(g);
		itemColor = this.headerLabel.bgColor;
		int savedTextColor = this.footerLabel.textColor;
		int savedAccent = this.footerLabel.getAccentColor();
		Font savedFont = this.footerLabel.font;
		if (this.isFocused()) {
			this.headerLabel.setBgColor(focusColor);
			this.footerLabel.accentColor = focusColor;
			this.footerLabel.setTextColor(Theme.colorTintAlt);
			this.footerLabel.font = Font.getFont(Theme.getDefaultFont().getFace(), Font.STYLE_BOLD,
					Theme.getDefaultFont().getSize());
		}

		super.paintContents(g, w, contentHeight);
		this.headerLabel.setBgColor(itemColor);
		this.footerLabel.setTextColor(savedTextColor);
		contentHeight = this.separator.measureHeight(g);
		// Moves the origin to the separator's top, which is its height above the bottom of the
		// row.
		g.translate(0, h - contentHeight);
		if (this.isFocused()) {
			this.separator.setColor(Theme.colorDark);
		} else {
			this.separator.setColor(highlightColor);
		}

		this.separator.paintWithClip(g, w, contentHeight);
		// Undoes the separator translate, so the origin is back at the row's top.
		g.translate(0, contentHeight - h);
		if (this.isFocused()) {
			this.footerLabel.font = savedFont;
			this.footerLabel.accentColor = savedAccent;
			// When focused, a second separator line is drawn just above the first to make it thicker.
			g.translate(0, h - contentHeight - 1);
			this.separator.paintWithClip(g, w, contentHeight);
			g.translate(0, contentHeight + 1 - h);
		}

		// After every paint, focus is removed from both labels through the layout manager.
		MenuScreen itemFocusManager;
		if ((itemFocusManager = this.layoutManager) != null) {
			itemFocusManager.removeFocus(this.headerLabel);
			itemFocusManager.removeFocus(this.footerLabel);
		}

	}

	public void refresh() {
	}


	public final Component asItem() {
		return this;
	}


	public final String getTitle() {
		return this.footerLabel.text;
	}

	
	static {
		Static.regClass(40);
		cinitclone();
	}

	
	/**
	 * The two colors are derived here: the focus color is the dark accent shaded by 20.
	 */
	public static void cinitclone() {
		contentForm = null;
		listView = null;
		selectedLabel = null;
		itemList = null;
		controller = XmppClient.getInstance();
		resources = StringTable.getInstance();
		focusColor = ColorUtil.shade(Theme.colorAccentDark, 20);
		highlightColor = 13421772;
		placeholder = new Form2("");
		emptyLabel = new Label(resources.getString(37), (byte) 0);
		placeholder.add(emptyLabel);
	}

}
