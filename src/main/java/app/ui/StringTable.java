package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of the user interface by index, for Settings.language. They are read from the
 * resource /common.<language> (English when that is missing): UTF-8, one index, a tab and the
 * text a line; "\n" in a text stands for a line break.
 */
public final class StringTable {
	public static StringTable table;
	private Hashtable texts = new Hashtable();

	static {
		Static.regClass(60);
		cinitclone();
	}

	public static void cinitclone() {
		table = null;
	}

	/**
	 * Created and filled on first use only; after cinitclone the next call builds a new table and
	 * reads the resource again.
	 */
	public static StringTable getInstance() {
		if (table == null) {
			table = new StringTable();
			table.reload();
		}
		return table;
	}

	public static StringTable load() {
		return getInstance();
	}

	public void reload() {
		// Cleared first, so when neither resource exists the table stays empty and every get
		// returns "".
		texts.clear();
		InputStream in = StringTable.class.getResourceAsStream("/common." + Settings.language);
		if (in == null) {
			in = StringTable.class.getResourceAsStream("/common.en");
		}
		if (in == null) {
			return;
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int c;
			// Collects all bytes before decoding, so a multi-byte UTF-8 character is never split
			// across reads.
			while ((c = in.read()) != -1) {
				buf.write(c);
			}
			in.close();
			String all = new String(buf.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(start, end);
				int tab = line.indexOf('\t');
				// A line without a tab, or with nothing before it, is skipped. A non-numeric index
				// throws, and the catch ends loading with the lines read so far kept.
				if (tab > 0) {
					texts.put(new Integer(Integer.parseInt(line.substring(0, tab).trim())), unescape(line.substring(tab + 1)));
				}
				start = end + 1;
			}
		} catch (Exception e) {
		}
	}

	private static String unescape(String s) {
		// Drops the carriage return of a CRLF line end.
		if (s.endsWith("\r")) {
			s = s.substring(0, s.length() - 1);
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only the pair backslash-n becomes a line feed; any other backslash, including a
			// final one, is kept as it is.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				b.append('\n');
				i++;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public String get(int index) {
		String s = (String) texts.get(new Integer(index));
		// An unknown index gives "", never null.
		return s == null ? "" : s;
	}

	public String getString(int index) {
		return get(index);
	}
}
