package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * List item representing a contact that belongs to a transport.
 */
public final class TransportItemRow extends ItemRow {
	private String groupKey;
	public static Label headerIcon;
	public static Label footerIcon;
	public static Hashtable imageCache;

	/**
	 * Creates a row for the specified contact.
	 *
	 * @param contact the contact
	 * @param key the name of the transport image
	 */
	public TransportItemRow(Contact2 contact, String key) {
		// The parent constructor already calls updateState before groupKey is set, so the state is
		// refreshed again here.
		super(contact);
		this.groupKey = key;
		this.updateState();
	}

	/**
	 * Creates the item image from the transport key when presences are
	 * known, caching loaded images.
	 *
	 * @return an Image or null
	 */
	protected final Image createIcon() {
		// Only contacts with presences get the transport image; others fall back to the presence
		// image for show value 5.
		if (this.item.getPresences() != null) {
			String key;
			if ((key = this.groupKey) == null) {
				return null;
			}

			Image image;
			if ((image = (Image) imageCache.get(key)) != null) {
				return image;
			}

			// A key with no matching image uses the generic transport image; that fallback is
			// cached under the key too.
			if ((image = Display2.loadImage(new StringBuffer()
					.append("/").append(key).append(".png").toString())) == null) {
				image = Display2.loadImage("/transport.png");
			}

			imageCache.put(key, image);
			return image;
		} else {
			return controller.getPresenceImage(this.item, (String) null,
					5);
		}
	}

	/**
	 * Lays out the contact details to be displayed on the content dialog.
	 */
	public final void layoutDetails() {
		Contact2 item = this.item;
		MenuScreen view = RosterScreen.getInstance();
		if (item != null) {
			contentForm = ColorUtil.createForm(item.getDisplayName(), 10,
					Theme.getDefaultFont(), Display2.getCanvas().getWidth()
							- 20, (Label) null);
			contentForm.pack();
			listView = null;
			String address;
			// The popup carries the bare jid, and offers the two fixed transport labels only.
			contentForm.userData = address = item.jid;
			contentForm.add(headerIcon);
			contentForm.add(footerIcon);
			view.pushPopup(contentForm);
		}
	}

	static {
		Static.regClass(38);
		cinitclone();
	}

	public static void cinitclone() {
		headerIcon = new Label(resources.getString(757),
				(byte) 0);
		footerIcon = new Label(resources.getString(758),
				(byte) 0);
		imageCache = new Hashtable();
	}
}
