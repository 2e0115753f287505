/*
 * Tests how iq replies reach the callback registered under the request's id, and the signed answer
 * XmppClient builds for the SASL challenge.
 */
package app.ui;

import org.junit.Test;

import static org.junit.Assert.*;

/** Replies reach the request's callback by id, once, until the request times out; the SASL answer. */
public class IqRouterTest {

	/**
	 * Records each call as R or E plus the reply's id, so one string shows which handler ran, for
	 * which request, and how often.
	 */
	static final class Callback extends IqCallback {
		String results = "";

		public void handleResult(XmlElement body) {
			results += "R" + body.getAttribute("id");
		}

		public void handleError(XmlElement body) {
			results += "E" + body.getAttribute("id");
		}
	}

	static XmlElement reply(String type, Stanza request) {
		return XmlParser.parse(("<iq type='" + type + "' id='" + request.getAttribute("id") + "'/>").getBytes());
	}

	@Test
	public void repliesAreRoutedByIdOnceUntilTimeout() throws Exception {
		IqRouter.cinitclone();
		StanzaDispatcher.cinitclone();
		IqRouter router = IqRouter.getInstance();
		IqRouter.registerHandlers();
		Stanza first = new Stanza("a", "get");
		Stanza second = new Stanza("a", "set");
		Stanza late = new Stanza("a", "get");
		Callback a = new Callback(), b = new Callback(), c = new Callback();
		// The timeouts are 10000, -1 and 0, and the 5 ms sleep lets the zero timeout lapse first,
		// so c never hears back.
		router.addCallback(first, a, 10000);
		router.addCallback(second, b, -1);
		router.addCallback(late, c, 0);
		Thread.sleep(5);

		StanzaDispatcher.dispatch(reply("result", first));
		// The repeated reply to first must not reach a again.
		StanzaDispatcher.dispatch(reply("result", first));
		StanzaDispatcher.dispatch(reply("error", second));
		StanzaDispatcher.dispatch(reply("result", late));

		assertEquals("R" + first.getAttribute("id"), a.results);
		assertEquals("E" + second.getAttribute("id"), b.results);
		assertEquals("", c.results);
		assertFalse(first.getAttribute("id").equals(second.getAttribute("id")));
	}

	@Test
	public void saslResponseIsSignedWithTheSecret() {
		Settings.appKey = "KEY";
		Settings.appSecret = "SECRET";
		String response = XmppClient.saslResponse("version=1&method=auth.xmpp_login&nonce=N0NCE", "abc-100001");
		// call_id is made at run time, so it is cut out of the response and reused in the expected
		// string.
		String callId = response.substring(response.indexOf("call_id=") + 8, response.indexOf("&nonce"));
		// The signature hashes the parameters sorted by name as name=value with no separators,
		// then the secret.
		String sig = TextCodec.digest("api_key=KEYcall_id=" + callId
				+ "method=auth.xmpp_loginnonce=N0NCEsession_key=abc-100001v=1.0SECRET", "md5");
		assertEquals("method=auth.xmpp_login&api_key=KEY&call_id=" + callId
				+ "&nonce=N0NCE&session_key=abc-100001&v=1.0&sig=" + sig, response);
	}
}
