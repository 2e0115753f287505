package app.ui;

/**
 * A notice about a contact's subscription that may need an answer.
 */
public interface FormStanza {

	String getJid();

	boolean isSubscribed();

	/**
	 * True when the notice still waits for an answer through reply().
	 */
	boolean needsReply();

	void reply();
}
