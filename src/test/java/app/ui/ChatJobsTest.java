/*
 * Logs in through RegisterScreen against ChatServers and drives the client both from the UI side,
 * with screens, key actions and reflection into private fields, and from a second user whose raw
 * socket shows exactly what the client sends. setUp points Settings at the servers with no stored
 * session key and disconnects, so each test starts at the login screen; login and disconnect poll
 * shared static state such as RosterScreen.isConnected and the login button. A Peer's elements are
 * collected by a background thread into got, which received scans from the start each time.
 */
package app.ui;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import stubs.ChatServers;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static org.junit.Assert.*;

/**
 * The chat jobs through the login screen, the XMPP session and the roster screen, against the
 * stand-in servers; a second user is a plain XMPP peer.
 */
public class ChatJobsTest {

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls up to 200 times, 50 ms apart; an exception from the condition propagates and fails the
	 * test.
	 */
	static void await(Condition c) throws Exception {
		for (int i = 0; i < 200 && !c.holds(); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.holds());
	}

	/** A second user: logs in over its own socket and keeps what it receives. */
	static final class Peer {
		final Socket socket;
		final OutputStream out;
		final StreamReader in;
		final Vector got = new Vector();
		final String jid;

		Peer(String email) throws Exception {
			// Settings.serverPort must already hold the port, which setUp sets.
			socket = new Socket(ChatServers.DOMAIN, Integer.parseInt(Settings.serverPort));
			out = socket.getOutputStream();
			in = new StreamReader(socket.getInputStream());
			String header = "<stream:stream to='chat.facebook.com' xmlns='jabber:client' "
					+ "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
			// Stream header and SASL auth in one write; the first element read back is skipped and
			// the second holds the base64 challenge.
			write(header + "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='X-FACEBOOK-PLATFORM'/>");
			in.read();
			String challenge = new String(Base64.decode(in.read().getText()));
			// The answer is built from this user's session key as ChatServers gives it.
			String answer = XmppClient.saslResponse(challenge, ChatServers.sessionKey(ChatServers.user(email)));
			write("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + new String(Base64.encode(answer.getBytes()))
					+ "</response>");
			assertEquals("success", in.read().name);
			// After success the stream restarts; bind with resource peer, session and the initial
			// presence go in one write.
			write(header + "<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource>"
					+ "</bind></iq><iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq><presence/>");
			in.read();
			// One element is skipped and the next carries the bound full jid, which tests use as
			// this user's address.
			jid = in.read().getChild(null, "bind").getChild(null, "jid").getText();
			new Thread() {
				public void run() {
					try {
						// Reads until read returns null or throws; the swallowed exception lets a
						// closed socket just end the loop.
						for (XmlElement e; (e = in.read()) != null;) {
							got.addElement(e);
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}

		/** Hangs up, and returns once the server has let this user go: it closes its side last. */
		void leave() throws Exception {
			if (socket.isClosed()) {
				return;
			}
			// Half-closes: the server sees this user's stream end while its replies can still be
			// read.
			socket.shutdownOutput();
			// Each read waits at most 10 s before a SocketTimeoutException.
			socket.setSoTimeout(10000);
			// End of stream comes only when the server closes its side.
			while (socket.getInputStream().read() >= 0) {
			}
			socket.close();
		}

		void write(String xml) throws Exception {
			out.write(xml.getBytes("UTF-8"));
			out.flush();
		}

		XmlElement received(Utils pattern) throws Exception {
			for (int i = 0; i < 200; i++) {
				// Scans every element received so far, so a pattern that matched an earlier
				// element returns that one again.
				for (int n = 0; n < got.size(); n++) {
					if (pattern.matches((XmlElement) got.elementAt(n))) {
						return (XmlElement) got.elementAt(n);
					}
				}
				Thread.sleep(50);
			}
			// fail throws, so the return only satisfies the compiler.
			fail("not received");
			return null;
		}
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	RosterScreen roster;

	@Before
	public void setUp() throws Exception {
		Emu.start();
		StartScreensTest.servers();
		Settings.appKey = ChatServers.API_KEY;
		Settings.appSecret = ChatServers.API_SECRET;
		Settings.serverHost = ChatServers.DOMAIN;
		Settings.serverPort = "5222";
		// Settings are static and shared between tests; the empty key keeps a new login screen
		// from logging in by itself.
		Settings.sessionKey = "";
		// Ends any session an earlier test left before the roster instance is taken.
		disconnect();
		roster = RosterScreen.getInstance();
	}

	/** Disconnects and waits for the login screen to be back. */
	static void disconnect() throws Exception {
		XmppClient.getInstance().disconnect();
		// Done once no session is up and either no login screen exists yet or it shows its login
		// button again.
		await(() -> !RosterScreen.isConnected() && (RegisterScreen.instance == null
				|| RegisterScreen.instance.contains(RegisterScreen.instance.loginButtonItem)));
		// the closing pass lays the login screen out again under the display lock: wait until it is done
		Display2.lock();
		Display2.unlock();
	}

	/** Logs in from the login screen; true once the roster has arrived. */
	boolean login(String email, String password) throws Exception {
		RegisterScreen screen = RegisterScreen.getInstance();
		// a new login screen logs in by itself with a stored key
		if (screen.contains(screen.loginButtonItem)) {
			screen.emailField.setText(email);
			RegisterScreen.getPasswordField(screen).setText(password);
			screen.login();
		}
		// Ends when the roster is up or the login button is back, which a failed login gives.
		await(() -> RosterScreen.isConnected() || screen.contains(screen.loginButtonItem));
		if (!RosterScreen.isConnected()) {
			return false;
		}
		// the bookmarked rooms come first, then the roster's contacts
		await(() -> {
			// True as soon as one roster entry is not a RosterContact.
			for (Enumeration e = XmppClient.getInstance().getRoster().contacts.elements(); e.hasMoreElements();) {
				if (!(e.nextElement() instanceof RosterContact)) {
					return true;
				}
			}
			return false;
		});
		return true;
	}

	Contact2 contact(String email) {
		return XmppClient.getInstance().getRoster().getContact(ChatServers.user(email).jid());
	}

	ItemRow row(String group, Contact2 contact) {
		// null when the group has no screen; otherwise the contact's row, which is null while the
		// contact is not shown.
		GroupScreen screen = GroupScreen.open(group, roster.contactList, false);
		return screen == null ? null : screen.getEntry(contact);
	}

	@Test
	public void passwordLoginFillsTheGroups() throws Exception {
		// the login screen is shown, as after the splash
		Display2.getInstance().showScreen(RegisterScreen.getInstance(), true);
		assertFalse(login("alice@example.com", "wrong"));
		// A wrong password fails and stores no session key.
		assertEquals("", Settings.sessionKey);
		assertTrue(login("alice@example.com", "alice-pw"));
		assertEquals(ChatServers.sessionKey(ChatServers.user("alice@example.com")), Settings.sessionKey);
		// The client's jid is the user's bare jid, a slash and a resource.
		assertTrue(XmppClient.getInstance().jid.startsWith(ChatServers.user("alice@example.com").jid() + "/"));
		// the login screen has left the screens LEFT and RIGHT cycle through (no dialog of another test open)
		await(() -> Display2.getInstance().getCurrent() == roster);
		roster.popups.removeAllElements();
		Emu.action(javax.microedition.lcdui.Canvas.LEFT);
		assertSame(roster, Display2.getInstance().getCurrent());
		// Bob is not in Friends until the filter item is selected; after that both bob and carol
		// appear there.
		assertNull(row("Friends", contact("bob@example.com")));
		Component showAll = (Component) field(roster, "filterItem");
		roster.onItemSelected2(showAll);
		try {
			await(() -> row("Friends", contact("bob@example.com")) != null
					&& row("Friends", contact("carol@example.com")) != null);
		} finally {
			// Selecting it again in finally keeps the changed filter from carrying over into later
			// tests.
			roster.onItemSelected2(showAll);
		}
	}

	@Test
	public void emailWithPlusSignLogsIn() throws Exception {
		assertTrue(login("erin+chat@example.com", "erin-pw"));
		assertEquals(ChatServers.sessionKey(ChatServers.user("erin+chat@example.com")), Settings.sessionKey);
	}

	/** Private storage answers with one of the two storage elements, or an app entry without its flag. */
	@Test
	public void storageLoadTakesPartialAnswers() throws Exception {
		DefaultGroup roster = new DefaultGroup(new XmppClient());
		String marks = "<storage xmlns='storage:bookmarks'><conference jid='r1@conference.x' name='R1'><nick>n</nick>"
				+ "</conference></storage>";
		String[] answers = { "<storage xmlns='fim:storage'/>", marks,
				marks + "<storage xmlns='fim:storage'><conference jid='r1@conference.x'/></storage>" };
		for (int i = 0; i < answers.length; i++) {
			// Each answer goes straight to a fresh RosterSyncHandler on its own DefaultGroup, not
			// through a server.
			new RosterSyncHandler(roster, 0).handleResult(XmlParser.parse(("<iq type='result'><query "
					+ "xmlns='jabber:iq:private'>" + answers[i] + "</query></iq>").getBytes()));
			// Only the first answer, without bookmarks, leaves r1 out; an app entry without its
			// flag does not drop the bookmark.
			assertEquals(i > 0, roster.getContact("r1@conference.x") != null);
		}
	}

	@Test
	public void storedSessionKeyTakesTheHandshake() throws Exception {
		Settings.sessionKey = ChatServers.sessionKey(ChatServers.user("bob@example.com"));
		// Empty fields: the stored key alone must log in as bob.
		assertTrue(login("", ""));
		assertTrue(XmppClient.getInstance().jid.startsWith(ChatServers.user("bob@example.com").jid() + "/"));
	}

	@Test
	public void friendComesOnlineChatsAndLeaves() throws Exception {
		assertTrue(login("alice@example.com", "alice-pw"));
		Contact2 bob = contact("bob@example.com");
		Peer peer = new Peer("bob@example.com");
		// Presence and unread messages are kept per full jid, so the peer's jid is the key for
		// both.
		await(() -> bob.getPresence(peer.jid) != null && row("Friends", bob) != null);

		peer.write("<message to='" + XmppClient.getInstance().jid + "' type='chat'><body>hi alice</body></message>");
		await(() -> bob.getUnreadCount(peer.jid) == 1);
		// Each unread message is a String array with the body at index 1.
		assertEquals("hi alice", ((String[]) bob.getUnreadMessages(peer.jid).elementAt(0))[1]);
		assertTrue(bob.hasUnread);

		MessageScreen chat = new MessageScreen(bob, peer.jid);
		ChatTextBox box = new ChatTextBox(chat, bob, peer.jid);
		box.setString("hi bob");
		// The private send command is fetched by reflection and run as if chosen on the box.
		box.commandAction((javax.microedition.lcdui.Command) field(box, "sendCommand"), box);
		// The pattern names a chat message, and its next a body element inside it.
		Utils body = new Utils("message", new String[] { "type" }, new String[] { "chat" });
		body.next = new Utils("body", null, null);
		assertEquals("hi bob", peer.received(body).getChild(null, "body").getText());

		peer.socket.close();
		// Closing the socket must clear that presence, and bob either still counts as online or
		// has no row.
		await(() -> bob.getPresence(peer.jid) == null && (bob.isOnline() || row("Friends", bob) == null));
	}

	/** A file sent to a friend: after the accept, chunks under the session's id until the terminate. */
	@Test
	public void fileGoesOutInChunksAfterTheAccept() throws Exception {
		assertTrue(login("alice@example.com", "alice-pw"));
		Peer bob = new Peer("bob@example.com");
		byte[] file = new byte[5000];
		// Only the last byte is set, so a lost or shortened final chunk shows in the comparison.
		file[4999] = 7;
		JingleSession session = new JingleSession(XmppClient.getInstance(), roster, bob.jid, "s1", file);
		// A result from bob is fed straight to the session, before the accept comes over the
		// socket.
		session.handleResult(XmlParser.parse(("<iq type='result' from='" + bob.jid + "'/>").getBytes()));
		bob.write("<iq type='set' id='a1' to='" + XmppClient.getInstance().jid + "'><jingle xmlns='urn:xmpp:jingle:1' "
				+ "action='session-accept' sid='s1'/></iq>");
		java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
		// Two chunks, seq 0 and 1, carry the 5000 bytes; each gets a result with its own id before
		// the next is awaited.
		for (int seq = 0; seq < 2; seq++) {
			Utils chunk = new Utils("iq", null, null);
			chunk.next = new Utils("data", new String[] { "sid", "seq" }, new String[] { "s1", "" + seq });
			XmlElement iq = bob.received(chunk);
			got.write(Base64.decode(iq.getChild(null, "data").getText()));
			bob.write("<iq type='result' id='" + iq.getAttribute("id") + "' to='" + XmppClient.getInstance().jid + "'/>");
		}
		Utils terminate = new Utils("iq", null, null);
		terminate.next = new Utils("jingle", new String[] { "action", "sid" }, new String[] { "session-terminate", "s1" });
		// The session ends with session-terminate for sid s1 after the last chunk.
		bob.received(terminate);
		assertArrayEquals(file, got.toByteArray());
		bob.socket.close();
	}

	@Test
	public void pauseSetsAway() throws Exception {
		assertTrue(login("alice@example.com", "alice-pw"));
		Peer peer = new Peer("bob@example.com");
		Utils away = new Utils("presence", new String[] { "from" }, new String[] { XmppClient.getInstance().jid });
		away.next = new Utils("show", null, null);
		Contact2 self = XmppClient.getInstance().getOwnContact();
		// Show is 1 before the pause and 3 after it, while the peer sees an away presence.
		assertEquals(1, self.getShow());
		// startApp (not run here: it would take over the display) hands the midlet the client
		b.msonar.SMidlet midlet = new b.msonar.SMidlet();
		// Setting the private connector by reflection gives the midlet the logged-in client
		// without startApp.
		Field connector = midlet.getClass().getDeclaredField("connector");
		connector.setAccessible(true);
		connector.set(midlet, XmppClient.getInstance());
		java.lang.reflect.Method pause = midlet.getClass().getDeclaredMethod("pauseApp");
		pause.setAccessible(true);
		// pauseApp is reached through reflection, as the test cannot call it directly.
		pause.invoke(midlet);
		assertEquals("away", peer.received(away).getChild(null, "show").getText());
		assertEquals(3, self.getShow());
		peer.socket.close();
	}

	@Test
	public void removedContactStaysRemoved() throws Exception {
		assertTrue(login("carol@example.com", "carol-pw"));
		Contact2 bob = contact("bob@example.com");
		Peer peer = new Peer("bob@example.com");
		Peer alice = new Peer("alice@example.com");
		await(() -> row("Friends", bob) != null && row("Friends", contact("alice@example.com")) != null);
		GroupScreen friends = GroupScreen.open("Friends", roster.contactList, false);
		// The remove command carries the contact to remove in userData.
		ItemRow.removeCommand.userData = bob;
		// under the display lock, as a key press comes in; the group name counts the rows left
		Display2.lock();
		try {
			roster.onItemSelected2(ItemRow.removeCommand);
			assertEquals("Friends (" + friends.entries.size() + ")", friends.text);
		} finally {
			Display2.unlock();
		}
		assertNull(contact("bob@example.com"));
		// The contact leaves the roster at once; its row goes later.
		await(() -> row("Friends", bob) == null);
		// the server has taken the removal once bob's side of it is pushed to bob
		Utils push = new Utils("iq", new String[] { "type" }, new String[] { "set" });
		push.next = new Utils("query", null, null);
		push.next.next = new Utils("item", new String[] { "subscription" }, new String[] { "none" });
		peer.received(push);
		disconnect();
		// A fresh login with the stored key fetches the roster again: bob stays removed and alice
		// is still there.
		assertTrue(login("", ""));
		assertNull(contact("bob@example.com"));
		assertNotNull(contact("alice@example.com"));
		peer.socket.close();
		alice.socket.close();
	}

	@Test
	public void logoutForgetsTheSessionKey() throws Exception {
		assertTrue(login("alice@example.com", "alice-pw"));
		roster.onItemSelected2((Component) field(roster, "logoutItem"));
		// Selecting logout and then key code -6 ends the session.
		roster.handleKeyPressed(-6);
		await(() -> !RosterScreen.isConnected());
		assertEquals("", Settings.sessionKey);
		// The key is cleared in both Settings and AppSettings, so afterwards a wrong password
		// cannot log in.
		assertEquals("", AppSettings.getInstance().sessionKey);
		assertFalse(login("alice@example.com", "wrong"));
	}

	@Test
	public void subscriptionRequestIsApproved() throws Exception {
		assertTrue(login("alice@example.com", "alice-pw"));
		Peer dave = new Peer("dave@example.com");
		dave.write("<presence to='" + ChatServers.user("alice@example.com").jid() + "' type='subscribe'/>");
		dave.received(new Utils("presence", new String[] { "type" }, new String[] { "subscribed" }));
		// The client answers dave's subscribe with subscribed, and dave becomes a contact with
		// subscription from.
		await(() -> contact("dave@example.com") != null && "from".equals(contact("dave@example.com").subscription));
		dave.socket.close();
	}

	@Test
	public void formInAMessageIsCheckedAndSubmitted() throws Exception {
		assertTrue(login("alice@example.com", "alice-pw"));
		Peer bob = new Peer("bob@example.com");
		bob.write("<message to='" + XmppClient.getInstance().jid + "'><thread>t1</thread><x xmlns='jabber:x:data' "
				+ "type='form'><title>Poll</title><field var='kind' type='hidden'><value>k</value></field>"
				+ "<field var='public' type='boolean'/><field var='name' type='text-single'><required/></field>"
				+ "<field var='color' type='list-single'><option><value>r</value></option><option><value>g</value>"
				+ "</option></field></x></message>");
		// The form message opens a DataFormScreen by itself.
		await(() -> Display2.getInstance().getCurrent() instanceof DataFormScreen);
		DataFormScreen screen = (DataFormScreen) Display2.getInstance().getCurrent();
		Component[] items = (Component[]) field(screen, "items");
		// the keys of a user: check "public", pick "g", then the submit button (rows: public,
		// name, color, cancel, submit)
		int[] keys = { DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE };
		for (int i = 0; i < keys.length; i++) {
			Emu.paint();
			Emu.action(keys[i]);
		}
		assertSame(screen, Display2.getInstance().getCurrent());
		// Submitting with the required name empty keeps the form up, shows one popup and selects
		// the name field, items[2].
		assertEquals(1, screen.popups.size());
		assertSame(items[2], screen.getSelectedItem().getSelf());
		Emu.key(-7);
		((TextEditField) items[2]).setText("Alice");
		// From the name field three DOWNs reach color, cancel and submit, and FIRE submits.
		for (int i = 0; i < 4; i++) {
			Emu.paint();
			Emu.action(i < 3 ? DOWN : FIRE);
		}
		Utils submit = new Utils("message", null, null);
		submit.next = new Utils("x", new String[] { "type" }, new String[] { "submit" });
		XmlElement x = bob.received(submit).getChild(null, "x");
		// The hidden field's value k is sent back along with the three the user set.
		String[] values = { "kind", "k", "public", "true", "name", "Alice", "color", "g" };
		for (int i = 0; i < values.length; i += 2) {
			assertEquals(values[i + 1], x.findChildren(null, "field", new String[] { "var" }, new String[] { values[i] })[0]
					.getChild(null, "value").getText());
		}

		bob.write("<message to='" + XmppClient.getInstance().jid + "'><x xmlns='jabber:x:data' type='result'><reported>"
				+ "<field var='room'/></reported><item><field var='room'><value>a</value></field></item>"
				+ "<item><field var='room'><value>b</value></field></item></x></message>");
		// A result form with reported fields and two items opens a DataFormPage whose first item
		// shows the first row's value a.
		await(() -> Display2.getInstance().getCurrent() instanceof DataFormPage);
		Emu.paint();
		DataFormPage page = (DataFormPage) Display2.getInstance().getCurrent();
		assertEquals("a", ((TextEditField) page.styleSet.getItems().elementAt(0)).getText());
		bob.socket.close();
	}
}
