package app.ui;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ChatServers;

import static app.ui.ChatJobsTest.await;
import static app.ui.ChatJobsTest.field;
import static org.junit.Assert.*;

/**
 * The roster screen of a logged-in user (jobs 4, 5, 6, 9, 10), against the stand-in chat server;
 * other users are plain XMPP peers.
 */
public class RosterScreenTest {
	RosterScreen roster;
	final Vector peers = new Vector();

	@Before
	public void setUp() throws Exception {
		Emu.start();
		StartScreensTest.servers();
	}

	@After
	public void tearDown() throws Exception {
		for (int i = 0; i < peers.size(); i++) {
			((ChatJobsTest.Peer) peers.elementAt(i)).leave();
		}
	}

	/** Another user, online over its own socket until the test ends. */
	ChatJobsTest.Peer peer(String email) throws Exception {
		ChatJobsTest.Peer peer = new ChatJobsTest.Peer(email);
		peers.addElement(peer);
		return peer;
	}

	/** Logs the user in afresh with its stored session key, as RegisterScreen does; waits for the roster. */
	static RosterScreen login(String email) throws Exception {
		Settings.sessionKey = "";
		if (RosterScreen.instance != null && RosterScreen.getConnection(RosterScreen.instance) != XmppClient.getInstance()) {
			// a MIDlet exit (another test) dropped the client this roster screen holds
			RosterScreen.cinitclone();
			RosterScreen.instance = null;
		}
		XmppClient.getInstance().disconnect();
		// Wait until the old session is down before connecting again.
		await(() -> !RosterScreen.isConnected());
		// the closing pass shows the login screen under the display lock: wait until it is done
		Display2.lock();
		Display2.unlock();
		// contact updates still queued from the session before must not reach the new one
		RosterScreen old = RosterScreen.getInstance();
		await(() -> ((Vector) field(old, "pendingUpdates")).isEmpty() && !((Boolean) field(old, "updateScheduled")));
		Settings.appKey = ChatServers.API_KEY;
		Settings.appSecret = ChatServers.API_SECRET;
		Settings.serverHost = ChatServers.DOMAIN;
		// 5222 is the usual XMPP client port.
		Settings.serverPort = "5222";
		Settings.sessionKey = ChatServers.sessionKey(ChatServers.user(email));
		RegisterScreen.connect(null, true, false);
		RosterScreen roster = RosterScreen.getInstance();
		// onFinished (the roster has come) drops the messages onReady kept
		await(() -> RosterScreen.isConnected() && field(roster, "pendingMessages") == null);
		// the phone shows the roster alone, as after a login, without dialogs other tests left open
		roster.popups.removeAllElements();
		// The screen stack is emptied so showScreen leaves the roster alone on it.
		Display2.getInstance().getScreens().removeAllElements();
		Display2.getInstance().showScreen(roster, true);
		return roster;
	}

	static Contact2 contact(String email) {
		return XmppClient.getInstance().getRoster().getContact(ChatServers.user(email).jid());
	}

	ItemRow row(String group, Contact2 contact) {
		// under the display lock, as the roster screen builds its groups
		Display2.lock();
		try {
			GroupScreen screen = GroupScreen.open(group, roster.contactList, false);
			return screen == null ? null : screen.getEntry(contact);
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Selects the row as a user would: its group is opened first (fire on the group) if closed.
	 * Each pass of contact updates selects the list's second entry, so none may come in between.
	 */
	static void select(ListView list, Component group, Component row) {
		// on the event thread, which presses the key under the lock
		Emu.onEventThread(() -> {
			Display2.lock();
			try {
				// A closed group lists none of its rows; FIRE on the selected group opens it.
				if (!list.getItems().contains(row)) {
					list.select(group);
					Emu.action(javax.microedition.lcdui.Canvas.FIRE);
				}
				list.select(row);
				assertSame(row, list.getSelected());
			} finally {
				Display2.unlock();
			}
		});
	}

	/** The contact rows (not the group panels) a list shows. */
	static Vector rows(ListView list) {
		Vector rows = new Vector();
		for (int i = 0; i < list.getItems().size(); i++) {
			if (list.getItems().elementAt(i) instanceof ItemRow) {
				// The contact the row stands for, not the row itself.
				rows.addElement(((ItemRow) list.getItems().elementAt(i)).item);
			}
		}
		return rows;
	}

	@Test
	public void onlineFriendIsListedInItsGroupWithCountAndPresenceIcon() throws Exception {
		roster = login("alice@example.com");
		Contact2 bob = contact("bob@example.com");
		ChatJobsTest.Peer peer = peer("bob@example.com");
		await(() -> row("Friends", bob) != null);
		// The group title counts the contacts listed in it: bob alone.
		assertEquals("Friends (1)", GroupScreen.open("Friends", roster.contactList, false).text);
		// a contact with messages waiting shows the message icon instead
		assertSame(bob.hasMessages() ? ItemRow.icon : BaseListItem.controller.getPresenceImage(bob, null, bob.getShow()),
				row("Friends", bob).headerLabel.image);
		assertNull(row("Friends", contact("carol@example.com")));
		// With bob's socket closed he goes offline and his row is removed.
		peer.socket.close();
		await(() -> row("Friends", bob) == null);
	}

	/** The header rows as the next paint leaves them, against a paint afresh. */
	static void assertHeaderPainted(MenuScreen screen) {
		// Only the header's rows are compared, the header's preferred height from the top.
		int w = Display2.getInstance().getWidth(), h = screen.header.preferredHeight;
		int[] now = new int[w * h], fresh = new int[w * h];
		// Both paints run on the event thread under the lock, so nothing else paints between them.
		Emu.onEventThread(() -> {
			Display2.lock();
			try {
				// First the paint as the screen leaves it, then a paint with the header marked
				// dirty; equal pixels mean the new count was already drawn.
				Emu.paint().getRGB(now, 0, w, 0, 0, w, h);
				screen.header.setNeedsRepaint(true);
				Emu.paint().getRGB(fresh, 0, w, 0, 0, w, h);
			} finally {
				Display2.unlock();
			}
		});
		assertArrayEquals(fresh, now);
	}

	/** A group made for the first time is kept in the stored group order, read at the next start. */
	@Test
	public void newGroupIsKeptInTheStoredOrder() throws Exception {
		Display2.lock();
		try {
			// The true argument lets open make the group; the calls with false only look one up
			// and may return null.
			GroupScreen.open("Neighbours", new ListView(), true);
		} finally {
			Display2.unlock();
		}
		XmlElement stored = XmlParser.parse(Settings.getInstance().load(Settings.groupsRecord.getBytes()));
		String names = "";
		XmlElement[] groups = stored.getChildren(null, "group");
		for (int i = 0; i < groups.length; i++) {
			names += groups[i].getChild(null, "name").getText() + ",";
		}
		// Matched with the comma so only the whole name counts.
		assertTrue(names, names.indexOf("Neighbours,") >= 0);
	}

	/** The title counts the contacts listed; each new count is drawn at once. */
	@Test
	public void titleCountIsRedrawnAsContactsComeAndShow() throws Exception {
		roster = login("alice@example.com");
		Component showAll = (Component) field(roster, "filterItem");
		// Expected titles: at first, after bob comes online, after show all, and after show all is
		// toggled back.
		String[] titles = { "Online (1)", "Online (2)", "Online (3)", "Online (2)" };
		for (int i = 0; i < titles.length; i++) {
			if (i == 1) {
				peer("bob@example.com");
			} else if (i > 1) {
				roster.onItemSelected2(showAll);
			}
			String title = titles[i];
			await(() -> title.equals(roster.getTitle()));
			assertHeaderPainted(roster);
		}
	}

	/** Chooses the language from the roster menu as a user does: Language, UP or DOWN to it, FIRE. */
	void chooseLanguage(String code) throws Exception {
		roster.onItemSelected2((Component) field(roster, "languageItem"));
		MenuScreen screen = Display2.getInstance().getCurrent();
		// At most six presses, three UP then DOWN, stopping as soon as the selected entry's value
		// is the code.
		for (int i = 0; i < 6 && !code.equals(((Label) screen.getSelectedItem()).value); i++) {
			Emu.action(i < 3 ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN);
		}
		Emu.action(javax.microedition.lcdui.Canvas.FIRE);
		assertSame(roster, Display2.getInstance().getCurrent());
	}

	@Test
	public void languageChosenFromTheMenuRelabelsTheRoster() throws Exception {
		roster = login("alice@example.com");
		Label filter = (Label) field(roster, "filterItem"), traffic = (Label) field(roster, "selectionLabel");
		try {
			chooseLanguage("de");
			assertEquals("Alle zeigen", filter.text);
			assertTrue(traffic.text, traffic.text.startsWith("Datenmenge"));
			assertEquals("Menü", Theme.textMenu);
		} finally {
			// English is restored so later tests find the English labels.
			chooseLanguage("en");
		}
		assertEquals("Show all", filter.text);
		assertTrue(traffic.text, traffic.text.startsWith("Traffic"));
	}

	@Test
	public void refreshBuildsTheListAgainFromTheServer() throws Exception {
		roster = login("alice@example.com");
		Contact2 bob = contact("bob@example.com");
		ChatJobsTest.Peer peer = peer("bob@example.com");
		await(() -> row("Friends", bob) != null);
		ItemRow before = row("Friends", bob);
		roster.onItemSelected2((Component) field(roster, "refreshItem"));
		// Refresh drops the rows at once; the row that comes back is a new object.
		assertNull(row("Friends", bob));
		await(() -> row("Friends", bob) != null && row("Friends", bob) != before);
	}

	@Test
	public void offlineContactStaysListedWhileItsChatIsOpen() throws Exception {
		roster = login("alice@example.com");
		Contact2 carol = contact("carol@example.com");
		Component showAll = (Component) field(roster, "filterItem");
		roster.onItemSelected2(showAll);
		await(() -> row("Friends", carol) != null);
		Display2.getInstance().showScreen(roster, true);
		select(roster.contactList, GroupScreen.open("Friends", roster.contactList, false), row("Friends", carol));
		Emu.action(javax.microedition.lcdui.Canvas.FIRE);
		MessageScreen chat = (MessageScreen) RosterScreen.chatScreens.get(carol.jid);
		assertNotNull(chat);
		roster.onItemSelected2(showAll);
		// Long enough for the filter pass; carol stays listed because her chat is open.
		Thread.sleep(1500);
		assertNotNull(row("Friends", carol));
		Display2.setCurrent(null);
		chat.onItemSelected2(chat.closeCommand);
		// Once her chat is closed, the filter removes her row.
		await(() -> row("Friends", carol) == null);
	}

	@Test
	public void keypadLettersSearchTheContactsByName() throws Exception {
		roster = login("alice@example.com");
		Contact2 bob = contact("bob@example.com");
		ChatJobsTest.Peer bobPeer = peer("bob@example.com");
		ChatJobsTest.Peer carolPeer = peer("carol@example.com");
		await(() -> row("Friends", bob) != null && row("Friends", contact("carol@example.com")) != null);
		Display2.getInstance().showScreen(roster, true);
		// "2" twice quickly is "b", then "6" three times "o": "bo"
		Emu.key('2');
		Emu.key('2');
		Emu.key('6');
		Emu.key('6');
		Emu.key('6');
		assertSame(roster.filteredList, roster.getActiveList());
		assertEquals(1, rows(roster.filteredList).size());
		assertSame(bob, rows(roster.filteredList).elementAt(0));
		// Key -8 deletes one letter; two leave the search empty and the full list back.
		Emu.key(-8);
		Emu.key(-8);
		assertSame(roster.contactList, roster.getActiveList());
		// a key pressed again quickly after its letter was deleted starts a new letter
		Emu.key('2');
		Emu.key(-8);
		Emu.key('2');
		assertSame(roster.filteredList, roster.getActiveList());
		// "a", not "b": the second press started a new letter.
		assertEquals("a", field(roster, "searchText"));
	}

	@Test
	public void rowMenuShowsTheDetailsAndOpensAChat() throws Exception {
		roster = login("alice@example.com");
		Contact2 bob = contact("bob@example.com");
		ChatJobsTest.Peer peer = peer("bob@example.com");
		await(() -> row("Friends", bob) != null);
		Display2.getInstance().showScreen(roster, true);
		select(roster.contactList, GroupScreen.open("Friends", roster.contactList, false), row("Friends", bob));
		// The left soft key opens the row's menu, focused on its title entry; pressed again it
		// opens the chat.
		Emu.key(-6);
		Emu.paint();
		assertTrue(roster.hasPopup(BaseListItem.contentForm));
		assertEquals(peer.jid, BaseListItem.contentForm.userData);
		assertSame(ItemRow.titleLabel, BaseListItem.contentForm.getFocused());
		assertTrue(BaseListItem.contentForm.getItems().contains(ItemRow.removeCommand));
		Emu.key(-6);
		MessageScreen chat = (MessageScreen) RosterScreen.chatScreens.get(peer.jid);
		assertSame(chat, Display2.getInstance().getCurrent());
		assertFalse(roster.hasPopup(BaseListItem.contentForm));
		// Closed so the chat does not outlive this session.
		chat.onItemSelected2(chat.closeCommand);
	}

	/** Whether the chat shows a line of this text and message type. */
	static boolean shows(MessageScreen chat, String text, String type) {
		for (int i = 0; i < chat.getEntries().size(); i++) {
			MessageEntry line = (MessageEntry) chat.getEntries().elementAt(i);
			if (line.text.equals(text) && line.type.equals(type)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bookmarkedRoomIsListedAndItsChatShowsMessagesSubjectAndErrors() throws Exception {
		roster = login("alice@example.com");
		String room = "lobby@conference." + ChatServers.DOMAIN;
		RosterContact lobby = (RosterContact) XmppClient.getInstance().getRoster().getContact(room);
		await(() -> lobby.isOnline() && row(RosterContact.defaultGroup, lobby) != null);
		GroupScreen rooms = GroupScreen.open(RosterContact.defaultGroup, roster.contactList, false);
		assertEquals("Group chat (1)", rooms.text);
		assertEquals("lobby", row(RosterContact.defaultGroup, lobby).getTitle());
		ChatJobsTest.Peer peer = peer("bob@example.com");
		peer.write("<presence to='" + room + "/Bob Baker'/><message to='" + room + "' type='groupchat'>"
				+ "<subject>Plans</subject></message><message to='" + room + "' type='groupchat'><body>hi room</body></message>");
		await(() -> "Plans".equals(lobby.subject) && lobby.getUnreadCount(room) == 1);
		// the subject of a room the roster does not hold is dropped
		roster.onMessage(XmlParser.parse(("<message from='other@conference." + ChatServers.DOMAIN
				+ "/Bob Baker' type='groupchat'><subject>Elsewhere</subject></message>").getBytes()));
		// a nick another occupant has is refused
		Presence join = new Presence();
		join.setAttribute("to", room + "/Bob Baker");
		XmppClient.getInstance().send(join);
		// Also waits for the contact updates to finish, since a pass of them would change the
		// selection select makes.
		await(() -> lobby.getUnreadCount(room) == 2
				&& ((Vector) field(roster, "pendingUpdates")).isEmpty() && !((Boolean) field(roster, "updateScheduled")));
		// Chat on the room's row opens its chat, headed by the subject, with the message and the refusal
		select(roster.contactList, rooms, row(RosterContact.defaultGroup, lobby));
		Emu.key(-6);
		// The first press opens the row's menu, the second chooses Chat.
		Emu.key(-6);
		MessageScreen chat = (MessageScreen) RosterScreen.chatScreens.get(room);
		assertSame(chat, Display2.getInstance().getCurrent());
		assertEquals("Plans", chat.subjectItem.text);
		// The refused nick shows as an error line with empty text.
		assertTrue(shows(chat, "hi room", "groupchat") && shows(chat, "", "error"));
		// while it is open: bob's next message shows, and what alice writes shows once and reaches bob from her nick
		peer.write("<message to='" + room + "' type='groupchat'><body>still here?</body></message>");
		await(() -> shows(chat, "still here?", "groupchat"));
		int lines = chat.getEntries().size();
		// Cleared so received finds alice's message, not one bob got earlier.
		peer.got.removeAllElements();
		ChatTextBox box = new ChatTextBox(chat, lobby, room);
		box.setString("hi all");
		box.commandAction((javax.microedition.lcdui.Command) field(box, "sendCommand"), box);
		// Matches a groupchat message with a body child.
		Utils body = new Utils("message", new String[] { "type" }, new String[] { "groupchat" });
		body.next = new Utils("body", null, null);
		XmlElement got = peer.received(body);
		assertEquals("hi all", got.getChild(null, "body").getText());
		// The room relays alice's message from her own nick, not from bob's "Bob Baker".
		assertTrue(got.getAttribute("from").startsWith(room + "/") && !got.getAttribute("from").endsWith("/Bob Baker"));
		// Alice's line shows once, as type chat; the entries grow by exactly one.
		assertTrue(shows(chat, "hi all", "chat") && chat.getEntries().size() == lines + 1);
		chat.onItemSelected2(chat.closeCommand);
	}

	@Test
	public void registeredGatewayIsListedToggledAndUnregistered() throws Exception {
		// carol is registered with the gateway from the start
		roster = login("carol@example.com");
		String gateway = "gateway." + ChatServers.DOMAIN;
		Contact2[] gw = new Contact2[1];
		// An array, so the lambda can assign the contact it finds.
		await(() -> (gw[0] = XmppClient.getInstance().getRoster().getContact(gateway)) != null && gw[0].isOnline()
				&& TransportGroupScreen.open(roster.contactList).getEntry(gw[0]) instanceof TransportItemRow);
		Display2.getInstance().showScreen(roster, true);
		select(roster.contactList, TransportGroupScreen.open(roster.contactList),
				TransportGroupScreen.open(roster.contactList).getEntry(gw[0]));
		Emu.key(-6);
		Emu.paint();
		assertEquals(gateway, BaseListItem.contentForm.userData);
		assertSame(TransportItemRow.headerIcon, BaseListItem.contentForm.getFocused());
		// The second press chooses the focused header entry, which takes the gateway offline.
		Emu.key(-6);
		await(() -> !gw[0].isOnline());
		roster.onItemSelected2(TransportItemRow.headerIcon);
		await(() -> gw[0].isOnline());
		// The footer entry unregisters: the contact and its row both go.
		roster.onItemSelected2(TransportItemRow.footerIcon);
		await(() -> XmppClient.getInstance().getRoster().getContact(gateway) == null
				&& TransportGroupScreen.open(roster.contactList).getEntry(gw[0]) == null);
	}

	@Test
	public void resumeRestoresTheOwnPresence() throws Exception {
		roster = login("alice@example.com");
		ChatJobsTest.Peer peer = peer("bob@example.com");
		Contact2 self = XmppClient.getInstance().getOwnContact();
		b.msonar.SMidlet midlet = new b.msonar.SMidlet();
		java.lang.reflect.Field connector = midlet.getClass().getDeclaredField("connector");
		connector.setAccessible(true);
		// The MIDlet is given the live client, so pausing and resuming act on this session.
		connector.set(midlet, XmppClient.getInstance());
		b.msonar.SMidlet.instance = midlet;
		try {
			// pauseApp is protected, so it is called by reflection.
			java.lang.reflect.Method pause = midlet.getClass().getDeclaredMethod("pauseApp");
			pause.setAccessible(true);
			pause.invoke(midlet);
			// Pausing sets the own show to 3; resuming must bring it back to 1.
			assertEquals(3, self.getShow());
			midlet.startApp();
			await(() -> self.getShow() == 1);
		} finally {
			b.msonar.SMidlet.instance = null;
		}
	}
}
