package app.ui;

/**
 * Receives what the reader thread reads from a connection.
 */
public interface StreamListener {

	/**
	 * Called on the reader thread, once for each stanza.
	 */
	void onStanza(XmlElement stanza);

	/** The stream of this connection ended or failed. */
	void onDisconnected(IdleConnection connection);
}
