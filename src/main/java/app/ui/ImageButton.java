/*
 * A focusable push button: a Label whose text is centred with three pixels of padding, painted as
 * usual and then framed with a one-pixel border.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A push button: a centred, framed text.
 */
public final class ImageButton extends Label {
	public ImageButton(String text) {
		super(text, (byte) 0);
		alignment = Graphics.HCENTER;
		paddingX = paddingY = 3;
		setFocusable(true);
	}

	protected void paintContent(Graphics g, int width, int height) {
		super.paintContent(g, width, height);
		g.setColor(Theme.colorAccentDark);
		g.drawRect(0, 0, width - 1, height - 1);
	}
}
