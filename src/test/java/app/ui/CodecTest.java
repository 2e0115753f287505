/*
 * Checks the codecs the logins rely on against fixed expected strings: Base64 both ways, MD5
 * digests as lowercase hex, percent-encoding, and a JSON object parser, with both the inputs it
 * accepts and the ones it rejects.
 */
package app.ui;

import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** Base64, MD5 hex, URL encoding and JSON, as the logins use them. */
public class CodecTest {

	@Test
	public void base64() throws Exception {
		// Each prefix of "foobar" leaves 0, 1 or 2 bytes over a multiple of three, so the codes
		// cover no padding, two '=' and one '='.
		String[] plain = { "", "f", "fo", "foo", "foob", "fooba", "foobar" };
		String[] coded = { "", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy" };
		for (int i = 0; i < plain.length; i++) {
			assertEquals(coded[i], new String(Base64.encode(plain[i].getBytes())));
			assertEquals(plain[i], new String(Base64.decode(coded[i])));
		}
		// Every byte value from 0 to 255 must survive an encode followed by a decode.
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		assertArrayEquals(all, Base64.decode(new String(Base64.encode(all))));
		// A trailing newline after the padding is ignored on decode.
		assertEquals("en", new String(Base64.decode("ZW4=\n")));
	}

	@Test
	public void md5AndUrlEncoding() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", TextCodec.digest("", "md5"));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6",
				TextCodec.digest("The quick brown fox jumps over the lazy dog", "md5"));
		// Space becomes %20 rather than +, the e-acute becomes its two UTF-8 bytes, and -_.~ are
		// left as they are.
		assertEquals("a%2Bb%20c%26d%3D%C3%A9-_.~", TextCodec.urlEncode("a+b c&d=\u00e9-_.~"));
	}

	@Test
	public void json() {
		JsonObject o = new JsonObject(" {\"session_key\":\"k-1\",\"uid\":100001,\"ok\":true,\"none\":null,"
				+ "\"r\":{\"update\":{\"status\":\"0\"}},\"list\":[1,\"a\\\"b\\u00e9\",{}]} ");
		assertEquals("k-1", o.get("session_key"));
		// A JSON number comes back as its text, so 100001 reads as "100001".
		assertEquals("100001", o.get("uid"));
		assertEquals(Boolean.TRUE, o.get("ok"));
		assertNull(o.get("none"));
		assertNull(o.get("error_code"));
		assertEquals("0", ((JsonObject) ((JsonObject) o.get("r")).get("update")).get("status"));
		Vector list = (Vector) o.get("list");
		assertEquals("a\"b\u00e9", list.elementAt(1));
		assertTrue(list.elementAt(2) instanceof JsonObject);
		String[] bad = { "", "ERROR", "{\"a\":}", "{\"a\":1", "{\"a\":1} x", "{a:1}" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new JsonObject(bad[i]);
				fail(bad[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
