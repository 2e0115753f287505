/*
 * Drives a logged-in roster session in the emulator and checks the one-to-one chat screen against
 * a plain XMPP peer that writes raw stanzas. setUp logs alice in, waits until bob's row sits in
 * the Friends group, shows the roster and empties the shared call log. open() then selects bob's
 * row and opens his chat, say() makes the peer send a message, and texts() and shows() read what
 * the message list holds. recorder puts a logging proxy in front of the emulator or device, so
 * each test that swaps one in restores the original in a finally block. tearDown closes every chat
 * still held in RosterScreen.chatScreens.
 */
package app.ui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;


import static app.ui.ChatJobsTest.await;
import static app.ui.ChatJobsTest.field;
import static org.junit.Assert.*;

/**
 * A chat with a friend (jobs 7 and 8): opened from the roster, the friend being a plain XMPP peer.
 */
public class MessageScreenTest {
	RosterScreen roster;
	/**
	 * carolPeer is set only by the chat-switching test, so tearDown checks it for null before
	 * leaving.
	 */
	ChatJobsTest.Peer peer, carolPeer;
	Contact2 bob;
	/** Calls made on the emulator and the device: method name and first argument. */
	static final Vector calls = new Vector();

	/** Stands in front of target and notes each call before passing it on. */
	static Object recorder(Class type, final Object target) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
				// An entry is the method name, a space, then the first argument, or nothing after
				// the space when there are no arguments; vibrate(200) logs "vibrate 200", which
				// the tests look for with calls.contains.
				calls.addElement(m.getName() + " " + (args == null ? "" : args[0]));
				// platformRequest returns false without reaching the target, so following a link
				// only records its URL; every other call goes on to the target with the same
				// arguments.
				return m.getName().equals("platformRequest") ? Boolean.FALSE : m.invoke(target, args);
			}
		});
	}

	@Before
	public void setUp() throws Exception {
		Emu.start();
		StartScreensTest.servers();
		roster = RosterScreenTest.login("alice@example.com");
		bob = RosterScreenTest.contact("bob@example.com");
		peer = new ChatJobsTest.Peer("bob@example.com");
		// The group is fetched twice because open can return null until the roster has built it;
		// await keeps checking until bob's row is there.
		await(() -> GroupScreen.open("Friends", roster.contactList, false) != null
				&& GroupScreen.open("Friends", roster.contactList, false).getEntry(bob) != null);
		Display2.getInstance().showScreen(roster, true);
		// Setup calls are dropped here, so the log holds only what the test itself sets off.
		calls.removeAllElements();
	}

	@After
	public void tearDown() throws Exception {
		peer.leave();
		if (carolPeer != null) {
			carolPeer.leave();
		}
		// a chat left open would outlive the session (the next login makes new contacts)
		for (java.util.Enumeration e = RosterScreen.chatScreens.elements(); e.hasMoreElements();) {
			MessageScreen chat = (MessageScreen) e.nextElement();
			// Each chat is closed through its close command, the same path a user takes.
			chat.onItemSelected2(chat.closeCommand);
		}
	}

	MessageScreen open() throws Exception {
		Emu.paint();
		GroupScreen friends = GroupScreen.open("Friends", roster.contactList, false);
		// Bob's row is selected before the chat opens, and openChatWith files the new screen in
		// chatScreens under the peer's jid.
		RosterScreenTest.select(roster.contactList, friends, friends.getEntry(bob));
		roster.openChatWith(peer.jid);
		MessageScreen chat = (MessageScreen) RosterScreen.chatScreens.get(peer.jid);
		assertSame(chat, Display2.getInstance().getCurrent());
		Emu.paint();
		return chat;
	}

	void say(String text) throws Exception {
		// The stanza is a chat-type message addressed to the client's own jid, as bob would send
		// it.
		peer.write("<message to='" + XmppClient.getInstance().jid + "' type='chat'><body>" + text + "</body></message>");
	}

	static Vector texts(MessageScreen chat) throws Exception {
		Vector items = ((ItemList) field(chat, "messageList")).getItems();
		Vector texts = new Vector();
		for (int i = 0; i < items.size(); i++) {
			// The list can hold items that are not MessageItems; only MessageItems are counted, so
			// sizes cover messages alone.
			if (items.elementAt(i) instanceof MessageItem) {
				texts.addElement(((MessageItem) items.elementAt(i)).content);
			}
		}
		return texts;
	}

	static boolean shows(MessageScreen chat, String text) throws Exception {
		Vector texts = texts(chat);
		for (int i = 0; i < texts.size(); i++) {
			// The match is by suffix, so a content that ends with the text counts even when
			// something comes before it.
			if (((String) texts.elementAt(i)).endsWith(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void incomingMessageShowsInTheOpenChatAndItsLinkOpens() throws Exception {
		MessageScreen chat = open();
		say("see http://example.com/a");
		await(() -> shows(chat, "see http://example.com/a"));
		// A message that arrives while its chat is open leaves the unread count at 0.
		assertEquals(0, bob.getUnreadCount(peer.jid));
		Label link = (Label) ((java.util.Hashtable) field(chat, "linkTable")).get("http://example.com/a");
		assertTrue(chat.openMenu.getItems().contains(link));
		b.msonar.SMidlet.instance = new b.msonar.SMidlet();
		MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) recorder(MicroEmulator.class, emulator));
		try {
			chat.onItemSelected2(link);
		} finally {
			MIDletBridge.setMicroEmulator(emulator);
			b.msonar.SMidlet.instance = null;
		}
		assertTrue(calls.contains("platformRequest http://example.com/a"));
	}

	@Test
	public void sentMessageShowsAndClearAndCloseEndTheChat() throws Exception {
		MessageScreen chat = open();
		Emu.action(Canvas.FIRE);
		await(() -> Emu.display().getCurrent() instanceof ChatTextBox);
		ChatTextBox box = (ChatTextBox) Emu.display().getCurrent();
		box.setString("hello bob");
		box.commandAction((Command) field(box, "sendCommand"), box);
		assertTrue(shows(chat, "hello bob"));
		chat.onItemSelected2((Component) field(chat, "clearCommand"));
		assertEquals(0, texts(chat).size());
		chat.onItemSelected2(chat.closeCommand);
		assertNull(RosterScreen.chatScreens.get(peer.jid));
		assertFalse(Display2.getInstance().getScreens().contains(chat));
	}

	@Test
	public void longMessageOpensInFull() throws Exception {
		MessageScreen chat = open();
		StringBuffer text = new StringBuffer();
		// 300 pieces " word0" to " word299" make a long text; the last one, word299, marks the
		// message in the list.
		for (int i = 0; i < 300; i++) {
			text.append(" word").append(i);
		}
		say(text.toString());
		await(() -> shows(chat, "word299"));
		Emu.paint();
		// the cut message's Actions key opens it in full
		ItemList list = (ItemList) field(chat, "messageList");
		for (int i = 0; i < list.getItems().size(); i++) {
			if (list.getItems().elementAt(i) instanceof MessageItem
					&& ((MessageItem) list.getItems().elementAt(i)).content.endsWith("word299")) {
				list.setSelectedIndex(i);
			}
		}
		Emu.key(-6);
		assertTrue(Display2.getInstance().getCurrent() instanceof ReplyScreen);
		Emu.paint();
		assertTrue(Display2.getInstance().getCurrent().getItems().size() > 0);
	}

	@Test
	public void leftAndRightSwitchBetweenOpenChats() throws Exception {
		carolPeer = new ChatJobsTest.Peer("carol@example.com");
		Contact2 carol = RosterScreenTest.contact("carol@example.com");
		MessageScreen bobChat = open();
		await(() -> GroupScreen.open("Friends", roster.contactList, false).getEntry(carol) != null);
		GroupScreen friends = GroupScreen.open("Friends", roster.contactList, false);
		RosterScreenTest.select(roster.contactList, friends, friends.getEntry(carol));
		roster.openChatWith(carolPeer.jid);
		MessageScreen carolChat = (MessageScreen) RosterScreen.chatScreens.get(carolPeer.jid);
		// LEFT steps from carol's chat back to bob's, and RIGHT steps forward to carol's again.
		Emu.action(Canvas.LEFT);
		assertSame(bobChat, Display2.getInstance().getCurrent());
		Emu.action(Canvas.RIGHT);
		assertSame(carolChat, Display2.getInstance().getCurrent());
	}

	@Test
	public void newMessageVibratesAndBeepsOnlyAsTheSettingsAllow() throws Exception {
		b.msonar.SMidlet.display = Emu.display();
		Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) recorder(Device.class, device));
		AppSettings settings = AppSettings.getInstance();
		try {
			settings.soundEffects = true;
			settings.soundMuted = false;
			// each play() loads the sound anew (MicroEmulator has no MP3 decoder to go further)
			Object sound = field(SoundPlayer.getInstance(), "is");
			say("ping");
			await(() -> calls.contains("vibrate 200"));
			// A change in the player's "is" field shows that play() ran for the message.
			await(() -> field(SoundPlayer.getInstance(), "is") != sound);
			calls.removeAllElements();
			settings.soundEffects = false;
			settings.soundMuted = true;
			Object again = field(SoundPlayer.getInstance(), "is");
			int unread = bob.getUnreadCount(peer.jid);
			say("pong");
			// The unread count going up by one shows that the second message was handled, and the
			// sleep leaves time for any alert before the checks that none came.
			await(() -> bob.getUnreadCount(peer.jid) == unread + 1);
			Thread.sleep(200);
			assertFalse(calls.contains("vibrate 200"));
			assertSame(again, field(SoundPlayer.getInstance(), "is"));
		} finally {
			DeviceFactory.setDevice(device);
			settings.soundEffects = true;
			settings.soundMuted = false;
			bob.clearUnread(peer.jid);
		}
	}

	@Test
	public void historyKeepsTheConfiguredNumberOfMessages() throws Exception {
		// The stored size is read with "30" as the default and put back in finally.
		String size = Settings.getInstance().get(Settings.HISTORY_SIZE, "30");
		Settings.getInstance().put(Settings.HISTORY_SIZE, "2");
		try {
			MessageScreen chat = open();
			say("one");
			say("two");
			say("three");
			await(() -> shows(chat, "three"));
			Vector texts = texts(chat);
			// With a size of 2, three messages leave "two" and "three", so "one" has been dropped.
			assertEquals(2, texts.size());
			assertTrue(((String) texts.elementAt(0)).endsWith("two"));
			chat.onItemSelected2(chat.closeCommand);
		} finally {
			Settings.getInstance().put(Settings.HISTORY_SIZE, size);
		}
	}
}
