/*
 * Sends a byte array to a peer as a series of base64 chunks in IQ data stanzas, driven by a small
 * integer state machine. In state 0 it waits for the reply to the offer. A decline returns the
 * session to idle; otherwise a temporary handler for the peer's session-accept set is registered
 * and the state becomes 1. When onMessage receives that set, it acknowledges it, resets the offset
 * and sends the first chunk in state 2. Each later result sends the next chunk until the content
 * is used up, and then a session-terminate with reason success goes out. Errors drop the session
 * back to state 0.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class JingleSession extends IqCallback implements PacketHandler {
	private int state;
	private int sequence;
	private int offset;
	private final XmppClient client;
	private final ResponseHandler handler;
	private final String peer;
	private final String sid;
	private final byte[] content;
	public static String acceptAction;
	public static String terminateAction;
	public static String jingleElement;
	public static String declineAction;
	public static String sidAttribute;
	public static String seqAttribute;

	/**
	 * A transfer of content to the peer's full JID under session id sid; the handler hears of a
	 * failed offer.
	 */
	public JingleSession(XmppClient client, ResponseHandler handler, String peer, String sid, byte[] content) {
		this.client = client;
		this.handler = handler;
		this.peer = peer;
		this.sid = sid;
		this.content = content;
	}

	/**
	 * Returns true only when the packet's feature children list all four of siProfileNs, jingleNs,
	 * fileTransferNs and ibbTransportNs; a null packet gives false.
	 */
	public static boolean isJingleStanza(XmlElement packet){
		if(packet==null) return false;
		XmlElement[] variables=packet.getChildren(null, XmppClient.featureTag);
		Vector v=new Vector(variables.length);
		for (int n=0; n<variables.length; n++) {
			v.addElement(variables[n].getAttribute("var"));
		}
		if(v.contains(XmppClient.siProfileNs) && v.contains(XmppClient.jingleNs) && v.contains(XmppClient.fileTransferNs) && v.contains(XmppClient.ibbTransportNs))
		{
			return true;
		}
		return false;
	}

	private void sendSequenced() {
		Stanza request = new Stanza(peer, "set");
		XmlElement data = request.addChild(XmppClient.ibbNs, XmppClient.dataTag);
		data.setAttribute(sidAttribute, sid);
		data.setAttribute(seqAttribute, sequence+"");
		sequence++;
		// The seq attribute wraps from 65535 back to 0, keeping it in 16-bit range.
		if(sequence==65536) sequence=0;
		// a chunk of at most 4096 bytes, ending at the content's end
		int position=Math.min(offset + 4096, content.length);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try{ 
			Base64.encode(content, offset, position-offset, baos);
		}
		catch(IOException ioe){}
		// Advancing offset before the send lets handleResult's offset < content.length check tell
		// whether chunks remain.
		offset=position;
		
		String fileData=new String(baos.toByteArray());
		data.setText(fileData);
		// Passing this as the callback makes the peer's reply to each chunk come back to
		// handleResult or handleError.
		client.sendRequest(request, this);
	}


	public final void handleError(final XmlElement error) {
		switch (state) {
		case 0:
			// Only an error in state 0 reaches the handler, with no callback tag and the error
			// element as body.
			handler.onResult(XmppClient.getInstance().getRoster().getContact(error.getAttribute("from")), null, error);
			state = 0;
			break;
		case 1:
			XmppClient.getInstance().getRoster().getContact(error.getAttribute("from"));
			state = 0;
			break;
		case 2:
			state = 0;
			break;
		case 3:
			state = 0;
			XmppClient.getInstance().getRoster().getContact(error.getAttribute("from"));
		}
	}


	public final void handleResult(XmlElement result) {
		switch (state) {
		case 2:
			state = 2;
			// Example: 5000 bytes go out as 4096 and then 904; the result for the second chunk
			// finds offset equal to the length and terminates.
			if (offset < content.length) {
				sendSequenced();
			} else {
				Stanza terminate = new Stanza(result.getAttribute("from"), "set");
				XmlElement terminateEl = terminate.addChild(XmppClient.jingleNs, jingleElement);
				terminateEl.setAttribute(XmppClient.actionTag, terminateAction);
				terminateEl.setAttribute(sidAttribute, sid);
				terminateEl.addChild(null, "reason").addChild(null, "success");
				client.send(terminate);
				XmppClient.getInstance().getRoster().getContact(result.getAttribute("from"));
				state = 0;
			}
			return;
		case 0:
			// A decline child inside the reply's jingle element marks a refused offer.
			boolean decline = result.getChildByPath(new String[] { XmppClient.jingleNs, null },
					new String[] { jingleElement, declineAction }) != null;
			if(decline) {
				XmppClient.getInstance().getRoster().getContact(result.getAttribute("from"));
			}
			if (!decline) {
				Utils accept = new Utils("iq", new String[] { "type" }, new String[] {"set"});
				Utils accept2 = new Utils(jingleElement, new String[] {"xmlns", XmppClient.actionTag, sidAttribute }, new String[] {XmppClient.jingleNs, acceptAction, sid});
				accept.next = accept2;
				// The matcher chain accepts an iq of type set whose jingle child carries the
				// jingle namespace, the accept action and this session's sid; onMessage then
				// handles it.
				StanzaDispatcher.addTemporaryHandler(accept, this);
			}
			// A decline returns the session to idle; otherwise it waits in state 1.
			state = decline ? 0 : 1;
			return;
		case 3:
			XmppClient.getInstance().getRoster().getContact(result.getAttribute("from"));
			state = 4;
		}
	}
	public final void onMessage(XmlElement packet) {
		// The acknowledgement reply is built first and sent in each of the listed states.
		Stanza ack = StanzaFactory.createReply(packet);
		switch (state) {
		case 2:
		case 0:
		case 1:
			XmppClient.getInstance().getRoster().getContact(packet.getAttribute("from"));
			client.send(ack);
			// Restarting at offset 0 sends the content from its start, while sequence keeps
			// counting from its current value.
			offset = 0;
			sendSequenced(); 
			state = 2;
			break;
		case 3:
			client.send(ack);
			state = 0;
			break;
		case 4:
			client.send(ack);
			state = 0;
		}
	}

	static {
		Static.regClass(16);
		cinitclone();
	}

	public static void cinitclone() {
		acceptAction = "session-accept";
		terminateAction = "session-terminate";
		jingleElement = "jingle";
		declineAction = "decline";
		sidAttribute = "sid";
		seqAttribute = "seq";
	}
}
