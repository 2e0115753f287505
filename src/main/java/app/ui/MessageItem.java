package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageItem extends TextItem {

	private final MessageScreen owner;
	private boolean overflowed;
	/** The item's menu before an overflow gave it the full-text menu. */
	private Form2 shortMenu;
	public MessageItem(MessageScreen screen, String message) {
		super(message);
		this.owner=screen;
		this.overflowed=false;
	}

	protected final void layout(Font font, int width) {
		// A new layout starts uncut; the menu the item had before a cut comes back.
		if (overflowed) setMenu(shortMenu);
		overflowed = false;
		lines = new Vector();
		TextPager pager = new TextPager(this);
		pager.wrap(font, width);
		int lineHeight=font.getHeight();
		// Top and bottom padding are both counted at the start, so with padding 4 the first line
		// begins at height 8.
		int maxHeight=new int[]{0,verticalPadding}[1];
		int height=2 * maxHeight;
		for (int line=0;line < pager.lineCount;line++){
			String lineText=pager.getLine(line).trim();
			if (lineText.length()>0){
				// Each non-empty line adds the font height plus a 2 pixel gap; blank lines are
				// skipped and do not count.
				height += lineHeight+2;
				if (height > owner.bodyHeight){
					// too long: mark it and attach the menu that opens the full text
					overflowed=true;
					shortMenu=getParent();
					// Once the height passes the owner's limit, the remaining lines are dropped
					// and the item gets a menu that opens the full text.
					setMenu(owner.mainForm);
					return;
				}
				lines.addElement(lineText);
			}
		}
	}

	protected final void paint(Graphics g, int width, int height) {
		super.paint(g, width, height);
		
		if (overflowed){
			g.setColor(0x555555);
			Font labelFont=this.font;
			if (labelFont==null){
				labelFont=Theme.getDefaultFont();
			}
			// An overflowed item gets a label over its bottom-left corner, drawn on a dark box, to
			// show the text was cut.
			String labelText=new StringBuffer().append(" ").
					append(MessageScreen.strings.get(106)).
					append(" ")
					.toString();
			width=labelFont.stringWidth(labelText);
			g.fillRect(1, height - labelFont.getHeight() - 2,
					width+1, labelFont.getHeight()+1);
			g.setColor(0xffffff);
			g.drawString(labelText, 1,
					height-labelFont.getHeight()-1, Graphics.TOP | Graphics.LEFT);    		
		}
	}
}
