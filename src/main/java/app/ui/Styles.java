package app.ui;

import java.util.Hashtable;

/**
 * The skins by number; current is the one in use.
 */
public final class Styles {
	public static Hashtable defaults;
	public static int current;

	static {
		Static.regClass(61);
		cinitclone();
	}

	public static void cinitclone() {
		defaults = new Hashtable();
		current = 0;
	}

	public static Object get(int index) {
		return defaults.get(new Integer(index));
	}

	/** Makes sure the current skin exists. */
	public static void update() {
		// Afterwards get(current) is never null; an existing skin is kept as it is.
		if (get(current) == null) {
			defaults.put(new Integer(current), new Skin());
		}
	}

	public static void reset() {
		current = 0;
	}
}
