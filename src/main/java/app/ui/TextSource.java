package app.ui;

import javax.microedition.lcdui.Font;

/**
 * A text that a TextPager breaks into lines.
 */
public interface TextSource {
	String getText();

	/**
	 * Pixel width of length characters of content from start in font; the pager compares it with
	 * the line width.
	 */
	int measureText(String content, Font font, int start, int length);
}
