/* Part of the chat server stand-in (XmppServer): a small XML element and a reader that cuts an XMPP stream
   into its stream headers and top-level stanzas. */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds, prints and reads XML elements. Reader.next() cuts the character stream into tag and text
 * tokens and rebuilds elements on a stack. It returns each top-level stanza once its end tag
 * arrives, and a stream header at once, since that header's end tag only closes the stream.
 * toString() writes attributes in single quotes and escapes text, and unesc() turns entities back
 * into characters.
 */
final class Xml {
	private static final Pattern ATTR = Pattern.compile("([^\\s=/]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	final String name;
	final Map<String, String> attrs = new LinkedHashMap<>();
	final List<Xml> children = new ArrayList<>();
	String text = "";

	Xml(String name) {
		this.name = name;
	}

	Xml(String name, String xmlns) {
		this(name);
		set("xmlns", xmlns);
	}

	String local() {
		return name.substring(name.indexOf(':') + 1);
	}

	String get(String attr) {
		return attrs.get(attr);
	}

	Xml set(String attr, String value) {
		if (value == null) {
			attrs.remove(attr);
		} else {
			attrs.put(attr, value);
		}
		return this;
	}

	/** Adds a child and returns it. */
	Xml add(Xml child) {
		children.add(child);
		return child;
	}

	Xml add(String name, String xmlns) {
		return add(new Xml(name, xmlns));
	}

	Xml text(String t) {
		text = t == null ? "" : t;
		return this;
	}

	/** The first child of this local name, or null. */
	Xml child(String local) {
		for (Xml c : children) {
			if (c.local().equals(local)) {
				return c;
			}
		}
		return null;
	}

	String childText(String local) {
		Xml c = child(local);
		return c == null ? null : c.text;
	}

	Xml copy() {
		Xml x = new Xml(name).text(text);
		x.attrs.putAll(attrs);
		for (Xml c : children) {
			x.add(c.copy());
		}
		return x;
	}

	public String toString() {
		StringBuilder b = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
		}
		if (children.isEmpty() && text.isEmpty()) {
			return b.append("/>").toString();
		}
		b.append('>').append(esc(text));
		for (Xml c : children) {
			b.append(c);
		}
		return b.append("</").append(name).append('>').toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static String unesc(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0, j; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '&' || (j = s.indexOf(';', i)) < 0) {
				b.append(c);
				continue;
			}
			String e = s.substring(i + 1, j);
			i = j;
			// An unknown entity is kept as written, whereas a conforming XML parser rejects it as
			// an error.
			b.append(e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\""
					: e.equals("apos") ? "'" : e.startsWith("#x") ? new String(Character.toChars(Integer.parseInt(e.substring(2), 16)))
					: e.startsWith("#") ? new String(Character.toChars(Integer.parseInt(e.substring(1)))) : "&" + e + ";");
		}
		return b.toString();
	}

	/** Reads one connection's stream. */
	static final class Reader {
		private final BufferedReader in;
		private int ahead = -1;

		Reader(InputStream s) {
			in = new BufferedReader(new InputStreamReader(s, StandardCharsets.UTF_8));
		}

		/** The next stream header (an element named *:stream, without children) or stanza; null when the stream ends. */
		Xml next() throws IOException {
			Deque<Xml> open = new ArrayDeque<>();
			for (String tok; (tok = token()) != null;) {
				if (!tok.startsWith("<")) {
					if (!open.isEmpty()) {
						open.peek().text += unesc(tok);
					}
				} else if (tok.startsWith("</")) {
					if (open.isEmpty()) {
						return null;
					}
					Xml done = open.pop();
					if (open.isEmpty()) {
						return done;
					}
				} else if (!tok.startsWith("<?") && !tok.startsWith("<!")) {
					boolean empty = tok.endsWith("/>");
					String body = tok.substring(1, tok.length() - (empty ? 2 : 1)).trim();
					int sp = body.replaceAll("\\s", " ").indexOf(' ');
					Xml e = new Xml(sp < 0 ? body : body.substring(0, sp));
					for (Matcher m = ATTR.matcher(sp < 0 ? "" : body.substring(sp)); m.find();) {
						e.attrs.put(m.group(1), unesc(m.group(2) != null ? m.group(2) : m.group(3)));
					}
					if (open.isEmpty() && e.local().equals("stream")) {
						return e;
					}
					if (!open.isEmpty()) {
						open.peek().add(e);
					}
					if (!empty) {
						open.push(e);
					} else if (open.isEmpty()) {
						return e;
					}
				}
			}
			return null;
		}

		/** A tag ("<...>", quotes respected) or a run of text. */
		private String token() throws IOException {
			int c = ahead >= 0 ? ahead : in.read();
			ahead = -1;
			if (c < 0) {
				return null;
			}
			StringBuilder b = new StringBuilder().append((char) c);
			if (c == '<') {
				for (char q = 0; (c = in.read()) >= 0;) {
					b.append((char) c);
					if (q != 0) {
						q = c == q ? 0 : q;
					} else if (c == '"' || c == '\'') {
						q = (char) c;
					} else if (c == '>') {
						return b.toString();
					}
				}
				return null;
			}
			while ((c = in.read()) >= 0 && c != '<') {
				b.append((char) c);
			}
			ahead = c;
			return b.toString();
		}
	}
}
