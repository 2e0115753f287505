package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A data form (jabber:x:data): title, instructions, fields (FormField) and the reported records
 * (Hashtable var to value), one per page. A form that came in a message is its own source: the
 * answer goes back to the sender.
 */
public final class DataForm implements StanzaSource {
	/** The field types; FormField keeps these very strings. */
	public static final String[] fieldTypes = { "hidden", "boolean", "list-multi", "list-single", "jid-single",
			"jid-multi", "text-private", "text-single", "text-multi", "fixed" };

	public String title;
	public String instructions;
	public Vector fields = new Vector();
	public Vector records = new Vector();
	private String from;
	private String thread;

	public DataForm() {
	}

	/**
	 * Reads the form of a message; a result's reported fields and items become fields and records.
	 */
	public DataForm(XmlElement message) {
		// The message must contain a jabber:x:data x element, or this throws.
		XmlElement x = message.getChild(XmppClient.dataFormNs, "x");
		from = message.getAttribute("from");
		thread = text(message, "thread");
		title = text(x, "title");
		instructions = text(x, "instructions");
		XmlElement reported = x.getChild(null, "reported");
		// Takes the fields from reported when present, otherwise the fields directly under x.
		XmlElement[] list = (reported != null ? reported : x).getChildren(null, "field");
		for (int i = 0; i < list.length; i++) {
			fields.addElement(new FormField(list[i]));
		}
		XmlElement[] items = x.getChildren(null, "item");
		for (int i = 0; i < items.length; i++) {
			Hashtable record = new Hashtable();
			list = items[i].getChildren(null, "field");
			for (int n = 0; n < list.length; n++) {
				FormField field = new FormField(list[n]);
				// A record keeps only fields that have both a var and a value.
				if (field.variable != null && field.value != null) {
					record.put(field.variable, field.value);
				}
			}
			records.addElement(record);
		}
	}

	private static String text(XmlElement parent, String name) {
		XmlElement child = parent.getChild(null, name);
		return child != null ? child.getText() : null;
	}

	/**
	 * Nothing answers a form sent back in a message, so no progress screen waits for it.
	 */
	public final boolean accepts(int result) {
		return false;
	}

	public final void begin(DataFormScreen screen) {
	}

	/**
	 * Submit (8) sends the fields back to the sender, cancel (4) tells it; others send nothing.
	 */
	public final void dispatch(int result) {
		// 8 means submit and 4 means cancel.
		if (result != 8 && result != 4) {
			return;
		}
		// The answer is addressed to the form's sender.
		Message answer = new Message(from, null);
		if (thread != null) {
			answer.addTextChild(null, "thread", thread);
		}
		XmlElement x = answer.addChild(XmppClient.dataFormNs, "x");
		x.setAttribute("type", result == 8 ? "submit" : "cancel");
		// A cancel carries no fields.
		for (int i = 0; result == 8 && i < fields.size(); i++) {
			FormField field = (FormField) fields.elementAt(i);
			if (field.variable == null) {
				continue;
			}
			XmlElement element = x.addChild(null, "field");
			element.setAttribute("var", field.variable);
			// A multi-line value is sent as one value element per line. A null value is sent as
			// empty text.
			for (Enumeration e = StanzaFactory.split(field.value != null ? field.value : "", '\n').elements(); e
					.hasMoreElements();) {
				element.addTextChild(null, "value", (String) e.nextElement());
			}
		}
		XmppClient.getInstance().send(answer);
	}
}
