package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a TextSource's text into lines no wider than a width: at spaces where it can, inside
 * a word that is wider than the line, and always after a line feed.
 */
public final class TextPager {
	private final TextSource source;
	private Vector lines = new Vector();
	public int lineCount;
	public boolean laidOut;

	public TextPager(TextSource source) {
		this.source = source;
	}

	public void clear() {
		lines.removeAllElements();
		lineCount = 0;
		laidOut = false;
	}

	public String getLine(int index) {
		return index >= 0 && index < lines.size() ? (String) lines.elementAt(index) : "";
	}

	public void wrap(Font font, int width) {
		layout(font, width);
	}

	public void layout(Font font, int width) {
		clear();
		String text = source.getText();
		if (text == null) {
			text = "";
		}
		int start = 0;
		int len = text.length();
		// "<=" lets a text ending in a line feed get a final empty line, and an empty text one
		// empty line.
		while (start <= len) {
			int end = start;
			int lastSpace = -1;
			while (end < len && text.charAt(end) != '\n'
					&& source.measureText(text, font, start, end + 1 - start) <= width) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < len && text.charAt(end) != '\n') {
				// Breaks at the last space only if the line before it is not empty; otherwise cuts
				// inside the word. If even one character is too wide it is taken alone, so each
				// pass moves on.
				if (lastSpace > start) {
					end = lastSpace;
				} else if (end == start) {
					end++;
				}
			}
			lines.addElement(text.substring(start, end));
			// A break at a space or line feed drops that character.
			if (end < len && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) {
				end++;
			} else if (end >= len) {
				// Text used up: no further line.
				break;
			}
			start = end;
		}
		lineCount = lines.size();
		laidOut = true;
	}
}
