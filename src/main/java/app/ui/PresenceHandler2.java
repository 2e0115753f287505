package app.ui;

/**
 * On a result or an error, removes the contact named in the response from
 * the roster and the screen.
 */
public final class PresenceHandler2 extends IqCallback {
	/** Roster screen */
	private final RosterScreen chat;
	private int state;

	public PresenceHandler2(RosterScreen chat) {
		
		this.chat = chat;
		state = 0;
	}

	public final void handleResult(XmlElement stanza) {
		dropContact(stanza);
	}

	public final void handleError(XmlElement stanza) {
		dropContact(stanza);
	}

	/**
	 * Removes the contact from the roster, the screen and the proxy cache under the display lock.
	 * Any exception, including one from a sender who is not in the roster, is swallowed.
	 */
	private void dropContact(XmlElement stanza) {
		try {
			Display2.lock();
			String from = stanza.getAttribute("from");
			Contact2 contact = RosterScreen.getConnection(chat).getRoster()
					.getContact(from);
			RosterScreen.getConnection(chat).getRoster()
					.remove(contact);
			chat.removeContactFromViews(contact);
			RecentChatsGroup
					.forList(chat.contactList).removeEntry(
							contact);
		} catch (Exception ignore) {
		} finally {
			Display2.unlock();
		}
	}
}
