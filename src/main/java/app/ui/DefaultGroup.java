package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The roster: contacts by bare JID, the gateways found by discovery and the conferences from the
 * bookmarks. Also answers the server's roster pushes.
 */
public final class DefaultGroup implements PacketHandler {
	public static String alias;
	public static String label;

	public Hashtable contacts = new Hashtable();
	/** conferences by bare JID */
	public Hashtable conferences = new Hashtable();
	/** gateway JID to String[] {type, name} */
	public Hashtable gateways = new Hashtable();
	/** gateway JID to Object[] {name, type, parent JID}, for the transport rows */
	public Hashtable transports = new Hashtable();
	public boolean storageLoaded;
	private final XmppClient client;

	static {
		Static.regClass(20);
		cinitclone();
	}

	DefaultGroup(XmppClient client) {
		this.client = client;
	}

	public static XmppClient getClient(DefaultGroup roster) {
		return roster.client;
	}

	public static ConfigStore getStorage(DefaultGroup roster) {
		return Settings.getStore();
	}

	public final Contact2 getContact(String jid) {
		return jid == null ? null : (Contact2) contacts.get(Contact2.bareJid(jid));
	}

	/**
	 * Puts the contact on the server roster; once set, asks for its presence (and grants ours when
	 * approve is true).
	 */
	public final void add(Contact2 contact, boolean approve) {
		// Stored locally before the server answers.
		contacts.put(contact.jid, contact);
		Stanza set = new Stanza(null, "set");
		XmlElement item = set.addChild(XmppClient.rosterNs, "query").addChild(null, "item");
		item.setAttribute("jid", contact.jid);
		// nickname must not be null. Contact2's constructor turns null into "".
		if (contact.nickname.length() > 0) {
			item.setAttribute("name", contact.nickname);
		}
		for (int i = 0; i < contact.groups.length; i++) {
			item.addTextChild(null, "group", contact.groups[i]);
		}
		RosterSyncHandler handler = new RosterSyncHandler(this, 2);
		handler.contact = contact;
		handler.approved = approve;
		client.sendRequest(set, handler);
	}

	public final void remove(Contact2 contact) {
		// Dropped locally at once. No handler waits for the server's reply.
		contacts.remove(contact.jid);
		Stanza set = new Stanza(null, "set");
		XmlElement item = set.addChild(XmppClient.rosterNs, "query").addChild(null, "item");
		item.setAttribute("jid", contact.jid);
		item.setAttribute(XmppClient.subscriptionTag, XmppClient.removeTag);
		client.send(set);
	}

	/**
	 * Adds the conference, listed under the bookmark's name, and joins it when autojoin is set.
	 */
	public final Contact2 addConference(String name, String bareJid, String nick, String password, boolean autojoin) {
		RosterContact room = new RosterContact(bareJid, name, bareJid);
		// Without a nick, the own resource is used, which is null when the own JID has no
		// resource.
		room.nickname = nick != null ? nick : Contact2.getResource(client.jid);
		// A room is kept in both contacts and conferences.
		contacts.put(room.jid, room);
		conferences.put(room.jid, room);
		if (autojoin) {
			Presence join = new Presence();
			// Joining is a presence sent to room/nick.
			join.setAttribute("to", room.jid + "/" + room.nickname);
			XmlElement x = join.addChild(XmppClient.mucNs, "x");
			if (password != null) {
				x.addTextChild(null, "password", password);
			}
			client.send(join);
		}
		return room;
	}

	public static void updateGateways(DefaultGroup roster) {
		for (Enumeration e = roster.gateways.keys(); e.hasMoreElements();) {
			String jid = (String) e.nextElement();
			String[] gateway = (String[]) roster.gateways.get(jid);
			// The order changes from gateway {type, name} to transport {name, type, parent}, and
			// the parent is left null.
			roster.transports.put(jid, new Object[] { gateway[1], gateway[0], null });
		}
	}

	/**
	 * Applies the roster items of an iq: new and changed contacts keep their presences and
	 * messages; subscription "remove" drops the contact. The UI hears of each.
	 */
	public static void applyRoster(DefaultGroup roster, XmlElement iq) {
		XmlElement query = iq.getChild(XmppClient.rosterNs, "query");
		// An iq without a roster query applies nothing.
		XmlElement[] items = query != null ? query.getChildren(null, "item") : new XmlElement[0];
		ConnectionListener ui = roster.client.getUiListener();
		for (int i = 0; i < items.length; i++) {
			String jid = items[i].getAttribute("jid");
			String subscription = items[i].getAttribute(XmppClient.subscriptionTag);
			Contact2 contact = roster.getContact(jid);
			if (XmppClient.removeTag.equals(subscription)) {
				// Removing an unknown contact is ignored.
				if (contact != null) {
					roster.contacts.remove(contact.jid);
					if (ui != null) {
						ui.onContactRemoved(contact);
					}
				}
				continue;
			}
			XmlElement[] groupElements = items[i].getChildren(null, "group");
			String[] groups = new String[groupElements.length];
			for (int n = 0; n < groups.length; n++) {
				groups[n] = groupElements[n].getText();
			}
			// An existing contact object is updated in place, so its presences and messages
			// survive.
			if (contact == null) {
				contact = new Contact2(jid, null, null, null);
				roster.contacts.put(contact.jid, contact);
			}
			String name = items[i].getAttribute("name");
			contact.nickname = name != null ? name : "";
			// A missing subscription is stored as "none".
			contact.subscription = subscription != null ? subscription : "none";
			contact.groups = groups;
			if (ui != null) {
				ui.onContactUpdate(contact, 2);
			}
		}
	}

	/**
	 * A roster push: applied, then acknowledged.
	 */
	public final void onMessage(XmlElement iq) {
		applyRoster(this, iq);
		// The acknowledgement is sent only after the push has been applied.
		client.send(StanzaFactory.createReply(iq));
	}

	public static void cinitclone() {
		alias = "";
		label = "";
	}
}
