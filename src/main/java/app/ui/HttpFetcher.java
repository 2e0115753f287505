/*
 * Downloads a URL's whole response body as a String, over HttpConnection or, in fetchSecureText,
 * HttpsConnection. Each byte becomes one char, and any failure appends ERROR to whatever was
 * already read.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public final class HttpFetcher {

	public static String fetchText(String url) {

		HttpConnection c = null;
		DataInputStream is = null;

		StringBuffer ret = new StringBuffer();
		try {
			int ch;
			c = (HttpConnection) Connector.open(url);
			is = new DataInputStream(c.openInputStream());
			// Bytes are not decoded, so the UTF-8 pair 0xC3 0xA9 becomes the two chars U+00C3 and
			// U+00A9.
			while ((ch = is.read()) != -1) {
				ret.append((char) ch);
			}
		} catch (Exception e) {
			// Partial data stays, so a read failing after 10 bytes returns those 10 chars followed
			// by ERROR.
			ret.append("ERROR");
		} finally {
			// Closes the connection and then the stream; any IOException from closing is
			// discarded.
			try {
				if (c != null) {
					c.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return ret.toString();
	}
	
	static public String fetchSecureText(String url) {
		
		Connection c = null;
		DataInputStream is = null;

		StringBuffer ret = new StringBuffer();
		try {
			int ch;
			// The cast requires an https URL; otherwise the result is just ERROR, and the opened
			// connection is still closed below.
			c = Connector.open(url);
			is = new DataInputStream(((HttpsConnection) c).openInputStream());
			while ((ch = is.read()) != -1) {
				ret.append((char) ch);
			}
		} catch (Exception e) {
			ret.append("ERROR");
		} finally {
			try {
				if (c != null) {
					c.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return ret.toString();
	}

	static public void cinitclone() {
		char[] letters = { '\u05d0', '\u05d1', '\u05d2', '\u05d3', '\u05d4',
				'\u05d5', '\u05d6', '\u05d7', '\u05d8', '\u05d9', '\u05da',
				'\u05db', '\u05dc', '\u05dd', '\u05de', '\u05df', '\u05e0',
				'\u05e1', '\u05e2', '\u05e3', '\u05e4', '\u05e5', '\u05e6',
				'\u05e7', '\u05e8', '\u05e9', '\u05ea' };
	}

	static {
		Static.regClass(43);
		cinitclone();
	}
}
