/* Stand-in for the phone's PIM API (JSR-75): one phone-book entry, as read by PIMList. */
package javax.microedition.pim;

public class Contact {

	public static final int EMAIL = 103;
	public static final int NAME = 106;
	public static final int TEL = 115;
	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;

	private final String[] name;
	private final String email;
	private final String tel;

	Contact(String given, String family, String email, String tel) {
		name = given == null && family == null ? null : new String[] { family, given };
		this.email = email;
		this.tel = tel;
	}

	public int countValues(int field) {
		// Unknown fields count 0 here; JSR-75 throws IllegalArgumentException for unsupported
		// fields.
		return value(field) == null ? 0 : 1;
	}

	/** The one value of a field; index must be 0 (a stand-in contact holds at most one value a field). */
	public String getString(int field, int index) {
		return (String) value(field, index);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) value(field, index);
	}

	private Object value(int field, int index) {
		if (index != 0 || countValues(field) == 0) {
			throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
		}
		return value(field);
	}

	private Object value(int field) {
		return field == NAME ? (Object) name : field == EMAIL ? email : field == TEL ? tel : null;
	}
}
