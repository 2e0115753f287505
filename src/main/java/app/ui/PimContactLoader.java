/*
 * Reads the device address book through the PIM API into a Vector of ContactEntry objects, all
 * from the constructor. It checks that microedition.pim.version is exactly 1.0, opens the contact
 * list read-only, converts each contact and closes the list. Any failure stops loading and keeps
 * the contacts added so far.
 */
package app.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

public final class PimContactLoader {

	/**
	 * Each constructor call sets this to the newest loader.
	 */
	public static PimContactLoader instance;

	private boolean pimAvailable = false;

	public Vector contacts;

	private PIMList contactList = null;

	public PimContactLoader() {

		instance = this;
		contacts = new Vector();

		try {
			String PIMVersion = System.getProperty("microedition.pim.version");
			if (PIMVersion == null) {
				throw new IOException("PIM optional package is not available.");
			} else if (!PIMVersion.equals("1.0")) {
				// Any other version, such as 1.1, also leaves pimAvailable false.
				throw new IOException("Package is not version 1.0.");
			} else {
				pimAvailable = true;
			}
		} catch (Exception ioe) {
			pimAvailable = false;
		}

		("PIM optional package is : " + pimAvailable).toString();

		if (pimAvailable) {
			try {
				loadContacts();
			} catch (Exception e) {

			} finally {
				// Runs even if loading threw; a list that never opened makes close fail, and that
				// exception is swallowed.
				try {
					contactList.close();
				} catch (Exception e) {
				}
			}
		}
	}

    /**
     * Fetches the contact details (name, phone, email)
     */
	private void loadContacts() {
		String[] al = null;
		Enumeration eContact = null;
		PIM pimInst = PIM.getInstance();
		try {
			contactList = pimInst.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		} catch (PIMException pime) {
			pime.printStackTrace();
		}
		try {
			eContact = contactList.items();
		} catch (PIMException pime) {
			pime.printStackTrace();
		}
		// an empty contact list gives no contacts
		while (eContact.hasMoreElements()) {
			String firstName = null;
			String lastName = null;
			String contactTel = null;
			String contactEMail = null;

			Contact cItem = (Contact) eContact.nextElement();

			if (contactList.isSupportedField(Contact.NAME)) {
				if (cItem.countValues(Contact.NAME) > 0) {
					al = cItem.getStringArray(Contact.NAME, 0);
				} else {
					al = new String[] { "" };
				}
				// The length check keeps the NAME_GIVEN lookup inside short arrays such as the
				// one-element fallback.
				if (al.length > Contact.NAME_GIVEN && al[Contact.NAME_GIVEN] != null) {
					firstName = al[Contact.NAME_GIVEN];
				}
				if (al[Contact.NAME_FAMILY] != null) {
					lastName = al[Contact.NAME_FAMILY];
				}
			}
			if (contactList.isSupportedField(Contact.EMAIL)) {
				if (cItem.countValues(Contact.EMAIL) > 0) {
					contactEMail = cItem.getString(Contact.EMAIL, 0);
				}
			}
			// the values of fields 2 and 5 are read but not used
			if (contactList.isSupportedField(2)) {
				if (cItem.countValues(2) > 0) {
					cItem.getString(2, 0);
				}
			}
			if (contactList.isSupportedField(5)) {
				if (cItem.countValues(5) > 0) {
					cItem.getString(5, 0);
				}
			}
			if (contactList.isSupportedField(Contact.TEL)) {
				if (cItem.countValues(Contact.TEL) > 0) {
					contactTel = cItem.getString(Contact.TEL, 0);
				}
			}
			if (firstName == null) {
				firstName = "";
			}
			if (lastName == null) {
				lastName = "";
			}
			if (contactTel == null) {
				contactTel = "";
			}
			if (contactEMail == null) {
				contactEMail = "";
			}

			// The title falls back from the full name to the trimmed phone, then to the trimmed
			// email; a first name "Ann" with an empty last name gives "Ann" after trim.
			String title = firstName + " " + lastName;
			title = title.trim();

			if (title.equals("")) {
				title = contactTel.trim();
			}

			if (title.equals("")) {
				title = contactEMail.trim();
			}

			// Only contacts with a title and a phone or email are kept; one whose only value is
			// the phone "  " gets an empty title and is skipped.
			if (!title.equals("")
					&& (!contactEMail.equals("") || !contactTel.equals(""))) {

				ContactEntry ce = new ContactEntry(title, contactTel,
						contactEMail);
				contacts.addElement(ce);

				("addElement : " + ce).toString();

			}
		}
	}

	static public void cinitclone() {
	}

	static {
		Static.regClass(47);
		cinitclone();
	}
}
