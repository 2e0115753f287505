package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The private XML storage read from the server, one element per namespace and name; values are
 * the texts of the stored elements' children.
 */
public final class ConfigStore {
	/** namespace + " " + name to the stored element */
	public static Hashtable keyTable;
	public static Hashtable valueTable;
	public static Hashtable defaults;
	public static Hashtable cache;

	static {
		Static.regClass(12);
		// Creates keyTable at class load, so the instance methods find it ready.
		cinitclone();
	}

	public final void clear(String ns, String name) {
		// The key must be built exactly as load builds it.
		keyTable.remove(ns + " " + name);
	}

	public final void load(XmlElement element) {
		keyTable.put(element.namespace + " " + element.name, element);
	}

	public final String getValue(String key, String def) {
		// Hashtable enumeration order is not fixed. When several stored elements hold a child of
		// this name, which text comes back is not fixed either.
		for (Enumeration e = keyTable.elements(); e.hasMoreElements();) {
			XmlElement value = ((XmlElement) e.nextElement()).getChild(null, key);
			if (value != null && value.getText() != null) {
				return value.getText();
			}
		}
		return def;
	}

	public static void cinitclone() {
		keyTable = new Hashtable();
	}
}
