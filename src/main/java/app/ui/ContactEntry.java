/*
 * Holds a contact's display name, telephone and email in public fields; toString joins all three
 * into one labelled line.
 */
package app.ui;

public final class ContactEntry {

	public String name, telephone, email;

	public ContactEntry(String name, String phone, String email) {
		this.email = email;
		this.name = name;
		this.telephone = phone;
	}

	public String toString() {
		return "name: " + name + ", contactTel:" + telephone + ", contactEMail: " + email;
	}
}
