/*
 * Parses JSON object text by recursive descent with one cursor, pos, over text: parseValue picks
 * nested object, array, string or bare word from the next character. The public constructor parses
 * the whole text and rejects anything after the closing brace; nested objects use the private
 * constructor, share the text and hand their end position back through pos. text is dropped once
 * parsing ends.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A parsed JSON object. get returns a String for strings and numbers, a JsonObject for objects,
 * a Vector for arrays, a Boolean for true/false and null for null or a missing key. Malformed
 * text throws IllegalArgumentException.
 */
public final class JsonObject {
	private final Hashtable values = new Hashtable();
	private String text;
	private int pos;

	public JsonObject(String text) {
		this.text = text;
		skipSpace();
		parseObject(this);
		skipSpace();
		// For example "{} x" fails here, since after the closing brace and the space the x is
		// still at position 3.
		if (pos != text.length()) {
			throw new IllegalArgumentException("JSON: trailing text at " + pos);
		}
		this.text = null;
	}

	private JsonObject(String text, int pos) {
		this.text = text;
		this.pos = pos;
	}

	public final Object get(String key) {
		return values.get(key);
	}

	private void parseObject(JsonObject target) {
		expect('{');
		skipSpace();
		if (peek() == '}') {
			pos++;
			return;
		}
		while (true) {
			skipSpace();
			String key = parseString();
			skipSpace();
			expect(':');
			Object value = parseValue();
			// A null value is not stored, so get cannot tell a JSON null from a missing key; a
			// repeated key keeps its last value.
			if (value != null) {
				target.values.put(key, value);
			}
			skipSpace();
			if (peek() == '}') {
				pos++;
				return;
			}
			expect(',');
		}
	}

	private Object parseValue() {
		skipSpace();
		char c = peek();
		if (c == '{') {
			// The nested object parses into its own table from the current position; copying its
			// pos back lets this parser continue after the closing brace.
			JsonObject object = new JsonObject(text, pos);
			object.parseObject(object);
			pos = object.pos;
			object.text = null;
			return object;
		}
		if (c == '[') {
			pos++;
			Vector list = new Vector();
			skipSpace();
			if (peek() == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.addElement(parseValue());
				skipSpace();
				if (peek() == ']') {
					pos++;
					return list;
				}
				expect(',');
			}
		}
		if (c == '"') {
			return parseString();
		}
		// A bare word runs up to a structural character, whitespace or quote; numbers stay as
		// their text, and only the first character is checked.
		int start = pos;
		while (pos < text.length() && "{}[],: \t\r\n\"".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		String word = text.substring(start, pos);
		if (word.equals("true") || word.equals("false")) {
			return new Boolean(word.equals("true"));
		}
		if (word.equals("null")) {
			return null;
		}
		if (word.length() == 0 || "-0123456789".indexOf(word.charAt(0)) < 0) {
			throw new IllegalArgumentException("JSON: bad value at " + start);
		}
		return word;
	}

	private String parseString() {
		expect('"');
		StringBuffer sb = new StringBuffer();
		while (true) {
			char c = peek();
			pos++;
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				c = peek();
				pos++;
				switch (c) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					// The four characters after u are read as hex, e.g. 0041 gives A; too few left
					// makes substring throw.
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
	}

	private char peek() {
		// Running off the end here turns an unterminated string, array or object into an
		// IllegalArgumentException.
		if (pos >= text.length()) {
			throw new IllegalArgumentException("JSON: unexpected end");
		}
		return text.charAt(pos);
	}

	private void expect(char c) {
		if (peek() != c) {
			throw new IllegalArgumentException("JSON: expected " + c + " at " + pos);
		}
		pos++;
	}

	private void skipSpace() {
		// Every character up to and including the space, control characters too, counts as
		// whitespace.
		while (pos < text.length() && text.charAt(pos) <= ' ') {
			pos++;
		}
	}
}
