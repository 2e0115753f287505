/*
 * Chat window for one sender address of a contact: it shows the conversation as a list of message
 * items, under a header row with the sender label and presence icon. The constructor builds the
 * layout and computes bodyHeight, which MessageItem uses to cut messages that are too tall.
 * populate must then be called: it replays cached entries, subscribes to message stanzas and pulls
 * unread messages. Entries are kept per sender address in the static vectorCache, so a screen
 * reopened for the same address reuses the same history vector. onMessage, onEnter and the key and
 * menu handlers load new unread messages, rebuild the menu, switch chats and close the screen.
 */
package app.ui;

import b.msonar.SMidlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.AlertType;
import lib.Canvas;

public final class MessageScreen extends MenuScreen implements PacketHandler, CommandListener {
	protected String senderAddress;

	private boolean loaded;

	private Contact2 mailbox;

	Label closeCommand;
	String filter = "";
	/**
	 * Stays -1 until the constructor measures it; MessageItem.layout compares each message's
	 * wrapped pixel height against it.
	 */
	protected int bodyHeight = -1;
	/**
	 * The same vector is stored in vectorCache under senderAddress, so every entry appended here
	 * outlives this screen.
	 */
	private Vector entries;
	/**
	 * Counts list items, where each message is followed by its own separator.
	 */
	private int maxEntries;
	private RowLayout bodyLayout;
	private ItemList messageList;
	Label iconItem;
	Label subjectItem;
	private SummaryPanel sizeInfo;
	private Label exitCommand = new Label(strings.get(1), (byte) 0);
	private Label menuCommand = new Label(strings.get(100), (byte) 0);
	private Label clearCommand = new Label(strings.get(102), (byte) 0);
	private Label replyCommand = new Label(strings.get(212), (byte) 0);
	/**
	 * Maps each link string found in shown messages to its menu Label, so selections can be
	 * recognised as link commands.
	 */
	private Hashtable linkTable = new Hashtable();
	/**
	 * Non-null while subscribed to message stanzas; populate registers once and closing
	 * unregisters.
	 */
	private RosterCallback registration = null;
	private Label refreshCommand;
	/**
	 * Menu given to messages cut for length; it holds refreshCommand, which opens the full text.
	 */
	Form2 mainForm = new Form2("");
	private Label backCommand = new Label(strings.get(232), (byte) 0);
	/**
	 * Parent menu of the message list and of every message item; it holds the close command.
	 */
	private Form2 commandBar;
	/**
	 * Last status sentence posted by updateHeadline, so an unchanged status adds no second
	 * headline message.
	 */
	private String lastHeadline = "";

	public static Hashtable vectorCache;
	public static Vector messages;
	public static StringTable strings;
	public static Image messageIcon;

	static {
		Static.regClass(24);
		cinitclone();
	}

	// these objects are created but not kept
	{
		new TextEditField(strings.get(249), "", 50, 0);
		new ImageButton(strings.get(17));
		new Command(strings.get(2), 2, 1);
		new Command(strings.get(100), 4, 1);
		new Command(strings.get(102), 4, 1);
	}
	
	public final void onResume(){
	}

	public MessageScreen(final Contact2 mailbox,
			final String senderAddress) {
		// Example: the default history size of 30 gives 60 list items, which is 30 messages plus
		// their separators. A non-numeric setting makes parseShort throw.
		this.maxEntries = 2 * Short.parseShort(Settings.getInstance().get(
				Settings.HISTORY_SIZE, "30"));
		this.sizeInfo = SummaryPanel.getInstance(((Canvas) Display2.getInstance()).getWidth() - 7);
		new TextEditField(null);
		this.commandBar = new Form2("");
		this.closeCommand = new Label(strings.get(1), (byte) 0);
		this.commandBar.addItem(this.closeCommand);
		this.mailbox = mailbox;
		this.senderAddress = senderAddress;
		
		// Starts empty; onEnter refills it each time the screen is shown.
		this.setOpenMenu(new Form2(""));
		this.setTitle(strings.get(101)
				+ " " + this.mailbox.getDisplayName());

		refreshCommand = new Label(strings.get(106).toUpperCase(),
				(byte) 0);
		this.entries = (Vector) vectorCache.get(senderAddress);
		if (this.entries == null) {
			this.entries = new Vector();
			vectorCache.put(senderAddress, this.entries);
		}

		XmppClient xmppClient = XmppClient.getInstance();

		messageList = new ItemList();
		messageList.setFocusable(true);
		messageList.setParent(commandBar);

		Image icon = xmppClient.getPresenceImage(this.mailbox,
				senderAddress,
				this.mailbox.getResourceStatus(senderAddress));
		bodyLayout = new RowLayout(2);
		bodyLayout.stretch = false;
		String label = senderLabel();
		subjectItem = new Label(label, (byte) 0);
		bodyLayout.addChild(subjectItem, 0, 50, 1);
		iconItem = new Label(icon);
		iconItem.setBackground(Theme.colorAccentDark);
		iconItem.setForeground(Theme.colorTintAlt);
		subjectItem.setBackground(Theme.colorAccentDark);
		subjectItem.setForeground(Theme.colorTintAlt);
		bodyLayout.addChild(iconItem, 1, icon.getWidth() + 2,
				0);
		bodyLayout.setFocusable(false);
		this.addItem(bodyLayout);
		SeparatorItem separatorItem = new SeparatorItem(2);
		separatorItem.setColor(0xCCCCCC);
		this.addItem(separatorItem);
		this.addItem(messageList);
		// Index 2 is messageList, after the header row and the separator, so focus starts on the
		// messages.
		this.setSelectedIndex(2);

		// room left for a single message below the header and soft keys
		{
			Display2 display = Display2.getInstance();
			Graphics g = display.getCurrent().graphics;
			// Example: preferredHeight 300, header row 20, title 25 and soft keys 20 leave 300 -
			// 10 - 20 - 25 - 20 = 225 pixels.
			bodyHeight = this.preferredHeight - 10;
			bodyHeight -= this.bodyLayout.measureHeight(g);
			bodyHeight -= this.header.measureHeight(g);
			bodyHeight -= this.softKeys.measureHeight(g);
		}

	}
	
	/**
	 * If the focused component's menu starts with a link label or the full-text command, that
	 * command runs as soon as the item gets focus; otherwise nothing happens.
	 */
	public final void onItemFocused2(Component focused){
		Form2 menu;
		if ((menu=focused.getMenu())!=null && menu.getItems().size() > 0) {
			Label command = (Label) menu.getItems().elementAt(0);
			if (linkTable.contains(command) || command == refreshCommand) {
				onItemSelected2(command);
			}
			return;
		}
	}

	/**
	 * Every LCDUI command clears the current displayable under the display lock and marks this
	 * screen for repaint; which command fired is not checked.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		try {
			Display2.lock();
			Display2.setCurrent((Displayable) null);
			this.needsRepaint = true;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Replays the cached entries, sets up the full-text menu and subscribes to message stanzas,
	 * then loads unread messages. It sets loaded so that onEnter will also pull new messages from
	 * then on.
	 */
	public final void populate() {
		for (int i = 0; i < this.entries.size(); i++) {
			this.addEntry((MessageEntry) this.entries.elementAt(i));
		}
		if (messageList.getItems().size() > 0) {
			// size - 2 selects the last message, because every message is followed by a separator.
			messageList.setSelectedIndex(
					messageList.getItems().size() - 2);
			messageList.setNeedsRepaint(true);
		}

		mainForm.addItem(refreshCommand);
		refreshCommand.alignment = Graphics.HCENTER;
		
		int usableWidth = this.preferredWidth;
		// The menu is 30 pixels narrower than the screen and has 10 pixels of padding on each
		// side.
		usableWidth -= 30;
		mainForm.verticalPadding = 10;
		mainForm.horizontalPadding = 10;
		mainForm.preferredWidth = usableWidth;

		// A chained filter of a message element followed by a body element, handed to
		// StanzaDispatcher.register so that onMessage receives matching stanzas.
		Utils messageStyle = new Utils("message", null, null);
		messageStyle.next = new Utils("body", null, null);

		// The registration check keeps a repeated populate from subscribing twice.
		if (this.registration == null) {
			this.registration = StanzaDispatcher.register(messageStyle, this);
		}

		this.loadMessages();

		RosterScreen.getInstance().applyContactUpdate(this.mailbox, 1);
		loaded = true;
		this.refresh();

	}

	/**
	 * The presence status comes first, and a RosterContact's subject replaces it. If that is null
	 * or empty, the label is the presence's from attribute when the contact has no nickname, and
	 * otherwise the display name.
	 */
	private String senderLabel() {
		String label = "";
		Presence[] p;
		Presence best = null;
		if ((p=mailbox.getPresences()) != null){
			best=mailbox.getPresence(senderAddress);
			if (best != null)
				label=best.getStatus();
		}
		// a group chat shows its subject instead
		if (mailbox instanceof RosterContact) {
			label = ((RosterContact) mailbox).subject;
		}
		if (label == null || label.length() == 0) {
			String nickname = mailbox.nickname;
			XmlElement rosterItem;
			if (nickname.length() <= 0 && (rosterItem = mailbox
					.getPresence(senderAddress)) != null) {
				label = rosterItem.getAttribute("from");
			} else {
				label = mailbox.getDisplayName();
			}
		}
		return label;
	}
	
	/**
	 * Updates the header icon and label, then builds a status sentence. Only when it differs from
	 * lastHeadline is it stored and added to the mailbox as a headline-type message from the
	 * sender.
	 */
	final void updateHeadline() {
		String from = this.senderAddress;
		if (from == null){
			return;
		}
		XmppClient xmppClient = XmppClient.getInstance();
		Image icon = xmppClient.getPresenceImage(
				this.mailbox, from, mailbox.getResourceStatus(from));
		iconItem.setImage(icon);
		String label = senderLabel();
		this.subjectItem.setText(label);
		String statusLabel = null;
		// Resource status 5 uses string 746. Any other status uses string 745 followed by the
		// presence's status text, with null treated as empty.
		if (this.mailbox.getResourceStatus(from) == 5) {
			statusLabel = strings
					.get(746);
		} else {
			String status = this.mailbox.getPresence(
					from).getStatus();
			if (status == null) {
				status = "";
			}
			statusLabel = strings
					.get(745)
					+ ": " + status;
		}
		statusLabel = this.mailbox.getDisplayName() + " "
				+ strings
				.get(744)
				+ " " + statusLabel;
		if (statusLabel.equals(this.lastHeadline)) {
			return;
		} else {
			this.lastHeadline = statusLabel;
			Message m = new Message(from,
					"headline");
			m.setAttribute("from",
					from);
			m.setBody(statusLabel);
			mailbox.addMessage(from, m);
		}
	}

	/**
	 * Returns true only when at least one unread record was added. With no records it returns
	 * before clearing the queue or changing the selection.
	 */
	final boolean loadMessages() {
		Vector unread = mailbox.getUnreadMessages(senderAddress);
		if (unread == null || unread.size() == 0) {
			return false;
		}

		Enumeration elements = unread.elements();
		boolean changed = false;
		while (elements.hasMoreElements()) {
			// Each record is a String array holding the sender JID, the body text, the label and
			// the type.
			String[] data = (String[]) elements.nextElement();
			String contactJid = XmppClient.getInstance().jid;
			// kind 0 marks messages whose bare JID matches the account's own JID and kind 1 all
			// others; addEntry aligns kind 1 right and kind 0 left on a shaded background.
			int type = 1;
			if (Contact2.bareJid(data[0]).equals(
					Contact2.bareJid(contactJid)))
				type = 0;
			MessageEntry entry = new MessageEntry(data[1], (byte) type);
			entry.label = data[2];
			entry.type = data[3];
			this.addEntry(entry);
			this.entries.addElement(entry);
			changed = true;
		}
		// The queue is cleared only after every record is both shown and cached, so the history
		// does not get the same messages twice.
		mailbox.clearUnread(senderAddress);

		messageList.setSelectedIndex(
				this.messageList.getItems().size() - 2);
		messageList.setNeedsRepaint(true);

		return changed;
	}

	/**
	 * Prefixes "[label] " when the label is non-empty and registers the links in the text as menu
	 * commands. It then appends the item plus a separator to the list and trims it to maxEntries.
	 */
	private void addEntry(MessageEntry entry) {
		
		String message = entry.text;
		StringBuffer buf = new StringBuffer();
		String text = "";
		if (entry.label.length()>0){
			text = "[" + entry.label + "] ";
		}
		message = buf.append(text).append(message).toString();
		addLinks(linkTable, message, super.openMenu);
		int maxLines = this.bodyHeight;
		
		MessageItem item = new MessageItem(this,message);
		// The wrap width is the screen width minus 10 pixels.
		item.setWrapping(true, this.preferredWidth - 10);
		item.setFocusable(true);

		if (entry.kind == 1) {
			item.alignment = Graphics.RIGHT;
		} else {
			item.alignment = Graphics.LEFT;
			item.setBackground(ColorUtil.shade(Theme.colorPanel, -10));
		}

		item.userData = entry;

		// Error messages are drawn red and headline messages green; other types keep the default
		// colour.
		if (entry.type.equals("error")) {
			item.setForeground(0xCC0000);
		} else if (entry.type.equals("headline")) {
			item.setForeground(0x00CC00);
		}
		
		messageList.addItem(item);
		item.setParent(this.commandBar);

		SeparatorItem sep = new SeparatorItem(1);
		sep.setColor(0xCCCCCC);
		messageList.addItem(sep);
		// drop the oldest message together with its separator
		while (messageList.getItems().size() > this.maxEntries) {
			// Index 0 is always a message and index 1 its separator, so they are removed in pairs.
			// Example: with maxEntries 60, a 31st message makes 62 items, and one pass brings the
			// list back to 60.
			messageList.removeAt(0);
			messageList.removeAt(0);
		}
	}

	/**
	 * Rebuilds the menu each time the screen is shown. The menu and back commands appear only when
	 * connected, and reply also needs a connection and command support for this address. Clear,
	 * exit and every known link always follow.
	 */
	public final void onEnter() {
		Form2 menu = super.openMenu;
		menu.clearItems();
		if (RosterScreen.isConnected()) {
			menu.addItem(this.menuCommand);
			menu.addItem(this.backCommand);
			if (RosterScreen.getConnection(RosterScreen.getInstance()) != null
					&& this.mailbox.supportsCommands(this.mailbox
							.getPresence(this.senderAddress))) {
				menu.addItem(this.replyCommand);
			}
		}
		menu.addItem(clearCommand);
		menu.addItem(this.exitCommand);
		Enumeration e = linkTable.elements();
		while (e.hasMoreElements()) {
			menu.addItem((Label) e.nextElement());
		}

		{
			Image presenceImage = XmppClient.getInstance().getPresenceImage(
					this.mailbox, this.senderAddress,
					mailbox.getResourceStatus(this.senderAddress));
			// Images are compared by reference, so the header repaints only when a different image
			// object is returned.
			if (presenceImage != ((Label) bodyLayout
					.getChild(1)).image) {
				((Label) bodyLayout.getChild(1))
						.setImage(presenceImage);
				this.refresh();
			}
		}
		// Loading waits for populate, so messages are not pulled in before the history has been
		// replayed and the stanza subscription set up.
		if (this.loaded) {
			if (this.loadMessages()) {
				this.refresh();
			}
		}

	}

	/**
	 * A link that repeats across messages gets only one menu Label, because existing keys are
	 * skipped.
	 */
	private static void addLinks(Hashtable linkTable, String text,
			Form2 copyMenu) {
		for (Enumeration e = StanzaFactory.findLinks(text).elements(); e.hasMoreElements();) {
			String link = ((String) e.nextElement());
			if (!linkTable.containsKey(link)) {
				Label cmd = new Label(link, (byte) 0);
				linkTable.put(link, cmd);
				copyMenu.addItem(cmd);
			}
		}
	}

	public final void onItemSelected2(Component focused) {
		if (focused == this.exitCommand || focused == this.closeCommand) {
			// Closing removes every chat-screen mapping that points at this screen, unregisters
			// from stanza dispatch and closes the screen.
			Hashtable mapping = RosterScreen
					.getChatScreens();
			for (Enumeration keys = mapping.keys(); keys
					.hasMoreElements();) {
				Object currentKey = keys.nextElement();
				if (mapping.get(currentKey) == this) {
					mapping.remove(currentKey);
				}
			}
			RosterScreen roster = RosterScreen
					.getInstance();
			roster.applyContactUpdate(this.mailbox,
					1);

			if (registration != null) {
				registration.unregister();
				registration = null;
			}

			roster.setNeedsRepaint(true);
			Display2.getInstance().close(this);

		} else if (focused == this.menuCommand) {
			this.openMenu();
		} else if (focused == this.backCommand) {
			RosterScreen root = RosterScreen.getInstance();
			root.applyContactUpdate(this.mailbox, 1);
			RosterScreen.showFirstScreen();
		} else if (focused == clearCommand) {
			// Clear also empties the shared cached history, so reopening this chat starts empty.
			// Every link command is dropped from both the menu and the table.
			entries.removeAllElements();
			Enumeration e = linkTable.elements();
			Form2 menu = super.openMenu;
			while (e.hasMoreElements()) {
				menu.removeItem((Label) e.nextElement());
			}
			
			this.busy = true;
			messageList.clear();
			this.busy = false;
			linkTable.clear();
			this.setNeedsRepaint(true);
		
		} else if (focused == this.replyCommand) {
		} else if (focused == this.refreshCommand) {
			// Shows the selected message's full content in a read-only field sized to the free
			// height, on a ReplyScreen whose menu holds only closeCommand.
			MessageItem item = (MessageItem) this.messageList
					.getSelf();
			String text = item.content;
			
			// 131072: uneditable
			TextEditField replyField = new TextEditField("",
					text, text.length(), 131072);
			replyField.computeRealHeight();
			
			// Example: content height 300, title 25 and soft keys 20 give 300 - 10 - 25 - 20 = 245
			// pixels.
			int usableHeight = Display2.getInstance().getContentHeight() - 10;
			usableHeight -= super.header.measureHeight(super.graphics);
			usableHeight -=  super.softKeys.measureHeight(super.graphics);
			replyField.setHeight(usableHeight);
			
			Form2 dialogForm = new Form2("");
			dialogForm.addItem(closeCommand);
			ReplyScreen replyDialog = new ReplyScreen(this);
			ItemList replyWrapper = new ItemList(false,false);
			replyDialog.addItem(replyWrapper);
			replyWrapper.addItem(replyField);
			replyField.setParent(dialogForm);
			replyDialog.focus(replyWrapper);
			replyWrapper.onItemSelected(replyField);
			Display2.getInstance().push(replyDialog, true);
			replyField.refreshFocus(true);
			replyField.expand();
		} else {
			// Any other selection that is a link label is opened by the platform as a URL; failure
			// shows an error alert.
			if (linkTable.contains(focused)) {
				String url = ((Label) focused).text;
				try {
					SMidlet.instance.platformRequest(url);
				} catch (ConnectionNotFoundException e) {
					Display2.showAlert(AlertType.ERROR, "URL Error",
							"Can't open URL:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Takes effect only while no popup or open menu is showing. A digit or fire key opens the
	 * compose box unless the selected item is a ChoiceBox, and left or right switch to the
	 * previous or next chat. All other keys go to MenuScreen.
	 */
	public final boolean handleKeyPressed(int keyCode) {
		if (super.popups.size() == 0 && !super.openMenu.shown) {
			Display2 display = Display2.getInstance();
			int gameAction = display.getGameAction(keyCode);

			int digit = -1;
			switch (keyCode) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				digit = keyCode;
				break;
			}

			// game action 8: fire
			if (digit != -1 || display.getGameAction(keyCode) == 8
					|| gameAction == 8) {

				// A selection index below 0 also qualifies, and the key is consumed even when no
				// connection lets the compose box open.
				if (messageList.getSelectedIndex()< 0 
						|| !(messageList.getItems().elementAt(messageList.getSelectedIndex())
						instanceof ChoiceBox)){
					if (RosterScreen.isConnected()) {
						openMenu();
					}
					return true;
				}
			}

			switch (gameAction) {
			case 2: // left
			{
				RosterScreen.getInstance().applyContactUpdate(mailbox,1);
				RosterScreen.switchPrevious(this);
				return true;
			}
			case 5: // right
			{
				RosterScreen.getInstance().applyContactUpdate(mailbox,1);
				RosterScreen.switchNext(this);
				return true;
			}
			}
		}
		return super.handleKeyPressed(keyCode);
	}

	/**
	 * Shows a ChatTextBox for this contact and sender in place of a menu.
	 */
	protected final void openMenu() {
		Display2.setCurrent(new ChatTextBox(this,this.mailbox,
				this.senderAddress));
	}

	/**
	 * For this sender, when the screen is current and has unread items, new messages load under
	 * the display lock and repaint only if something was added. For any other sender the header
	 * icon becomes messageIcon. Other cases change nothing on screen.
	 */
	public final void onMessage(XmlElement stanza) {
			this.busy = true;
			Display2 display = Display2.getInstance();
			boolean paint = false;
			String from = stanza.getAttribute("from");
			// a group chat's messages are all queued under the room's JID
			if (mailbox instanceof RosterContact) {
				from = Contact2.bareJid(from);
			}
			if (from.equals(this.senderAddress) && mailbox.getUnreadCount(senderAddress)>0
					&& this == display.getCurrent()) {
				try {
					Display2.lock();
					paint = this.loadMessages();
					RosterScreen.getInstance().applyContactUpdate(
							this.mailbox, 1);
					// The early return must clear busy itself, because the block below that resets
					// it is skipped.
					if (!paint) {
						this.busy = false;
						return;
					}
				} finally {
					Display2.unlock();
				}
			} else if (!from.equals(this.senderAddress)) {
				((Label) bodyLayout
						.getChild(1)).setImage(MessageScreen.messageIcon);
				paint = true;
			}

			// An exception from refresh is caught, and busy is already false by then.
			try {
				Display2.lock();
				this.busy = false;
				if (paint) {
					this.refresh();
				}
			} catch (Exception filterException){
			}finally {
				Display2.unlock();
			}
		
		return;
	}
	
	/**
	 * Returns the live cached vector, so changes to it alter the stored history for this address.
	 */
	public final Vector getEntries(){
		return entries;
	}

	/**
	 * Runs from the static initializer, before any field initializer reads strings. If loading the
	 * icon returns null, a blank 16 by 16 image takes its place, so setImage never gets null.
	 */
	public static void cinitclone() {
		strings = StringTable.getInstance();
		vectorCache = new Hashtable();
		messageIcon = Display2.loadImage("/message.png");
		if (messageIcon == null) {
			messageIcon = Image.createImage(16, 16);
		}
	}

}
