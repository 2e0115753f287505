/*
 * Represents a roster entry that always reports itself persistent, joins the default group and
 * gets one empty conversation under its own jid when created. Incoming messages mark it unread and
 * are stored with their type, which defaults to normal. Available presences are added or updated,
 * setting state 1. An unavailable presence from the contact's own bare jid clears all presences
 * and sets state 5, while one from another address removes only that presence.
 */
package app.ui;

import java.util.Vector;

public final class RosterContact extends Contact2 {
	public static String defaultGroup;
	public String status;
	public String bareJid;
	public String nickname;
	public String subject;

	static {
		Static.regClass(19);
		cinitclone();
	}

	public RosterContact(final String jid, String nickname, String bareJid) {
		// The subscription is fixed to both, and the group list holds only defaultGroup, which the
		// static initializer sets.
		super(jid, nickname, "both", new String[]{defaultGroup});
		this.status="";
		this.bareJid=bareJid;
      this.conversations.addElement(new Object[] { this.jid, new Vector() });
   }

	public final void handlePresence(String jid, Message message) {
		// The message is filed under this contact's own jid, not the jid argument.
		final String jidWithoutPrefix = this.jid;
		String type = message.getAttribute("type");
		if (type == null) {
			type = "normal";
		}
		this.hasUnread = true;
		addMessage(jidWithoutPrefix, message, type);
	}
	
	public final boolean isPersistent() {
		return true;
	}

	
	public final void handlePresenceUpdate(final Presence packet) {
		final String status = packet.getAttribute("type");

		if ("unavailable".equals(status)) {
			final String from = packet.getAttribute("from");
			// A compareTo result of 0 means the sender's bare jid equals this contact's bare jid.
			if(Contact2.bareJid(from).compareTo(bareJid)==0){
				presenceState = 5;
				presences = null;
			}else{
				removePresence(packet);
			}
		} else {
			if (this.presences == null) {
				this.presences = new Presence[] { packet };
			} else
				updatePresence(packet);
			this.presenceState = 1;
		}
	}
	public final boolean supportsCommands(final Presence presence) {
		return false;
	}

	public static void cinitclone() {
		// the conferences' group, "Group chat"
		defaultGroup = StringTable.getInstance().getString(254);
	}

}
