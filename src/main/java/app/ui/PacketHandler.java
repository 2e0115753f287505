package app.ui;

/**
 * Receives the stanzas that match the pattern it was registered with.
 */
public interface PacketHandler {

	/**
	 * Runs on the thread calling StanzaDispatcher.dispatch; exceptions are caught there.
	 */
	void onMessage(XmlElement stanza);
}
