package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers MIDP's Graphics lacks.
 */
public final class GraphicsUtil {
	public static void drawPoint(Graphics g, int x, int y) {
		// A line whose two ends match draws one pixel.
		g.drawLine(x, y, x, y);
	}
}
