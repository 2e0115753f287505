/*
 * Reorders a logical-order string for left-to-right display: reverseWords takes tokens from
 * nextWord, deletes each from its buffer and writes it into a char array filled from the end,
 * reversing each Hebrew token's characters while keeping runs of other words in their own order.
 */
package app.ui;

import java.util.Vector;

public final class HebrewText {

	private static StringBuffer copyChars(StringBuffer sbWord) {
		StringBuffer ret = new StringBuffer("");
		char[] chars = sbWord.toString().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			ret.append(chars[i]);
		}

		return ret;
	}

	/**
	 * Returns the prefix through the first space that ends or precedes a word, so " abc" yields "
	 * ". When there is no such space it returns the buffer itself, and it returns null when the
	 * text is empty or only spaces.
	 */
	private static StringBuffer nextWord(StringBuffer text) {
		int i;
		StringBuffer sbNewWord;

		for (i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				if (i > 0 && text.charAt(i - 1) != ' ') {
					sbNewWord = new StringBuffer(text.toString().substring(0,
							i + 1));
					return sbNewWord;
				} else if (i + 1 < text.length() && text.charAt(i + 1) != ' ') {
					sbNewWord = new StringBuffer(text.toString().substring(0,
							i + 1));
					return sbNewWord;
				} else if (i + 1 == text.length()) {
					return null;
				}
			}
		}

		if (i == text.length() && (!text.toString().equals("")))
			return text;
		else
			return null;
	}

	private static boolean containsHebrew(StringBuffer word) {

		for (int i = 0; i < word.length(); i++) {
			if (word.charAt(i) >= '\u05d0' && word.charAt(i) <= '\u05ea') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Trace for "שלום abc def": the Hebrew token fills slots 11 down to 7 as "םולש ", then the
	 * stack pops "def" and "abc " into slots 6 down to 0, giving "abc def םולש".
	 */
	private static StringBuffer reverseWords(StringBuffer aText) {
		char[] orderedText = new char[aText.length()];
		Vector wS = new Vector();

		StringBuffer sbText = aText, sbWord;
		int orderedIndex = orderedText.length - 1;

		if (aText == null) {
			return new StringBuffer(new String(orderedText));
		}

		while ((sbWord = nextWord(sbText)) != null) {

			if (containsHebrew(sbWord)) {
				// A Hebrew word first flushes the stacked other words, last pushed first, so they
				// land to its right in their original order.
				while (wS.size() > 0) {
					for (int i = ((String) wS.lastElement()).length() - 1; i >= 0; i--) {
						if (((String) wS.lastElement()).charAt(i) != ' ') {
							orderedText[orderedIndex] = ((String) wS
									.lastElement()).charAt(i);
							orderedIndex--;
						}
					}

					if (orderedIndex >= 0) {
						orderedText[orderedIndex] = ' ';
						orderedIndex--;
					}
					wS.removeElement(wS.lastElement());
				}

				sbWord = copyChars(sbWord);
				// Chars go first to last into falling slots, which reverses the word and puts its
				// trailing space on its left.
				for (int i = 0; i < sbWord.length(); i++) {
					orderedText[orderedIndex] = sbWord.charAt(i);
					orderedIndex--;
				}
			} else {
				wS.addElement(sbWord.toString());
			}
			sbText.delete(0, sbWord.length());
		}

		while (wS.size() > 0) {
			for (int i = ((String) wS.lastElement()).length() - 1; i >= 0; i--) {
				if (((String) wS.lastElement()).charAt(i) != ' ') {
					orderedText[orderedIndex] = ((String) wS.lastElement())
							.charAt(i);
					orderedIndex--;
				}
			}

			if (orderedIndex >= 0 && wS.size() > 1) {
				orderedText[orderedIndex] = ' ';
				orderedIndex--;
			}
			wS.removeElement(wS.lastElement());
		}

		// Trailing spaces of the text are dropped, so the slots they leave at the start are cut.
		return new StringBuffer(new String(orderedText, orderedIndex + 1,
				orderedText.length - orderedIndex - 1));
	}

	/**
	 * Works on a fresh buffer because reverseWords deletes tokens from the buffer it is given.
	 */
	public static String toVisualOrder(String text) {
		StringBuffer sb = new StringBuffer(text);
		return reverseWords(sb).toString();
	}

	static public void cinitclone() {
		char[] letters = { '\u05d0', '\u05d1', '\u05d2', '\u05d3', '\u05d4',
				'\u05d5', '\u05d6', '\u05d7', '\u05d8', '\u05d9', '\u05da',
				'\u05db', '\u05dc', '\u05dd', '\u05de', '\u05df', '\u05e0',
				'\u05e1', '\u05e2', '\u05e3', '\u05e4', '\u05e5', '\u05e6',
				'\u05e7', '\u05e8', '\u05e9', '\u05ea' };
	}

	static {
		Static.regClass(42);
		cinitclone();
	}
}
