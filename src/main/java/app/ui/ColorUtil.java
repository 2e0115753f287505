package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * UI helpers: colour shading, and the builders of the popup forms the screens open.
 */
public final class ColorUtil {
	/** Adds delta to each of the red, green and blue parts, each kept within 0 to 255. */
	public static int adjust(int rgb, int delta) {
		// Each channel is clamped on its own, so an overflow never carries into the neighbouring
		// channel. For example, adjust(0x10F0FF, 0x20) gives 0x30FFFF. Bits above the red byte are
		// dropped, so the result is always below 0x1000000.
		int r = Math.max(0, Math.min(255, ((rgb >> 16) & 255) + delta));
		int g = Math.max(0, Math.min(255, ((rgb >> 8) & 255) + delta));
		int b = Math.max(0, Math.min(255, (rgb & 255) + delta));
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Same result as adjust.
	 */
	public static int adjustColor(int rgb, int delta) {
		return adjust(rgb, delta);
	}

	/**
	 * Same result as adjust.
	 */
	public static int shade(int rgb, int delta) {
		return adjust(rgb, delta);
	}

	public static boolean contains(Vector v, Object o) {
		return v.indexOf(o) >= 0;
	}

	/** Gives the component a fixed width; a Label is drawn centred in it. */
	public static Component wrap(Component c, int width) {
		// The component is changed in place and returned, not copied.
		c.fixedWidth = width;
		return c;
	}

	/** A popup at (x, y), width wide: a bold title line (when not empty), then the content. */
	public static Form2 createField(String title, int x, int y, int width, Component content) {
		Form2 form = new Form2(title);
		form.posX = x;
		form.posY = y;
		form.preferredWidth = width;
		// The title label is added before the content, so it is item 0 whenever the title is not
		// empty. createForm relies on this.
		if (title != null && title.length() > 0) {
			Label head = new Label(title, (byte) 0);
			head.font = Font.getFont(Theme.getDefaultFont().getFace(), Font.STYLE_BOLD, Theme.getDefaultFont().getSize());
			// The wrap width leaves out the padding on both sides.
			head.setWrap(true, width - 2 * form.horizontalPadding);
			form.add(head);
			head.setFocusable(false);
			form.selected = -1;
		}
		if (content != null) {
			form.add(content);
		}
		return form;
	}

	public static Form2 createField(String title, int x, int width, Component content, String left, String right) {
		Form2 form = createField(title, x, x, width, content);
		form.leftLabel = left;
		form.rightLabel = right;
		return form;
	}

	public static Form2 createForm(String title, int x, int width, Component content, String left, String right) {
		return createField(title, x, width, content, left, right);
	}

	public static Form2 createForm(String title, int x, Font font, int width, Component content) {
		Form2 form = createField(title, x, x, width, content);
		// This is the same test as in createField. Without a title, item 0 would be the content
		// and not a Label.
		if (title != null && title.length() > 0) {
			((Label) form.items.elementAt(0)).font = font;
		}
		return form;
	}

	public static Form2 createDialog(String title, int x, int y, int width, Component content) {
		return createField(title, x, y, width, content);
	}
}
