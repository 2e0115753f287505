/*
 * A paintable item holding text, an optional image and display settings; most setters store a
 * value and set needsRepaint. getLines splits the text, caching the result per available width and
 * using TextPager only when multiline is set; measureHeight and paintContents both read that
 * cache. paintContents fills the background, places image and text by alignment and anchor, and
 * draws an optional border.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Basic item: a text, an image, or an image followed by a text. Colours below 0 are unset and
 * fall back to the baseBgColor/baseFgColor colours, then to the theme. alignment takes the Graphics
 * LEFT (4), HCENTER (1) and RIGHT (8) values.
 */
public class Label extends Component implements TextSource {
	public String text = "";
	public Image image;
	public Image icon;
	public Font font;
	public int textColor = -1;
	public int bgColor = -1;
	public int accentColor = -1;
	public int highlightColor = -1;
	public int alignment = Graphics.LEFT;
	public int anchor;
	public int kind;
	public int layout;
	public int itemWidth;
	public int paddingX = 1;
	public int paddingY = 1;
	public int borderColor = -1;
	public String value;
	public boolean multiline;
	public boolean clickable;
	public boolean active = true;
	/**
	 * Width used for line breaking instead of the painted width when above 0; -1 means none is
	 * set.
	 */
	int wrapWidth = -1;
	/**
	 * Cached result of getLines, valid for linesWidth; setText and setWrap clear it.
	 */
	private Vector lines;
	private int linesWidth = -1;

	public Label(String text, byte unused) {
		setText(text);
	}

	public Label(String text) {
		this(text, (byte) 0);
	}

	public Label(Image image) {
		this.image = image;
	}

	public Label(Image image, String text) {
		this(text, (byte) 0);
		this.image = image;
	}

	public void setText(String text) {
		// A null text is stored as empty, so text is never null for the length checks below.
		this.text = text == null ? "" : text;
		lines = null;
		needsRepaint = true;
	}

	public String getText() {
		return text;
	}

	public int measureText(String content, Font font, int start, int length) {
		return font.substringWidth(content, start, length);
	}

	public void setImage(Image image) {
		this.image = image;
		needsRepaint = true;
	}

	public void setIcon(Image icon) {
		setImage(icon);
		this.icon = icon;
	}

	public void setTextColor(int color) {
		textColor = color;
		needsRepaint = true;
	}

	public void setForeground(int color) {
		setTextColor(color);
	}

	public void setColor(int color) {
		setTextColor(color);
	}

	public void setBgColor(int color) {
		bgColor = color;
		needsRepaint = true;
	}

	public void setBackground(int color) {
		setBgColor(color);
	}

	public void setBackgroundColor(int color) {
		setBgColor(color);
	}

	public int getAccentColor() {
		return accentColor;
	}

	public void setEnabled(boolean enabled) {
		active = enabled;
		setFocusable(enabled);
		needsRepaint = true;
	}

	/** Breaks the text into lines of the given width (-1: the painted width). */
	public void setWrap(boolean wrap, int width) {
		multiline = wrap;
		wrapWidth = width;
		lines = null;
		needsRepaint = true;
	}

	public void setWrapping(boolean wrap, int width) {
		setWrap(wrap, width);
	}

	public void fit(boolean wrap, int width) {
		setWrap(wrap, width);
	}

	/** One line cut at the given width. */
	public void setScrolling(boolean scrolling, int width) {
		setWrap(false, width);
	}

	Font getFont() {
		return font != null ? font : Theme.getDefaultFont();
	}

	private int imageWidth() {
		// The image adds a 2-pixel gap before the text, none when the text is empty; e.g. a
		// 16-pixel icon beside text gives 18.
		return image == null ? 0 : image.getWidth() + (text.length() > 0 ? 2 : 0);
	}

	/** The lines of the text for the width the label has. */
	Vector getLines(int width) {
		// e.g. no wrapWidth, width 120, that 18-pixel image and paddingX 1 leave 120 - 18 - 2 =
		// 100 pixels; a width of 0 or less falls back to the canvas width.
		int w = (wrapWidth > 0 ? wrapWidth : width > 0 ? width : Display2.getCanvas().getWidth()) - imageWidth() - 2 * paddingX;
		// Lines are rebuilt only when cleared or when the text width changes.
		if (lines == null || w != linesWidth) {
			linesWidth = w;
			lines = new Vector();
			if (!multiline) {
				lines.addElement(text);
			} else {
				TextPager pager = new TextPager(this);
				pager.layout(getFont(), w);
				for (int i = 0; i < pager.lineCount; i++) {
					lines.addElement(pager.getLine(i));
				}
			}
		}
		return lines;
	}

	public int measureHeight(Graphics g) {
		// An image-only label takes no text height; a label with neither text nor image still
		// takes one empty line.
		int h = text.length() > 0 || image == null ? getLines(preferredWidth).size() * getFont().getHeight() : 0;
		if (image != null && image.getHeight() > h) {
			h = image.getHeight();
		}
		return preferredHeight = h + 2 * paddingY;
	}

	protected void paintContent(Graphics g, int width, int height) {
		// A label given a fixed width (ColorUtil.wrap) is drawn centred in that width.
		if (fixedWidth > 0 && fixedWidth < width) {
			// e.g. width 120 and fixedWidth 80 give dx 20, so the label sits in the middle 80
			// pixels over a filled strip.
			int dx = (width - fixedWidth) / 2;
			g.setColor(baseBgColor >= 0 ? baseBgColor : Theme.colorPanel);
			g.fillRect(0, 0, width, height);
			g.translate(dx, 0);
			paintContents(g, fixedWidth, height);
			g.translate(-dx, 0);
		} else {
			paintContents(g, width, height);
		}
	}

	/** Paints the label; subclasses that draw more override this one. */
	protected void paintContents(Graphics g, int width, int height) {
		// Highlight colours apply when visible is set and the label can take focus; otherwise its
		// own colour, then the base colour, then the theme is used.
		boolean focused = visible && isFocusable();
		int bg = bgColor >= 0 ? bgColor : baseBgColor >= 0 ? baseBgColor : Theme.colorPanel;
		int fg = textColor >= 0 ? textColor : baseFgColor >= 0 ? baseFgColor : Theme.colorText;
		if (focused) {
			bg = accentColor >= 0 ? accentColor : highlightColor >= 0 ? highlightColor : Theme.colorAccent;
			fg = textColor >= 0 ? textColor : Theme.colorWhite;
		}
		g.setColor(bg);
		g.fillRect(0, 0, width, height);
		Font f = getFont();
		g.setFont(f);
		Vector v = getLines(width);
		int textWidth = 0;
		for (int i = 0; i < v.size(); i++) {
			textWidth = Math.max(textWidth, f.stringWidth((String) v.elementAt(i)));
		}
		int x = paddingX;
		// e.g. width 100 and blockWidth 60 give x 20 for HCENTER, 39 for RIGHT with paddingX 1,
		// and paddingX for LEFT.
		int blockWidth = imageWidth() + textWidth;
		if (alignment == Graphics.HCENTER) {
			x = (width - blockWidth) / 2;
		} else if (alignment == Graphics.RIGHT) {
			x = width - blockWidth - paddingX;
		}
		if (image != null) {
			// With anchor RIGHT the image is pinned to the right edge and the text stays where
			// alignment put it; otherwise the text starts after the image and its gap.
			int ix = anchor == Graphics.RIGHT ? width - image.getWidth() - paddingX : x;
			g.drawImage(image, ix, (height - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			if (anchor != Graphics.RIGHT) {
				x += imageWidth();
			}
		}
		g.setColor(fg);
		// A single line is centred vertically, e.g. height 20 and a 14-pixel font give y 3;
		// several lines start at paddingY.
		int y = v.size() == 1 ? (height - f.getHeight()) / 2 : paddingY;
		for (int i = 0; i < v.size(); i++) {
			g.drawString((String) v.elementAt(i), x, y, Graphics.LEFT | Graphics.TOP);
			y += f.getHeight();
		}
		if (borderColor >= 0) {
			g.setColor(borderColor);
			g.drawRect(0, 0, width - 1, height - 1);
		}
	}
}
