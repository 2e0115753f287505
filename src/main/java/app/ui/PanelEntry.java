package app.ui;

import java.util.Hashtable;

/**
 * Reads nested sections of an element into Hashtables.
 */
public final class PanelEntry {

	/**
	 * Each child named sectionTag becomes a nested map under its "name" attribute, any other child
	 * its text under its element name.
	 */
	public static Hashtable parseMap(XmlElement element, String sectionTag, boolean nested) {
		Hashtable map = new Hashtable();
		XmlElement[] children = element.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i].name.equals(sectionTag)) {
				// Sections nest to any depth; a later child with the same key replaces an earlier
				// one.
				map.put(children[i].getAttribute("name"), parseMap(children[i], sectionTag, true));
			} else if (children[i].getText() != null) {
				map.put(children[i].name, children[i].getText());
			}
		}
		return map;
	}
}
