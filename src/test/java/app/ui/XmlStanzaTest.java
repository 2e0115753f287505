/*
 * Exercises the XML layer end to end: StreamReader cuts a byte stream into stanzas however the
 * bytes arrive, XmlParser reads back what Stanza writes, EventBus delivers to a single unique
 * subscription, and StanzaDispatcher hands parsed stanzas to registered and temporary handlers by
 * pattern.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** The XML layer: parsing the stream into stanzas, writing them, and matching them to handlers. */
public class XmlStanzaTest {

	/** Hands out its bytes a few at a time, as a socket does. */
	static InputStream trickle(String text, final int chunk) throws IOException {
		// Every read is capped at chunk bytes, so the reader must cope with tags, entities and
		// multi-byte UTF-8 split across reads.
		return new ByteArrayInputStream(text.getBytes("UTF-8")) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, chunk));
			}
		};
	}

	@Test
	public void streamIsCutIntoStanzasWhateverTheChunks() throws Exception {
		String stream = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
				+ "<message from='b@x/r' type='chat'><body>a &lt;b&gt; &amp; &#233;\u00e9</body>"
				+ "<x xmlns='jabber:x:event'><composing/></x></message><!-- note -->"
				+ "<presence from=\"c@x\"/><iq id='1'><![CDATA[<raw>]]></iq></stream:stream>";
		// Runs twice, with chunk 1 and then chunk 7; the next step, 13, ends the loop.
		for (int chunk = 1; chunk <= 7; chunk += 6) {
			StreamReader reader = new StreamReader(trickle(stream, chunk));
			// The first read yields the message, so the declaration and the stream opening are not
			// returned as stanzas.
			XmlElement message = reader.read();
			assertEquals("message", message.name);
			assertEquals("jabber:client", message.namespace);
			// Named entities, the numeric reference and the literal character all decode to the
			// same text.
			assertEquals("a <b> & \u00e9\u00e9", message.getChild("jabber:client", "body").getText());
			assertNotNull(message.getChildByPath(new String[] { "jabber:x:event", "jabber:x:event" },
					new String[] { "x", "composing" }));
			// The x element declares its own namespace, so looking it up under the stream's
			// default finds nothing.
			assertNull(message.getChild("jabber:client", "x"));
			assertEquals("c@x", reader.read().getAttribute("from"));
			// The comment is skipped, and CDATA content comes back as raw text.
			assertEquals("<raw>", reader.read().getText());
			// The closing stream tag ends the stanzas with null.
			assertNull(reader.read());
		}
	}

	@Test
	public void writtenStanzaParsesBackTheSame() {
		Stanza iq = new Stanza("a@b", "set");
		XmlElement item = iq.addChild("jabber:iq:roster", "query").addChild(null, "item");
		// Both quote kinds and markup characters must be escaped on writing for the round trip to
		// give the same value.
		item.setAttribute("name", "O'Neil \"<&>\"");
		item.addTextChild(null, "group", "R&D");
		XmlElement back = XmlParser.parse(iq.toBytes());
		assertEquals(iq.getAttribute("id"), back.getAttribute("id"));
		XmlElement parsed = back.getChildByPath(new String[] { "jabber:iq:roster", "jabber:iq:roster" },
				new String[] { "query", "item" });
		assertEquals("O'Neil \"<&>\"", parsed.getAttribute("name"));
		assertEquals("R&D", parsed.getChild(null, "group").getText());
		// findChildren also matches attribute values, here the xmlns declaration.
		assertEquals(1, back.findChildren("jabber:iq:roster", "query", new String[] { "xmlns" },
				new String[] { "jabber:iq:roster" }).length);
	}

	@Test
	public void truncatedStanzaFails() throws Exception {
		try {
			// The input ends inside body, so read must throw rather than return a partial stanza.
			new StreamReader(trickle("<message><body>cut", 3)).read();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void uniqueSubscriptionsHearOnlyTheirOwnEvent() {
		final StringBuffer heard = new StringBuffer();
		RosterCallback[] subs = new RosterCallback[2];
		for (int i = 0; i < 2; i++) {
			final String name = "" + i;
			subs[i] = EventBus.subscribeUnique(new EventHandler() {
				public void onEvent(String channel, Object payload) {
					heard.append(name).append(payload);
				}
			});
		}
		EventBus.publishTo(subs[0], "a");
		EventBus.publishTo(subs[1], "b");
		// "0a1b" shows that each event reached only its own subscriber, once.
		assertEquals("0a1b", heard.toString());
	}

	static final class Recorder implements PacketHandler {
		final Vector got = new Vector();

		public void onMessage(XmlElement stanza) {
			got.addElement(stanza);
		}
	}

	@Test
	public void dispatcherHandsStanzasToMatchingPatterns() {
		StanzaDispatcher.cinitclone();
		Utils invite = new Utils("message", null, null);
		// The pattern is a chain: a message, holding an x in the muc#user namespace, holding an
		// invite.
		invite.next = new Utils("x", new String[] { "xmlns" }, new String[] { "http://jabber.org/protocol/muc#user" });
		invite.next.next = new Utils("invite", null, null);
		Recorder invites = new Recorder();
		RosterCallback handle = StanzaDispatcher.register(invite, invites);
		// A null value asks for the id attribute to be present with any value, so the iq without
		// an id is not delivered.
		Utils anyIdResult = new Utils("iq", new String[] { "type", "id" }, new String[] { "result", null });
		Recorder once = new Recorder();
		StanzaDispatcher.addTemporaryHandler(anyIdResult, once);

		XmlElement plain = XmlParser.parse("<message><x xmlns='http://jabber.org/protocol/muc#user'/></message>".getBytes());
		XmlElement withInvite = XmlParser.parse(
				"<message><x xmlns='http://jabber.org/protocol/muc#user'><invite from='a'/></x></message>".getBytes());
		// Without an invite the plain message does not match the chain.
		StanzaDispatcher.dispatch(plain);
		StanzaDispatcher.dispatch(withInvite);
		StanzaDispatcher.dispatch(XmlParser.parse("<iq type='result'/>".getBytes()));
		StanzaDispatcher.dispatch(XmlParser.parse("<iq type='result' id='7'/>".getBytes()));
		StanzaDispatcher.dispatch(XmlParser.parse("<iq type='result' id='8'/>".getBytes()));
		// After unregistering, the second invite must not reach the recorder; with only id 7 in
		// once, the temporary handler served only the first match.
		handle.unregister();
		StanzaDispatcher.dispatch(withInvite);

		assertEquals(1, invites.got.size());
		assertSame(withInvite, invites.got.elementAt(0));
		assertEquals(1, once.got.size());
		assertEquals("7", ((XmlElement) once.got.elementAt(0)).getAttribute("id"));
	}
}
