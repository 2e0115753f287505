/*
 * A focusable Label row with a check box drawn at its left edge and the text shifted to the right
 * of it; the FIRE game action flips checked, tells the listener through onSelected and calls
 * updateFrame.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A row with a check box before its text; fire toggles it and tells the listener.
 */
public class ContactEntry2 extends Label {
	public boolean checked;

	public ContactEntry2(String text) {
		this(text, false);
	}

	/** A row for a phone book contact: its name, with the contact as userData. */
	public ContactEntry2(ContactEntry contact) {
		this(contact.name);
		userData = contact;
	}

	public ContactEntry2(String text, boolean checked) {
		super(text, (byte) 0);
		this.checked = checked;
		setFocusable(true);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		needsRepaint = true;
	}

	public void setSelected(boolean checked) {
		setChecked(checked);
	}

	public boolean handleKey(int keyCode) {
		if (Display2.getCanvas().getGameAction(keyCode) == Canvas.FIRE) {
			setChecked(!checked);
			if (listener != null) {
				listener.onSelected(this);
			}
			updateFrame();
			return true;
		}
		return false;
	}

	public int measureHeight(Graphics g) {
		int box = getFont().getHeight();
		int saved = wrapWidth;
		if (wrapWidth > 0) {
			// Narrows the wrap width by the strip the box takes, font height plus 2, which is the
			// same width paintContent reserves (box minus 2, plus 4); the width is restored after
			// measuring.
			wrapWidth -= box + 2;
		}
		int h = super.measureHeight(g);
		wrapWidth = saved;
		return h;
	}

	protected void paintContent(Graphics g, int width, int height) {
		int box = getFont().getHeight() - 2;
		g.translate(box + 4, 0);
		super.paintContent(g, width - box - 4, height);
		g.translate(-box - 4, 0);
		g.setColor(Theme.colorPanel);
		g.fillRect(0, 0, box + 4, height);
		int y = (height - box) / 2;
		g.setColor(Theme.colorWhite);
		g.fillRect(2, y, box, box);
		g.setColor(Theme.colorAccentDark);
		g.drawRect(2, y, box - 1, box - 1);
		if (checked) {
			// The mark is inset 3 pixels inside the frame: a 14-pixel font gives a 12-pixel box
			// and a 6 by 6 fill at (5, y + 3).
			g.fillRect(5, y + 3, box - 6, box - 6);
		}
	}
}
