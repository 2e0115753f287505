/*
 * A roster row bound to one contact: the icon cell shows presence or a message marker, and the
 * text cell shows the display name. updateState compares the new name and icon with the labels,
 * sets only what differs and flags a repaint. refresh, the row's action, selects the row and opens
 * a chat. layoutDetails builds the details popup in the static fields inherited from BaseListItem.
 * createIcon is the hook that TransportItemRow overrides.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List item representing a contact.
 */
public class ItemRow extends BaseListItem {
	/**
	 * The contact this row shows; createEntry in GroupScreen supplies it.
	 */
	public Contact2 item;
	public static Image icon;
	public static Label titleLabel;
	public static int rowIndex;
	public static int separatorColor;
	public static Label removeCommand;

	private ItemRow(Contact2 contact, byte unused) {
		super((byte) 0);
		this.item = contact;
		this.updateState();
	}

	/**
	 * Creates a row for the specified contact.
	 *
	 * @param contact the contact
	 */
	public ItemRow(Contact2 contact) {
		this(contact, (byte) 0);
	}

	protected final void paintContent(Graphics g, int w, int h) {
		super.paintContent(g, w, h);
	}

	/**
	 * Refreshes the item state.
	 *
	 * @return true if the state has changed
	 */
	public final boolean updateState() {
		// The icon falls back to the presence image with show value 5 when createIcon gives null,
		// and pending messages replace it with the message icon. Icons are compared by reference.
		boolean changed = false;
		String newFooter = this.item.getDisplayName();
		Image newIcon;
		if ((newIcon = this.createIcon()) == null) {
			newIcon = controller.getPresenceImage(null, null,
					5);
		}

		if (!this.footerLabel.text.equals(newFooter)) {
			changed = true;
			this.footerLabel.setText(newFooter);
		}

		if (!(this.item instanceof RosterContact)) {
			Presence[] list;
			if ((list = this.item.getPresences()) != null
					&& list.length > 0) {
				list[0].getStatus();
			}
		} else {
			String status = ((RosterContact) this.item).status;
		}
		if (this.item.hasMessages()) {
			newIcon = icon;
		}

		if (this.headerLabel.image != newIcon) {
			changed = true;
			this.headerLabel.setImage(newIcon);
			// The icon column is sized to the image width.
			this.headerLabel.width = newIcon.getWidth();
		}

		this.setNeedsRepaint(changed);
		return changed;
	}

	/**
	 * Creates an icon which represents the item.
	 * @return an Image instance or null
	 */
	protected Image createIcon() {
		return controller.getPresenceImage(this.item, null,
				this.item.getShow());
	}

	/**
	 * Performs the item's action: opens a chat with pending messages or with
	 * the contact's current address.
	 */
	public final void refresh() {
		// Selects this row first if it is not already the selected contact.
		RosterScreen view = RosterScreen.getInstance();
		Contact2 item = this.item;
		if (view.getSelectedContact() != item) {
			view.contactList.select(this);
		}

		new StringBuffer().append("executeAction ").append(item.nickname)
				.toString();

		// This check is too late to guard against null, because item.nickname is read just above.
		if (item != null) {
			if (item.hasMessages()) {
				// The first chat entry whose second element is a non-empty vector is opened, using
				// its first element as the address.
				Enumeration list = item.getChats().elements();

				while (list.hasMoreElements()) {
					Object[] info = (Object[]) list.nextElement();
					String contact = (String) info[0];
					if (((Vector) info[1]).size() > 0) {
						view.openChatWith(contact);
						return;
					}
				}
			}

			// A roster contact with no presences while connected reinitializes the roster screen
			// instead of opening a chat.
			if (item instanceof RosterContact
					&& (item.getPresences() == null || item.getPresences().length == 0)
					&& RosterScreen.isConnected()) {
				RosterScreen.init();
				return;
			}

			XmlElement presence;
			// Opens a chat with the from address of the contact's current presence, or with its
			// jid when there is none.
			view.openChatWith((presence = item.getPresence(null)) != null
					? presence.getAttribute("from") : item.jid);
		}
	}

	/**
	 * Lays out the details to be displayed on the content dialog.
	 */
	public void layoutDetails() {
		// With more than one presence and a contact that is not a RosterContact, builds one panel
		// per presence. Otherwise it shows the shared titleLabel, with soft-key texts and userData
		// set to the first presence's from or the jid. In both cases removeCommand is added last.
		Contact2 item = this.item;
		MenuScreen view = RosterScreen.getInstance();
		if (item != null) {
			RosterScreen.isConnected();
			boolean isContact = item instanceof RosterContact;
			contentForm = ColorUtil.createForm(item.getDisplayName(), 10,
					Theme.getDefaultFont(), Display2.getCanvas().getWidth()
							- 20, null);
			contentForm.pack();
			listView = null;
			Presence[] plist;
			if ((plist = item.getPresences()) != null && plist.length > 1
					&& !isContact) {
				listView = new ListView();
				listView.setScrollable(true);
				listView.setMode(0);
				listView.pack();
				listView.setSorted(true);
				listView.setBgColor(Theme.colorDisabled);
				int c = 0;
				
				for (int stop = plist.length; c < stop; ++c) {
					itemList = new Vector();
					Presence p = plist[c];
					String from;
					// If no resource part can be extracted, the full from address is shown.
					if ((from = Contact2.getResource(p.getAttribute("from"))) == null) {
						from = p.getAttribute("from");
					}

					Image img = controller.getPresenceImage(item,
							p.getAttribute("from"), item.getShow());
					selectedLabel = new Label(img, from);
					selectedLabel
							.setWrapping(true, Display2.getCanvas().getWidth() - 30);
					selectedLabel.userData = p.getAttribute("from");
					// Every panel's item vector holds the same shared titleLabel.
					itemList.addElement(titleLabel);
					listView.addPanelWithItems(
							selectedLabel, itemList);
				}

				contentForm.add(listView);
				listView.selectPanel(0);
			} else {
				titleLabel.setText(resources.getString(701));
				String f;
				if (plist != null && plist.length > 0) {
					f = plist[0].getAttribute("from");
				} else {
					f = item.jid;
				}

				contentForm.userData = f;
				contentForm.add(titleLabel);
				contentForm.focus(titleLabel);
				contentForm.leftLabel = resources.getString(38);
				contentForm.rightLabel = resources.getString(18);
			}

			// The last action removes the contact, which the label carries as its userData.
			removeCommand.userData = item;
			contentForm.add(removeCommand);
			view.pushPopup(contentForm);
		}
	}

	static {
		Static.regClass(36);
		cinitclone();
	}

	public static void cinitclone() {
		icon = Display2.loadImage("/message.png");
		titleLabel = new Label(resources.getString(701),
				(byte) 0);
		removeCommand = new Label(resources.getString(702), (byte) 0);
		ColorUtil.shade(Theme.colorPanel, -20);
	}
}
