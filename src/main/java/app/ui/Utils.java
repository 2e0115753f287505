package app.ui;

/**
 * Stanza pattern: element name, attribute names with their values (a null value or name matches
 * any) and an optional pattern one of its children must match.
 */
public final class Utils {
	public String name;
	public String[] attrNames;
	public String[] attrValues;
	public Utils next;

	public Utils(String name, String[] attrNames, String[] attrValues) {
		this.name = name;
		this.attrNames = attrNames;
		this.attrValues = attrValues;
	}

	public final boolean matches(XmlElement element) {
		if (name != null && !name.equals(element.name)) {
			return false;
		}
		for (int i = 0; attrNames != null && i < attrNames.length; i++) {
			String value = element.getAttribute(attrNames[i]);
			// A named attribute must be present; a null expected value accepts any value.
			// attrValues runs parallel to attrNames.
			if (value == null || attrValues != null && attrValues[i] != null && !attrValues[i].equals(value)) {
				return false;
			}
		}
		if (next == null) {
			return true;
		}
		// The child pattern applies to direct children only, and next may chain further levels.
		XmlElement[] children = element.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (next.matches(children[i])) {
				return true;
			}
		}
		return false;
	}
}
