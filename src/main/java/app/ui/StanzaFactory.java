package app.ui;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Helpers for stanzas and text: replies, splitting, links, the keypad letters, contact order.
 */
public final class StanzaFactory {
	public static Timer timer;
	public static char[][] keyChars;
	public static Hashtable registry;
	public static Hashtable builders;

	static {
		Static.regClass(7);
		cinitclone();
	}

	/**
	 * An iq result to the sender with the same id.
	 */
	public static Stanza createReply(XmlElement request) {
		// Addressed to the request's sender, with the request's id and type "result".
		Stanza reply = new Stanza("iq", request.getAttribute("from"), "result", request.getAttribute("id"));
		return reply;
	}

	public static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		// Empty parts are kept and the result is never empty: "a,,b" gives "a", "", "b", and ""
		// gives one empty part.
		for (int i; (i = text.indexOf(separator, start)) >= 0; start = i + 1) {
			parts.addElement(text.substring(start, i));
		}
		parts.addElement(text.substring(start));
		return parts;
	}

	public static Vector split(char[] text, char separator) {
		return split(new String(text), separator);
	}

	public static char[] toChars(byte[] utf8) {
		try {
			return new String(utf8, "UTF-8").toCharArray();
		} catch (UnsupportedEncodingException e) {
			// Without UTF-8 support the platform's default encoding is used.
			return new String(utf8).toCharArray();
		}
	}

	/**
	 * The http:// and https:// addresses in the text, each up to the next white space.
	 */
	public static Vector findLinks(String text) {
		Vector links = new Vector();
		int start = 0;
		while (true) {
			int http = text.indexOf("http://", start);
			int https = text.indexOf("https://", start);
			// Takes whichever scheme appears first from start.
			if (http < 0 || https >= 0 && https < http) {
				http = https;
			}
			if (http < 0) {
				return links;
			}
			int end = http;
			// A link ends at the first space or control character, or at the end of the text.
			while (end < text.length() && text.charAt(end) > ' ') {
				end++;
			}
			links.addElement(text.substring(http, end));
			// The search goes on after the link, so each address is found once.
			start = end;
		}
	}

	/**
	 * An address "name@domain": something before and after the @, no spaces.
	 */
	public static boolean isValidAddress(String text) {
		int at = text.indexOf('@');
		// "a@b" passes, "@b" and "a@" do not; a second @ is not checked.
		return at > 0 && at < text.length() - 1 && text.indexOf(' ') < 0;
	}

	/**
	 * Online contacts first, then by display name.
	 */
	public static boolean precedes(Contact2 a, Contact2 b) {
		if (a.isOnline() != b.isOnline()) {
			// Online before offline; after that compareTo decides, and equal contacts precede each
			// other.
			return a.isOnline();
		}
		return a.compareTo(b) <= 0;
	}

	public static void cinitclone() {
		timer = Scheduler.timer;
		// Row k belongs to keypad key k: its letters in cycling order, then the digit.
		keyChars = new char[][] { { ' ', '0' }, { '.', ',', '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
				{ 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' },
				{ 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };
		registry = new Hashtable();
		builders = new Hashtable();
	}
}
