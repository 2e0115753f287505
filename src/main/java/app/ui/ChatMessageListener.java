/*
 * Routes an incoming message stanza. The sender is looked up in the roster, and the roster screen
 * is notified under the display lock. The stanza is then forwarded to that contact's entry in the
 * recent chats group, if there is one.
 */
package app.ui;

public final class ChatMessageListener implements PacketHandler {
	/** Roster screen */
	private final RosterScreen chat;

	ChatMessageListener(RosterScreen chat) {
		this.chat = chat;
	}

	public final void onMessage(XmlElement stanza) {
		String addr = stanza.getAttribute("from");

		Contact2 contact;
		// Senders not in the roster are ignored entirely.
		if ((contact = RosterScreen.getConnection(chat).getRoster()
				.getContact(addr)) != null) {
			try {
				Display2.lock();
				RosterScreen.notifyMessage(chat, contact);
			} catch (final Exception ignore) {
			} finally {
				Display2.unlock();
			}
			// pass the message on to an open chat with this contact
			GroupScreen chats;
			ItemRow listener;
			// Without a recent chats group, or without an entry for the contact, the listener
			// stays null and nothing is forwarded.
			if ((listener = (chats = RecentChatsGroup.forList(chat.contactList)) != null
					? chats.getEntry(contact) : null) != null) {
				((PacketHandler) listener).onMessage(stanza);
			}
		}

	}
}
