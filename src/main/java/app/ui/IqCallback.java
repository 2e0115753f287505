/*
 * Sends an IQ reply to handleResult when its type is result, and to handleError for any other type
 * or none.
 */
package app.ui;

public abstract class IqCallback implements PacketHandler {
	public void onMessage(XmlElement iq) {
		if ("result".equals(iq.getAttribute("type"))) {
			handleResult(iq);
		} else {
			handleError(iq);
		}
	}
	public long expiry = -1L;

	public abstract void handleResult(XmlElement body);

	public abstract void handleError(XmlElement body);

}
