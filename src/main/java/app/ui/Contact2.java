package app.ui;

import java.util.Calendar;
import java.util.Vector;

/**
 * A roster entry: bare JID, nickname, subscription, groups, the presences of its resources and
 * its conversations, each an Object[] {jid, Vector of String[] {from, body, time, type}} of the
 * messages not yet shown.
 */
public class Contact2 {
	public static String contactJid;
	public static String contactNick;

	public String jid;
	public String nickname;
	public String subscription;
	public String[] groups;
	public Presence[] presences;
	/**
	 * 5 is offline in modeOf's numbering.
	 */
	public int presenceState = 5;
	public boolean hasUnread;
	public Vector conversations = new Vector();
	private XmlElement lastMessage;

	static {
		Static.regClass(14);
		cinitclone();
	}

	public Contact2(String jid, String nickname, String subscription, String[] groups) {
		this.jid = bareJid(jid);
		this.nickname = nickname != null ? nickname : "";
		this.subscription = subscription;
		this.groups = groups != null ? groups : new String[0];
	}

	public static String bareJid(String jid) {
		int slash;
		// "a@b/r" gives "a@b". A JID without a slash, or null, comes back unchanged.
		return jid == null || (slash = jid.indexOf('/')) < 0 ? jid : jid.substring(0, slash);
	}

	public static String getResource(String jid) {
		int slash;
		// Everything after the first slash: "a@b/r/x" gives "r/x". Null when there is no slash.
		return jid == null || (slash = jid.indexOf('/')) < 0 ? null : jid.substring(slash + 1);
	}

	public static String getDomain(String jid) {
		String bare = bareJid(jid);
		// Without '@', indexOf gives -1 and the whole bare JID is returned. A null JID throws.
		return bare.substring(bare.indexOf('@') + 1);
	}

	public final String getDisplayName() {
		return nickname != null && nickname.length() > 0 ? nickname : jid;
	}

	public final String[] getGroups() {
		return groups;
	}

	public final Presence[] getPresences() {
		return presences;
	}

	/**
	 * The presence from this full JID; for null or a bare JID the one with the highest priority.
	 */
	public final Presence getPresence(String from) {
		Presence best = null;
		for (int i = 0; presences != null && i < presences.length; i++) {
			if (from != null && from.equals(presences[i].getAttribute("from"))) {
				return presences[i];
			}
			// On equal priority the earlier presence stays the best.
			if (best == null || presences[i].getPriority() > best.getPriority()) {
				best = presences[i];
			}
		}
		// A full JID that matches no presence gives null, not the best one.
		return from == null || from.indexOf('/') < 0 ? best : null;
	}

	/**
	 * 0 chat, 1 available, 2 dnd, 3 away, 4 xa, 5 offline.
	 */
	public static int modeOf(Presence presence) {
		if (presence == null || "unavailable".equals(presence.getAttribute("type"))) {
			return 5;
		}
		String show = presence.getShow();
		// The index is the mode number. null holds slot 1, and a missing or unknown show also
		// gives 1.
		String[] shows = { "chat", null, "dnd", "away", "xa" };
		for (int i = 0; show != null && i < shows.length; i++) {
			if (show.equals(shows[i])) {
				return i;
			}
		}
		return 1;
	}

	public final int getResourceStatus(String from) {
		return modeOf(getPresence(from));
	}

	public final int getShow() {
		return modeOf(getPresence(null));
	}

	public final boolean isOnline() {
		return presences != null && presences.length > 0;
	}

	/**
	 * Presence-only senders ("unknown") and removed contacts are not listed.
	 */
	public final boolean isVisible() {
		return subscription != null && !"unknown".equals(subscription) && !"remove".equals(subscription);
	}

	public final boolean isActive() {
		return isOnline() || hasUnread;
	}

	public final void setOffline() {
		presences = null;
		presenceState = 5;
	}

	/**
	 * Replaces the presence from the same full JID, or adds it; unavailable removes it.
	 */
	public final void updatePresence(Presence presence) {
		if ("unavailable".equals(presence.getAttribute("type"))) {
			removePresence(presence);
			return;
		}
		// Removing first keeps one entry per full JID. The new presence goes to the end.
		removePresence(presence);
		Presence[] list = new Presence[presences == null ? 1 : presences.length + 1];
		for (int i = 0; i < list.length - 1; i++) {
			list[i] = presences[i];
		}
		list[list.length - 1] = presence;
		presences = list;
		// Set to 1 whatever the show value is.
		presenceState = 1;
	}

	public final void removePresence(Presence presence) {
		String from = presence.getAttribute("from");
		Vector kept = new Vector();
		for (int i = 0; presences != null && i < presences.length; i++) {
			// Every stored presence must carry a from attribute, or this throws.
			if (!presences[i].getAttribute("from").equals(from)) {
				kept.addElement(presences[i]);
			}
		}
		presences = null;
		if (kept.size() > 0) {
			presences = new Presence[kept.size()];
			kept.copyInto(presences);
		} else {
			presenceState = 5;
		}
	}

	public final void addMessage(String jid, Message message) {
		addMessage(jid, message, message.getAttribute("type"));
	}

	/**
	 * Queues the message under the conversation with this JID; a message from someone else than
	 * the own account marks the contact unread.
	 */
	public final void addMessage(String jid, Message message, String type) {
		String from = message.getAttribute("from");
		XmppClient client = XmppClient.getInstance();
		if (from == null) {
			from = client.jid;
		}
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE);
		// Minutes are padded and hours are not: 9:05 gives "9:05".
		String time = now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
		String body = message.getBody();
		getUnreadMessages(jid, true).addElement(new String[] { from, body != null ? body : "", time, type });
		lastMessage = message;
		// A message with no from was filled in with the own JID above, so it never marks the
		// contact unread.
		if (!bareJid(from).equals(bareJid(client.jid))) {
			hasUnread = true;
		}
	}

	private Vector getUnreadMessages(String jid, boolean create) {
		for (int i = 0; i < conversations.size(); i++) {
			Object[] chat = (Object[]) conversations.elementAt(i);
			// JIDs are compared exactly, so a full JID and a bare JID are separate conversations.
			if (chat[0].equals(jid)) {
				return (Vector) chat[1];
			}
		}
		if (!create) {
			return null;
		}
		Vector messages = new Vector();
		conversations.addElement(new Object[] { jid, messages });
		return messages;
	}

	public final Vector getUnreadMessages(String jid) {
		return getUnreadMessages(jid, false);
	}

	public final int getUnreadCount(String jid) {
		Vector messages = getUnreadMessages(jid, false);
		return messages == null ? 0 : messages.size();
	}

	public final void clearUnread(String jid) {
		Vector messages = getUnreadMessages(jid, false);
		if (messages != null) {
			messages.removeAllElements();
		}
		// Recomputed over all conversations, so unread messages in another conversation keep the
		// flag set.
		hasUnread = hasMessages();
	}

	public final boolean hasMessages() {
		for (int i = 0; i < conversations.size(); i++) {
			if (((Vector) ((Object[]) conversations.elementAt(i))[1]).size() > 0) {
				return true;
			}
		}
		return false;
	}

	public final Vector getChats() {
		return conversations;
	}

	/**
	 * The last message added; the JID is not used.
	 */
	public final XmlElement getLastMessage(String jid) {
		return lastMessage;
	}

	/**
	 * Whether the resource behind this presence can be offered the reply command.
	 */
	public boolean supportsCommands(Presence presence) {
		return presence != null;
	}

	public final int compareTo(Contact2 other) {
		// Orders case-insensitively by display name, falling back to the JID when there is no
		// nickname.
		return getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase());
	}

	public static void cinitclone() {
		contactJid = "jid";
		contactNick = "nick";
	}
}
