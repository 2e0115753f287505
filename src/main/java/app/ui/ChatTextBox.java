/*
 * Edits and sends one chat message to a contact. The box opens with the screen's saved draft. The
 * OK command sends the text through the client, and cancel hands the draft back to the screen. A
 * timer task started in the constructor adds the text length to the title every second.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.TextBox;

/**
 * TextBox for editing text chat messages.
 * 
 * 
 */
public final class ChatTextBox extends TextBox implements CommandListener {

	/** Recipient jid. */
	private String peerJid = null;
	/** Screen title */
	private String title = "";
	/** Contact the message is written to */
	private Contact2 contact;
	/** Send command */
	private Command sendCommand;
	/** Cancel command */
	private Command cancelCommand;
	/** Timer task that shows the text length in the title */
	private TitleUpdateTask titleUpdater = null;
	/** Chat Screen object */
	private MessageScreen screen;

	public static StringTable strings;

	/**
	 * Constructs a new textbox.
	 * 
	 * @param contact
	 *            Our contact Object
	 * @param peerJid
	 *            where you send this.
	 */
	public ChatTextBox(MessageScreen screen, Contact2 contact, String peerJid) {

		// Starts from the draft held in screen.filter, with room for up to 2000 characters.
		super("", screen.filter, 2000, TextField.ANY);
		titleUpdater = new TitleUpdateTask(this);

		this.screen = screen;
		this.contact = contact;
		title = this.contact.getDisplayName();
		setTitle(title);

		String send;
		String cancel;
		Settings.load();
		// For right-to-left languages the command labels are reordered for display.
		if (Settings.isRightToLeft()) {
			send = HebrewText.toVisualOrder(strings
					.get(11));
			cancel = HebrewText.toVisualOrder(strings
					.get(1));
		} else {
			send = strings.get(11);
			cancel = strings.get(1);
		}
		sendCommand = new Command(send, Command.OK, 1);
		cancelCommand = new Command(cancel, Command.CANCEL, 1);

		addCommand(sendCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		this.peerJid = peerJid;
		XmlElement previous;
		// With no explicit recipient, the reply goes to the sender of the contact's last message;
		// with no history the recipient stays null.
		if (peerJid == null
				&& (previous = contact.getLastMessage(null)) != null) {
			this.peerJid = previous.getAttribute("from");
		}

		Display2.getTimer().scheduleAtFixedRate(titleUpdater,
				1000L, 1000L);
	}

	public final void commandAction(Command cmd, Displayable displayable) {
		if (cmd == sendCommand) {
			// Once the send command is removed, a second press on this box cannot send the text
			// again.
			removeCommand(sendCommand);
			Message message;
			(message = new Message(
					peerJid, "chat"))
					.setBody(super.getString());

			XmppClient.getInstance()
					.send(message);

			// A sent message clears the draft and is stored in the contact's history, and the
			// message list is reloaded before the box is dismissed.
			screen.filter = "";
			contact.addMessage(peerJid,
					message);
			screen.loadMessages();

			try {
				Display2.lock();
				Display2.setCurrent(null);
			} finally {
				Display2.unlock();
			}

		} else if (cmd == cancelCommand) {
			// Cancel keeps the typed text as the draft for the next box.
			screen.filter = super.getString();
			Display2.setCurrent(null);
		}
	}

	public static void cinitclone() {
		strings = StringTable.getInstance();
	}

	static {
		Static.regClass(31);
		cinitclone();
	}

	/**
	 * Returns the contact name without the length suffix, so TitleUpdateTask can rebuild the title
	 * on each tick.
	 */
	static String getTitle(ChatTextBox box){
		return box.title;
	}
}
