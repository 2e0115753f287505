package app.ui;

import javax.microedition.lcdui.Image;

/**
 * List item showing the transport icon and label.
 */
public final class TransportHeader extends BaseListItem {
	TransportHeader() {
		// Assumes the transport image loads; a null image throws on getWidth.
		Image img = Display2.loadImage("/transport.png");
		this.headerLabel.setImage(img);
		this.footerLabel.setText(resources.getString(40));
		this.headerLabel.width = img.getWidth();
	}

	public final void refresh() {
	}
}
