/* Stand-in for the phone's PIM API (JSR-75): the failure of a phone-book call. */
package javax.microedition.pim;

public class PIMException extends Exception {

	/**
	 * No reason code here, unlike JSR-75's getReason().
	 */
	public PIMException(String detail) {
		super(detail);
	}
}
