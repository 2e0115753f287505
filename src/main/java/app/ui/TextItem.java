/*
 * Wraps a string into lines with TextPager and draws them on a filled background. The lines are
 * cached with the width they were built for. Both measureHeight and paintContent call
 * ensureLayout, which rebuilds the lines only when the width changes or setWrapping clears them.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text laid out in lines for its width, drawn on a framed background; alignment is
 * Graphics.LEFT or RIGHT.
 */
public class TextItem extends Component implements TextSource {
	public String content;
	public Vector lines;
	public Font font;
	public int alignment = Graphics.LEFT;
	public int verticalPadding = 4;
	private int foreground = -1;
	/**
	 * -1 until the first layout, so the first ensureLayout always builds the lines.
	 */
	private int laidOutWidth = -1;
	private int wrapWidth = -1;

	public TextItem(String content) {
		this.content = content == null ? "" : content;
	}

	public String getText() {
		return content;
	}

	public int measureText(String text, Font font, int start, int length) {
		return font.substringWidth(text, start, length);
	}

	/** Lays the text out for the given width (-1: the painted width). */
	public void setWrapping(boolean wrap, int width) {
		// Clearing lines forces a new layout even if the width stays the same.
		wrapWidth = wrap ? width : -1;
		lines = null;
	}

	public void setMenu(Form2 menu) {
		setParent(menu);
	}

	public void setForeground(int color) {
		foreground = color;
		needsRepaint = true;
	}

	Font getFont() {
		return font != null ? font : Theme.getDefaultFont();
	}

	protected void layout(Font font, int width) {
		TextPager pager = new TextPager(this);
		pager.wrap(font, width);
		lines = new Vector();
		for (int i = 0; i < pager.lineCount; i++) {
			lines.addElement(pager.getLine(i));
		}
	}

	/**
	 * A positive wrapWidth wins over the given width. A width of zero or below falls back to the
	 * canvas width. The text wraps to width - 8, leaving the 4 pixels on each side that paint
	 * uses: a 176-pixel width wraps to 168.
	 */
	private void ensureLayout(int width) {
		if (wrapWidth > 0) {
			width = wrapWidth;
		} else if (width <= 0) {
			width = Display2.getCanvas().getWidth();
		}
		if (lines == null || width != laidOutWidth) {
			laidOutWidth = width;
			layout(getFont(), width - 8);
		}
	}

	public int measureHeight(Graphics g) {
		ensureLayout(preferredWidth);
		// Each line takes the font height plus 2, with padding above and below. For example, 3
		// lines in a 14-pixel font with padding 4 give 3 * 16 + 8 = 56.
		return preferredHeight = lines.size() * (getFont().getHeight() + 2) + 2 * verticalPadding;
	}

	protected void paintContent(Graphics g, int width, int height) {
		ensureLayout(width);
		paint(g, width, height);
	}

	protected void paint(Graphics g, int width, int height) {
		g.setColor(visible ? Theme.colorHighlight : baseBgColor >= 0 ? baseBgColor : Theme.colorPanel);
		g.fillRect(0, 0, width, height);
		g.setColor(foreground >= 0 ? foreground : Theme.colorText);
		Font f = getFont();
		g.setFont(f);
		int y = verticalPadding;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (alignment == Graphics.RIGHT) {
				g.drawString(line, width - 4, y, Graphics.RIGHT | Graphics.TOP);
			} else {
				g.drawString(line, 4, y, Graphics.LEFT | Graphics.TOP);
			}
			y += f.getHeight() + 2;
		}
	}
}
