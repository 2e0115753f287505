package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Turns the UTF-8 byte stream of an XMPP connection into one element per stanza.
 */
public final class StreamReader {
	private final XmlParser parser;

	public StreamReader(InputStream in) {
		InputStreamReader reader;
		try {
			// XMPP streams are UTF-8; the platform's default encoding is used only when UTF-8 is
			// not supported.
			reader = new InputStreamReader(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(in);
		}
		parser = new XmlParser(reader);
	}

	public final boolean ready() throws IOException {
		return parser.ready();
	}

	/**
	 * Blocks until a whole stanza has arrived; null when the stream ends.
	 */
	public final XmlElement read() throws IOException {
		return parser.next();
	}
}
