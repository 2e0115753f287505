/*
 * Keeps one registry per string key in a shared table, creating it on first lookup. Each registry
 * holds a list of member strings without duplicates, which are added and removed by value.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Vector;

public final class FeatureRegistry {
	private Vector members;
	public static Hashtable instances;

	private FeatureRegistry() {
		this.members = new Vector();
	}

	public static FeatureRegistry forKey(String key) {
		if (!instances.containsKey(key)) {
			instances.put(key, new FeatureRegistry());
		}
		return (FeatureRegistry)instances.get(key);
	}
	public final void removeMember(String jid) {
		members.removeElement(jid);
	}
	public final void addMember(String jid) {
		// Because duplicates are skipped here, a single removeElement call fully removes a member.
		if (!members.contains(jid)) {
			members.addElement(jid);
		}
	}

	static {
		Static.regClass(17);
		cinitclone();
	}

	public static void cinitclone() {
		instances = new Hashtable();
	}

}
