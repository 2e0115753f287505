/*
 * Turns a character stream into XmlElement trees, reading one character at a time with one
 * character of push-back. next skips text, declarations and comments between top-level elements.
 * readStartTag reads a name and attributes, readContent recurses through nested elements and
 * gathers text, and decode resolves entities. The stream:stream start tag only records the default
 * namespace for later elements, and an end tag at top level makes next return null.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads XML from a character stream one top-level element at a time. A stream:stream start tag is
 * not returned: it sets the namespace its children inherit, and its end tag ends the input.
 */
public final class XmlParser {
	public static int position;
	public static int depth;
	public static char[] buffer;

	private final Reader in;
	/**
	 * -2 means nothing is pushed back; -1 cannot serve, because read returns it for end of stream.
	 */
	private int pushedBack = -2;
	private String defaultNs;

	static {
		Static.regClass(9);
		cinitclone();
	}

	public XmlParser(Reader in) {
		this.in = in;
	}

	public static XmlElement parse(byte[] data) {
		try {
			// Only the first top-level element is returned; an IOException, including an unknown
			// encoding, gives null.
			return new XmlParser(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8")).next();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * True when a character can be read without blocking.
	 */
	public final boolean ready() throws IOException {
		return pushedBack != -2 || in.ready();
	}

	/**
	 * Returns the next complete top-level element, or null at the end of the stream.
	 */
	public final XmlElement next() throws IOException {
		while (true) {
			int c;
			// Text before the next '<' is dropped, and reaching end of stream here is a normal
			// end, not an error.
			while ((c = read()) != '<') {
				if (c == -1) {
					return null;
				}
			}
			c = read();
			if (c == '?' || c == '!') {
				skipMarkup(c);
			} else if (c == '/') {
				readUntil('>');
				return null;
			} else {
				pushedBack = c;
				XmlElement element = new XmlElement(defaultNs, null);
				if (readStartTag(element)) {
					return element;
				}
				// An open stream:stream is not read to its end. Its namespace becomes the default,
				// and its children come back one by one from later passes of this loop.
				if (element.name.equals("stream:stream")) {
					defaultNs = element.namespace;
				} else {
					readContent(element);
					return element;
				}
			}
		}
	}

	private int read() throws IOException {
		int c = pushedBack;
		if (c != -2) {
			pushedBack = -2;
			return c;
		}
		return in.read();
	}

	private String readUntil(char end) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = read()) != end) {
			if (c == -1) {
				throw new IOException("unexpected end");
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Skips a processing instruction, comment, CDATA-less declaration; returns CDATA content.
	 */
	private String skipMarkup(int first) throws IOException {
		// The first '>' may lie inside CDATA or a comment, so pieces are joined back with '>'
		// until the real end. Example: <![CDATA[a>b]]> first gives "[CDATA[a", then
		// "[CDATA[a>b]]", and returns "a>b".
		String s = readUntil('>');
		if (first == '!' && s.startsWith("[CDATA[")) {
			while (!s.endsWith("]]")) {
				s = s + '>' + readUntil('>');
			}
			return s.substring(7, s.length() - 2);
		}
		if (first == '!' && s.startsWith("--")) {
			while (!s.endsWith("--")) {
				s = s + '>' + readUntil('>');
			}
		}
		return "";
	}

	/**
	 * Reads name and attributes; returns true for an empty element tag.
	 */
	private boolean readStartTag(XmlElement element) throws IOException {
		StringBuffer name = new StringBuffer();
		int c;
		// The name stops at '>', '/', whitespace or end of stream (-1 is below ' '); c keeps that
		// character for the attribute loop.
		while ((c = read()) != '>' && c != '/' && c > ' ') {
			name.append((char) c);
		}
		element.name = name.toString();
		while (true) {
			while (c <= ' ' && c != -1) {
				c = read();
			}
			if (c == '>') {
				return false;
			}
			if (c == '/') {
				readUntil('>');
				return true;
			}
			if (c == -1) {
				throw new IOException("unexpected end");
			}
			// Pushing the first name character back lets readUntil('=') read the whole attribute
			// name.
			pushedBack = c;
			String attr = readUntil('=').trim();
			while ((c = read()) != '"' && c != '\'') {
				if (c == -1) {
					throw new IOException("unexpected end");
				}
			}
			String value = decode(readUntil((char) c));
			// Only a plain xmlns sets the namespace; prefixed ones such as xmlns:stream stay
			// attributes.
			if (attr.equals("xmlns")) {
				element.namespace = value;
			} else {
				element.setAttribute(attr, value);
			}
			c = read();
		}
	}

	private void readContent(XmlElement element) throws IOException {
		StringBuffer text = new StringBuffer();
		while (true) {
			int c = read();
			if (c == -1) {
				throw new IOException("unexpected end");
			}
			if (c != '<') {
				text.append((char) c);
				continue;
			}
			c = read();
			// Any end tag closes the current element; its name is not compared with the start tag.
			if (c == '/') {
				readUntil('>');
				break;
			} else if (c == '?' || c == '!') {
				text.append(skipMarkup(c));
			} else {
				pushedBack = c;
				XmlElement child = new XmlElement(element.namespace, null);
				if (!readStartTag(child)) {
					readContent(child);
				}
				element.appendChild(child);
			}
		}
		String s = decode(text.toString());
		// Whitespace-only text is kept only when there are no children: <a> </a> keeps " ", while
		// <a> <b/> </a> drops both spaces.
		if (s.trim().length() > 0 || element.getChildren().length == 0 && s.length() > 0) {
			element.setText(s);
		}
	}

	private static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.substring(0, amp));
		for (int i = amp; i < s.length(); i++) {
			char c = s.charAt(i);
			int semi;
			if (c != '&' || (semi = s.indexOf(';', i)) < 0) {
				sb.append(c);
				continue;
			}
			String entity = s.substring(i + 1, semi);
			// #x and # give hex and decimal code points, so #x41 and #65 both give 'A'; unknown
			// names are written back as they were.
			if (entity.equals("lt")) sb.append('<');
			else if (entity.equals("gt")) sb.append('>');
			else if (entity.equals("amp")) sb.append('&');
			else if (entity.equals("quot")) sb.append('"');
			else if (entity.equals("apos")) sb.append('\'');
			else if (entity.startsWith("#x")) sb.append((char) Integer.parseInt(entity.substring(2), 16));
			else if (entity.startsWith("#")) sb.append((char) Integer.parseInt(entity.substring(1)));
			else sb.append('&').append(entity).append(';');
			i = semi;
		}
		return sb.toString();
	}

	public static void cinitclone() {
		position = 0;
		depth = 0;
		buffer = null;
	}
}
