/* Stand-in for the phone's PIM API (JSR-75): the entry point that opens the phone's contact list. */
package javax.microedition.pim;

public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM();

	public static PIM getInstance() {
		return instance;
	}

	public PIMList openPIMList(int type, int mode) throws PIMException {
		String file = System.getProperty("pim.contacts");
		// Only read-only contact lists open here, unlike JSR-75.
		if (type != CONTACT_LIST || mode != READ_ONLY || file == null) {
			throw new PIMException("no such list; set -Dpim.contacts=<file>");
		}
		return new PIMList(file);
	}
}
