/* Stand-in for the phone's PIM API (JSR-75): the contact list, read from the file named by -Dpim.contacts
   (one contact a line: given name, family name, e-mail, phone, separated by tabs; '#' lines are comments). */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIMList {

	private final String file;

	PIMList(String file) {
		this.file = file;
	}

	public boolean isSupportedField(int field) {
		return field == Contact.NAME || field == Contact.EMAIL || field == Contact.TEL;
	}

	public Enumeration items() throws PIMException {
		Vector contacts = new Vector();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = (line + "\t\t\t").split("\t", -1);
				contacts.addElement(new Contact(blank(f[0]), blank(f[1]), blank(f[2]), blank(f[3])));
			}
		} catch (java.io.IOException e) {
			throw new PIMException("cannot read " + file + ": " + e);
		}
		return contacts.elements();
	}

	/**
	 * Does nothing, so items() keeps working; JSR-75 lists throw PIMException once closed.
	 */
	public void close() throws PIMException {
	}

	private static String blank(String s) {
		return s.trim().length() == 0 ? null : s.trim();
	}
}
