/*
 * Keeps one XML element in memory as a tree node and writes it back out as text. Attributes are
 * name/value pairs in insertion order, and the namespace is held apart from them, so asking for
 * the attribute xmlns returns that field. Lookups go through findChildren. Serialization recurses
 * through write, which emits xmlns only where a child's namespace differs from its parent's.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * XML element with namespace, attributes, child elements and text. A child added without a
 * namespace takes its parent's.
 */
public class XmlElement {
	public static int idCounter;
	public static int childCount;
	public static int attrCount;
	public static Vector attributes;
	public static Vector children;

	public String name;
	public String namespace;
	/** String[] {name, value} pairs */
	private Vector attrs = new Vector();
	private Vector elements = new Vector();
	private String text;

	static {
		// Registers the class with Static under id 10, then sets its static field through
		// cinitclone.
		Static.regClass(10);
		cinitclone();
	}

	public XmlElement(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Copies the element; children are shared, attributes copied.
	 */
	public XmlElement(XmlElement element) {
		this(element.namespace, element.name);
		// Each pair gets a new array because setAttribute overwrites a value in place. The
		// children below are the same objects, so editing one of them shows in both trees.
		for (int i = 0; i < element.attrs.size(); i++) {
			String[] a = (String[]) element.attrs.elementAt(i);
			attrs.addElement(new String[] { a[0], a[1] });
		}
		for (int i = 0; i < element.elements.size(); i++) {
			elements.addElement(element.elements.elementAt(i));
		}
		text = element.text;
	}

	public final String getAttribute(String name) {
		// The parser stores xmlns in namespace rather than among the pairs, so a Utils pattern
		// testing attribute xmlns matches on this field.
		if ("xmlns".equals(name)) {
			return namespace;
		}
		for (int i = 0; i < attrs.size(); i++) {
			String[] a = (String[]) attrs.elementAt(i);
			if (a[0].equals(name)) {
				return a[1];
			}
		}
		return null;
	}

	/**
	 * A null value removes the attribute.
	 */
	public final void setAttribute(String name, String value) {
		// Only the first pair with this name is changed or removed; a null value for an absent
		// name adds nothing.
		for (int i = 0; i < attrs.size(); i++) {
			String[] a = (String[]) attrs.elementAt(i);
			if (a[0].equals(name)) {
				if (value == null) {
					attrs.removeElementAt(i);
				} else {
					a[1] = value;
				}
				return;
			}
		}
		if (value != null) {
			attrs.addElement(new String[] { name, value });
		}
	}

	public final void setAttributeNs(String ns, String name, String value) {
		setAttribute(name, value);
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final XmlElement addChild(String ns, String name) {
		XmlElement child = new XmlElement(ns != null ? ns : namespace, name);
		elements.addElement(child);
		return child;
	}

	public final void appendChild(XmlElement child) {
		elements.addElement(child);
	}

	public final void addTextChild(String ns, String name, String text) {
		addChild(ns, name).setText(text);
	}

	public final void removeChild(String ns, String name) {
		XmlElement child;
		// getChild returns the first match each time, so the loop runs until every match is gone;
		// a null ns and name empty the list.
		while ((child = getChild(ns, name)) != null) {
			elements.removeElement(child);
		}
	}

	/**
	 * A null namespace or name matches any.
	 */
	public final XmlElement getChild(String ns, String name) {
		XmlElement[] found = findChildren(ns, name, null, null);
		return found.length > 0 ? found[0] : null;
	}

	public final XmlElement[] getChildren() {
		return findChildren(null, null, null, null);
	}

	public final XmlElement[] getChildren(String ns, String name) {
		return findChildren(ns, name, null, null);
	}

	/**
	 * Children with this namespace and name whose attributes carry the given values.
	 */
	public final XmlElement[] findChildren(String ns, String name, String[] attrNames, String[] values) {
		Vector found = new Vector();
		for (int i = 0; i < elements.size(); i++) {
			XmlElement child = (XmlElement) elements.elementAt(i);
			boolean match = (ns == null || ns.equals(child.namespace)) && (name == null || name.equals(child.name));
			// values needs an entry for each attribute name, none of them null; a child lacking
			// one of the attributes fails, since equals(null) is false.
			for (int n = 0; match && attrNames != null && n < attrNames.length; n++) {
				match = values[n].equals(child.getAttribute(attrNames[n]));
			}
			if (match) {
				found.addElement(child);
			}
		}
		XmlElement[] result = new XmlElement[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Follows one child per level: namespaces[i] and names[i] select the child at depth i + 1.
	 */
	public final XmlElement getChildByPath(String[] namespaces, String[] names) {
		XmlElement element = this;
		// Ends with null at the first level that has no match; namespaces needs as many entries as
		// names.
		for (int i = 0; element != null && i < names.length; i++) {
			element = element.getChild(namespaces[i], names[i]);
		}
		return element;
	}

	public final byte[] toBytes() {
		StringBuffer sb = new StringBuffer();
		write(sb, null);
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return sb.toString().getBytes();
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		write(sb, null);
		return sb.toString();
	}

	private void write(StringBuffer sb, String parentNs) {
		sb.append('<').append(name);
		// The root is written with parentNs null, so it carries xmlns whenever it has a namespace.
		// Example: a child added by addChild(null, "jid") under a bind element shares its
		// namespace and writes as plain <jid>.
		if (namespace != null && !namespace.equals(parentNs)) {
			sb.append(" xmlns=\"");
			escape(sb, namespace);
			sb.append('"');
		}
		for (int i = 0; i < attrs.size(); i++) {
			String[] a = (String[]) attrs.elementAt(i);
			sb.append(' ').append(a[0]).append("=\"");
			escape(sb, a[1]);
			sb.append('"');
		}
		// With no text and no children the tag self-closes as <name/>; otherwise the text is
		// written before every child.
		if (text == null && elements.size() == 0) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (text != null) {
			escape(sb, text);
		}
		for (int i = 0; i < elements.size(); i++) {
			((XmlElement) elements.elementAt(i)).write(sb, namespace);
		}
		sb.append("</").append(name).append('>');
	}

	/**
	 * Escapes the five XML special characters; element and attribute names are written as they
	 * are.
	 */
	static void escape(StringBuffer sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
	}

	public static void cinitclone() {
		idCounter = 0;
	}
}
