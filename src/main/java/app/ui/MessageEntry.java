/*
 * Holds one chat message: its text, sender kind, an optional label and the message type.
 */
package app.ui;

public final class MessageEntry {

	public byte kind;
	public String text;
	public String type;
	public String label="";

	public MessageEntry(String message, byte type) {
		this.kind=type;
		this.text=message;
	}


}
