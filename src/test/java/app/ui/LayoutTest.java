package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class LayoutTest {
	private Graphics g;

	@Before
	public void setUp() throws Exception {
		Emu.start();
		g = Image.createImage(240, 320).getGraphics();
	}

	/** Lines of text for a width, each character 10 pixels wide. */
	private static String[] wrap(final String text, int width) {
		// Every character measures 10 pixels, so a width of 100 holds 10 characters.
		TextPager pager = new TextPager(new TextSource() {
			public String getText() {
				return text;
			}

			public int measureText(String content, Font font, int start, int length) {
				return 10 * length;
			}
		});
		pager.layout(Theme.getDefaultFont(), width);
		String[] lines = new String[pager.lineCount];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = pager.getLine(i);
		}
		return lines;
	}

	@Test
	public void textBreaksAtSpacesInsideLongWordsAndAtLineFeeds() {
		// "the quick" is 9 characters; adding " brown" would make 15, over 10, so the break falls
		// at that space.
		assertEquals("[the quick, brown fox]", java.util.Arrays.toString(wrap("the quick brown fox", 100)));
		// A word wider than the line is cut at the width: 80 pixels hold 8 characters, "abcdefgh",
		// and "ij" goes to the next line.
		assertEquals("[abcdefgh, ij]", java.util.Arrays.toString(wrap("abcdefghij", 80)));
		// Two line feeds in a row give an empty line between them.
		assertEquals("[one, , two]", java.util.Arrays.toString(wrap("one\n\ntwo", 200)));
		// Empty text still gives one line.
		assertEquals(1, wrap("", 50).length);
	}

	@Test
	public void wrappedLabelGrowsByWholeLines() {
		Label label = new Label("a text long enough to need several lines here", (byte) 0);
		int line = label.getFont().getHeight();
		// Unwrapped, the label is one line high plus 2 pixels.
		assertEquals(line + 2, label.measureHeight(g));
		label.setWrap(true, 60);
		int lines = label.getLines(-1).size();
		// Wrapped to 60 pixels, the height grows by whole line heights and keeps the same 2
		// pixels.
		assertEquals(lines * line + 2, label.measureHeight(g));
		assertEquals(true, lines > 2);
	}

	/** Chat text with two smileys, the earlier one listed later in the code table. */
	@Test
	public void smileysAreDrawnAndMeasuredInTheOrderOfTheText() {
		final StringBuffer drawn = new StringBuffer();
		Graphics rec = new Graphics() {
			public Font getFont() {
				return Theme.getDefaultFont();
			}

			public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
				drawString(s.substring(offset, offset + length), x, y, anchor);
			}

			public void drawString(String s, int x, int y, int anchor) {
				drawn.append('[').append(s).append(']');
			}

			public void drawImage(Image image, int x, int y, int anchor) {
				drawn.append("img");
			}
		};
		String text = "hi :) you :-S";
		SmileyText smileys = new SmileyText(text);
		smileys.drawSmileyText(rec, text, 0, 0);
		// Drawing follows the text, not the code table: ":)" then ":-S", and the empty rest after
		// the last smiley is still drawn as "[]".
		assertEquals("[hi ]img[ you ]img[]", drawn.toString());
		Font f = Theme.getDefaultFont();
		// Each smiley counts its image width plus 1; the sum takes ":-S" to be as wide as ":)".
		int image = ((Image) SmileyText.smileyImages.get(":)")).getWidth() + 1;
		assertEquals(f.stringWidth("hi ") + image + f.stringWidth(" you ") + image, smileys.measureText(text, f, 0, text.length()));
	}

	@Test
	public void rowGivesNaturalWidthFirstAndShares() {
		RowLayout row = new RowLayout(3);
		Label icon = new Label("ab", (byte) 0);
		Label left = new Label("x", (byte) 0);
		Label right = new Label("y", (byte) 0);
		row.addChild(icon, 0, 0, 1);
		row.addChild(left, 1, 50, 1);
		row.addChild(right, 2, 50, 1);
		row.paintWithClip(g, 200, 20);
		// Column 0 has width 0, so it gets its natural width, text plus 2; the other two share
		// what is left by their equal weights, and right takes the remainder so odd pixels are not
		// lost.
		int natural = icon.getFont().stringWidth("ab") + 2;
		assertEquals(natural, icon.preferredWidth);
		assertEquals((200 - natural) / 2, left.preferredWidth);
		assertEquals(200 - natural - left.preferredWidth, right.preferredWidth);
	}

	@Test
	public void rowWithAnEmptySlotMeasuresItsChildren() {
		RowLayout row = new RowLayout(3);
		Label text = new Label("x", (byte) 0);
		row.addChild(text, 1, 100, 1);
		// Slots 0 and 2 hold nothing; the row is as high as its only child.
		assertEquals(text.measureHeight(g), row.measureHeight(g));
	}

	@Test
	public void focusedListRowThickensItsBottomLineInsideTheRow() {
		BaseListItem row = new BaseListItem();
		row.headerLabel.image = Image.createImage(8, 8);
		row.refreshFocus(true);
		Image img = Image.createImage(100, 40);
		Graphics ig = img.getGraphics();
		int h = row.measureHeight(ig);
		row.paintWithClip(ig, 100, h);
		int[] px = new int[h];
		// One pixel column at x 90, clear of the header image on the left, read from top to
		// bottom.
		img.getRGB(px, 0, 1, 90, 0, 1, h);
		// The top of the row is not dark, while the last two rows are: the focus line is 2 pixels
		// thick and lies inside the measured height.
		assertEquals(false, Theme.colorDark == (px[0] & 0xFFFFFF));
		assertEquals(Theme.colorDark, px[h - 2] & 0xFFFFFF);
		assertEquals(Theme.colorDark, px[h - 1] & 0xFFFFFF);
	}

	@Test
	public void popupScrollsToKeepTheSelectionInView() {
		Form2 popup = new Form2("");
		for (int i = 0; i < 20; i++) {
			Label l = new Label("entry " + i, (byte) 0);
			l.setFocusable(true);
			popup.add(l);
		}
		popup.setSelectedIndex(19);
		// 80 pixels show only a few of the 20 entries; selecting 19 scrolls to the end, and
		// selecting 2 afterwards scrolls back so 2 is first.
		popup.paintWithClip(g, 100, 80);
		assertEquals(19, popup.lastVisible);
		popup.setSelectedIndex(2);
		popup.paintWithClip(g, 100, 80);
		assertEquals(2, popup.firstVisible);
	}

	@Test
	public void listViewShowsRowsOfOpenPanelsOnly() {
		ListView list = new ListView();
		Label friends = new Label("Friends", (byte) 0);
		Label work = new Label("Work", (byte) 0);
		Vector rows = new Vector();
		Label ann = new Label("Ann", (byte) 0);
		ann.setFocusable(true);
		rows.addElement(ann);
		list.addPanelWithItems(friends, rows);
		list.addItem(work);
		list.insertItem(work, new Label("Bob", (byte) 0), 0);
		// Both panels start closed: only their two headers are listed.
		assertEquals(2, list.getItems().size());
		list.selectPanel(0);
		int fire = Display2.getInstance().getKeyCode(Canvas.FIRE);
		// FIRE on a closed panel opens it and is consumed; Ann's row makes three items.
		assertEquals(true, list.handleKey(fire));
		assertEquals(3, list.getItems().size());
		assertSame(friends, list.getSelected());
		list.select(ann);
		assertSame(friends, list.getCurrent());
		// FIRE on a contact row is not handled by the list.
		assertEquals(false, list.handleKey(fire));
		list.toggle(work);
		list.addItem(work);
		assertEquals(0, list.getItemCount(work));
		assertEquals(3, list.getItems().size());
		list.removePanel(work);
		assertNull(list.itemsOf(work));
		assertEquals(2, list.getItems().size());
	}

	@Test
	public void shadingClampsEachColourPart() {
		// Each colour part is clamped on its own: 0xF0 + 10 gives 0xFA, 0x00 + 10 gives 0x0A, 0xF8
		// + 10 stops at 0xFF.
		assertEquals(0xFA0A0A, ColorUtil.adjust(0xF00000, 10));
		assertEquals(0xFFFFFF, ColorUtil.adjust(0xF8F8F8, 10));
		// Shading down by 20 stops each part at 0.
		assertEquals(0x000000, ColorUtil.shade(0x0A0505, -20));
	}
}
