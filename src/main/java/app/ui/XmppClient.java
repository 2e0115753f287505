/*
 * Runs one client session over an IdleConnection and reports its progress to a ConnectionListener.
 * connect registers presence, roster-push and uuid handlers with StanzaDispatcher and starts the
 * socket, and onConnected opens the stream. onStanza then drives the login: SASL auth on the first
 * features, a response to each challenge and a stream restart on success. Bind and session follow
 * through LoginStep, after which private storage and the roster are requested and presence is
 * sent. Any other stanza goes to StanzaDispatcher, and the field connection marks the socket whose
 * callbacks still count.
 */
package app.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * The XMPP session: opens the stream to Settings.serverHost, signs in with
 * X-FACEBOOK-PLATFORM, binds a resource, starts the session, loads the private storage and the
 * roster, sends presence and reports to the UI listener. Stanzas the login does not take go to
 * the StanzaDispatcher; chat messages are first stored on their contact.
 */
public final class XmppClient implements ConnectionListener2 {
	public static XmppClient instance;
	public static String discoInfoNs, discoItemsNs, commandsNs, capsNs, capsMsonarNs, cfgNs, bookmarksNs, ibbNs,
			mucNs, privateNs, versionNs, pubsubNs, pubsubEventNs, rosterxNs, mucUserNs, nickNs, rosterverNs,
			fimStorageNs, vcardUpdateNs, uuidNs, mediaElementNs, xmlNs, storageNs, platformNs, dataFormNs, rosterNs,
			registerNs, jingleNs, fileTransferNs, siProfileNs, ibbTransportNs, saslNs, bindNs, sessionNs;
	public static String conferenceTag, sectionTag, pubsubTag, itemsTag, itemTag, nodeTag, fimConfigTag, fimTag,
			commandTag, actionTag, dataTag, uuidTag, featureTag, uriTag, mediaTag, textTag, codeTag, removeTag,
			subscriptionTag, configNode, bodyTag, clientNs;
	public static String[] errorTexts;

	/** own full JID once bound */
	public String jid;
	public DefaultGroup roster;
	/** JID parts whose subscription requests are accepted onto the roster */
	public Vector autoAcceptJids = new Vector();
	public Hashtable gatewayConfig;
	private IdleConnection connection;
	private ConnectionListener uiListener;
	/**
	 * Set on SASL success; it decides whether stream:features is answered with auth or with bind.
	 */
	private boolean authenticated;
	private Contact2 ownContact;
	private long lastActivity;
	private Hashtable images = new Hashtable();

	static {
		// Registers the class with Static under id 21, then sets the namespace and tag strings
		// through cinitclone.
		Static.regClass(21);
		cinitclone();
	}

	public static XmppClient getInstance() {
		if (instance == null) {
			instance = new XmppClient();
		}
		return instance;
	}

	public static void reset() {
		if (instance != null) {
			instance.disconnect();
		}
		instance = null;
	}

	/**
	 * Bytes read and written over the current counting streams.
	 */
	public static int[] getStatistics() {
		// Element 0 is bytes read and element 1 bytes written; each is 0 where no counting stream
		// exists.
		return new int[] { StreamEndpoint.countingInput != null ? StreamEndpoint.countingInput.getBytesRead() : 0,
				StreamEndpoint.countingOutput != null ? StreamEndpoint.countingOutput.getBytesWritten() : 0 };
	}

	public static Settings getSettings(XmppClient client) {
		return Settings.getInstance();
	}

	public static boolean isAuthenticated(XmppClient client) {
		return client.authenticated;
	}

	public static void setLastActivity(XmppClient client, long time) {
		client.lastActivity = time;
	}

	public final void connect(ConnectionListener ui) {
		// Each connect starts over: the previous socket is stopped and a new roster is built
		// before it is registered as a handler below.
		disconnect();
		uiListener = ui;
		roster = new DefaultGroup(this);
		StanzaDispatcher.cinitclone();
		IqRouter.getInstance();
		IqRouter.registerHandlers();
		// Handlers are registered before the socket starts, so none is missing when the first
		// stanza arrives.
		StanzaDispatcher.register(new Utils("presence", null, null), new PresenceHandler(this));
		// Matches a roster push: an iq of type set with a query child in the roster namespace.
		// Utils.matches needs the iq and one of its children to match.
		Utils push = new Utils("iq", new String[] { "type" }, new String[] { "set" });
		push.next = new Utils("query", new String[] { "xmlns" }, new String[] { rosterNs });
		StanzaDispatcher.register(push, roster);
		Utils uuid = new Utils("iq", new String[] { "type" }, new String[] { "get" });
		uuid.next = new Utils(uuidTag, new String[] { "xmlns" }, new String[] { uuidNs });
		StanzaDispatcher.register(uuid, new SessionBindHandler(this));
		connection = new IdleConnection("socket://" + Settings.serverHost + ":" + Settings.serverPort, this);
		connection.start();
	}

	public final void scheduleReconnect() {
		connect(uiListener);
	}

	/**
	 * Closes the stream; the reader thread then reports onClosed to the UI.
	 */
	public final void disconnect() {
		// connection is cleared before stop, so onDisconnected for this socket sees null and still
		// reports onClosed, while an onConnected from it is ignored.
		IdleConnection open = connection;
		connection = null;
		authenticated = false;
		ownContact = null;
		if (open != null) {
			open.stop();
		}
	}

	public final void onConnected(IdleConnection connection) {
		if (connection == this.connection) {
			openStream();
		}
	}

	public final void onConnectFailed() {
		connection = null;
		if (uiListener != null) {
			uiListener.onAlert(AlertType.ERROR, 1, 3, null);
			uiListener.onClosed();
		}
	}

	/**
	 * A connection replaced by a newer one is not reported.
	 */
	public final void onDisconnected(IdleConnection closed) {
		// Example: after connect replaced socket A with B, a late close of A returns here; a close
		// of B, or a close of A after disconnect left null, reaches the UI.
		if (connection != null && connection != closed) {
			return;
		}
		connection = null;
		authenticated = false;
		if (uiListener != null) {
			uiListener.onClosed();
		}
	}

	private void openStream() {
		// Sent on connect and again after SASL success, when the stream has to be restarted; the
		// server answers each with stream:features.
		sendRaw("<?xml version='1.0'?><stream:stream to='" + Settings.serverHost
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
	}

	private void sendRaw(String data) {
		IdleConnection open = connection;
		if (open != null) {
			try {
				open.send(data.getBytes("UTF-8"));
			} catch (IOException e) {
			}
		}
	}

	public final void onStanza(XmlElement stanza) {
		String name = stanza.name;
		// The first features, before SASL, get an auth request; the second, after the restart, get
		// a resource bind with Settings.resource.
		if (name.equals("stream:features")) {
			if (!authenticated) {
				XmlElement auth = new XmlElement(saslNs, "auth");
				auth.setAttribute("mechanism", "X-FACEBOOK-PLATFORM");
				send(auth);
			} else {
				Stanza bind = new Stanza(null, "set");
				bind.addChild(bindNs, "bind").addTextChild(null, "resource", Settings.resource);
				sendRequest(bind, new LoginStep(0));
			}
		} else if (name.equals("challenge")) {
			XmlElement response = new XmlElement(saslNs, "response");
			// The challenge text is Base64-decoded and answered by saslResponse with the session
			// key, and the answer is Base64-encoded; getBytes and new String here use the
			// platform's default encoding.
			response.setText(new String(Base64.encode(saslResponse(new String(Base64.decode(stanza.getText())), Settings.sessionKey).getBytes())));
			send(response);
		} else if (name.equals("success")) {
			authenticated = true;
			openStream();
		} else if (name.equals("failure")) {
			if (uiListener != null) {
				uiListener.onAlert(AlertType.ERROR, 1, 4, null);
			}
			disconnect();
		} else {
			// A chat message is stored on its contact before dispatch, and a message carrying a
			// jabber:x:data form is shown; both still go to StanzaDispatcher afterwards.
			if (name.equals("message") && stanza.getChild(null, "body") != null) {
				storeMessage(stanza);
			}
			if (name.equals("message") && stanza.getChild(dataFormNs, "x") != null) {
				showForm(new DataForm(stanza), stanza.getChild(dataFormNs, "x").getAttribute("type"));
			}
			StanzaDispatcher.dispatch(stanza);
		}
	}

	/**
	 * A form ("form") opens for filling in, a result ("result") page by page; the form sends the
	 * answer back itself.
	 */
	private void showForm(DataForm form, String type) {
		// form maps to 19 and result to 17; any other or missing type gives 0, and nothing is
		// shown.
		byte mode = "form".equals(type) ? (byte) 19 : "result".equals(type) ? (byte) 17 : 0;
		if (mode == 0 || uiListener == null) {
			return;
		}
		// The lock is released in finally, so a failing UI call cannot leave the display locked.
		Display2.lock();
		try {
			uiListener.onObject(uiListener.onDataRequest(form, mode, form, 0));
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * The X-FACEBOOK-PLATFORM answer to a challenge "version=1&method=...&nonce=...".
	 */
	static String saslResponse(String challenge, String sessionKey) {
		String method = null;
		String nonce = null;
		// An '&' is appended so the last pair also ends in one. Example:
		// version=1&method=m&nonce=n yields method m and nonce n. A missing pair leaves its value
		// null, which is then written as the text null.
		String rest = challenge + "&";
		for (int amp; (amp = rest.indexOf('&')) >= 0; rest = rest.substring(amp + 1)) {
			String pair = rest.substring(0, amp);
			if (pair.startsWith("method=")) {
				method = pair.substring(7);
			} else if (pair.startsWith("nonce=")) {
				nonce = pair.substring(6);
			}
		}
		String callId = String.valueOf(System.currentTimeMillis());
		// The signature is the MD5 digest of the fields written as name=value without separators,
		// in alphabetical order of name, followed by the app secret; call_id comes from the
		// current time.
		String sig = TextCodec.digest("api_key=" + Settings.appKey + "call_id=" + callId + "method=" + method
				+ "nonce=" + nonce + "session_key=" + sessionKey + "v=1.0" + Settings.appSecret, "md5");
		return "method=" + method + "&api_key=" + Settings.appKey + "&call_id=" + callId + "&nonce=" + nonce
				+ "&session_key=" + sessionKey + "&v=1.0&sig=" + sig;
	}

	/**
	 * Queues a chat message from a roster contact on that contact, before any handler sees it.
	 */
	private void storeMessage(XmlElement stanza) {
		String from = stanza.getAttribute("from");
		// Senders not on the roster are not stored; the stanza still goes to the dispatcher.
		Contact2 contact = roster.getContact(from);
		if (contact == null) {
			return;
		}
		Message message = new Message(stanza);
		// A RosterContact takes the message through handlePresence with the full sender JID; other
		// contacts take it through addMessage.
		if (contact instanceof RosterContact) {
			((RosterContact) contact).handlePresence(from, message);
		} else {
			contact.addMessage(from, message);
		}
		if (uiListener != null) {
			uiListener.onContactUpdate(contact, 0);
			uiListener.onRosterLoaded();
		}
	}

	/**
	 * The steps after authentication: 0 bind, 1 session.
	 */
	private final class LoginStep extends IqCallback {
		private final int step;

		LoginStep(int step) {
			this.step = step;
		}

		public final void handleResult(XmlElement iq) {
			// Step 0 is the bind result, and the JID is the text of bind/jid. The parser gives jid
			// its parent's namespace, so both path entries use bindNs.
			if (step == 0) {
				jid = iq.getChildByPath(new String[] { bindNs, bindNs }, new String[] { "bind", "jid" }).getText();
				ownContact = new Contact2(jid, null, "both", null);
				Stanza session = new Stanza(null, "set");
				session.addChild(sessionNs, "session");
				sendRequest(session, new LoginStep(1));
				return;
			}
			// Step 1, the session result, requests private storage for bookmarks and fim storage
			// and then the roster, each handled by a RosterSyncHandler. It then sends available
			// presence and tells the UI it is ready.
			Stanza storage = new Stanza(null, "get");
			XmlElement query = storage.addChild(privateNs, "query");
			query.addChild(bookmarksNs, storageNs);
			query.addChild(fimStorageNs, storageNs);
			sendRequest(storage, new RosterSyncHandler(roster, 0));
			Stanza rosterGet = new Stanza(null, "get");
			rosterGet.addChild(rosterNs, "query");
			sendRequest(rosterGet, new RosterSyncHandler(roster, 1));
			setPresence(1, null);
			if (uiListener != null) {
				uiListener.onReady();
			}
		}

		public final void handleError(XmlElement iq) {
			disconnect();
		}
	}

	/**
	 * Modes as Contact2.modeOf: 0 chat, 1 available, 2 dnd, 3 away, 4 xa, 5 offline.
	 */
	public final void setPresence(int mode, String status) {
		// mode is expected in 0 to 5: 5 sends type unavailable, 1 sends no show, and the others
		// send the show from the table. Example: setPresence(3, "out") sends show away and status
		// out.
		Presence presence = mode == 5 ? new Presence("unavailable") : new Presence();
		String[] shows = { "chat", null, "dnd", "away", "xa" };
		if (mode < 5 && shows[mode] != null) {
			presence.setShow(shows[mode]);
		}
		if (status != null) {
			presence.setStatus(status);
		}
		send(presence);
		// A copy with from set to the own JID updates ownContact the way a received presence
		// would; before bind ownContact is null and nothing is mirrored.
		if (ownContact != null) {
			Presence own = new Presence(presence);
			own.setAttribute("from", jid);
			ownContact.updatePresence(own);
		}
	}

	public final void send(XmlElement element) {
		IdleConnection open = connection;
		if (open != null) {
			open.send(element.toBytes());
		}
	}

	public final void sendRequest(Stanza request, IqCallback callback) {
		sendRequest(request, callback, -1);
	}

	public final void sendRequest(Stanza request, IqCallback callback, int timeout) {
		// The callback is registered before the request is sent, so a quick reply finds it; the
		// two-argument form passes -1 as timeout.
		IqRouter.getInstance().addCallback(request, callback, timeout);
		send(request);
	}

	/**
	 * Event 5 is logout.
	 */
	public final void sendEvent(int event, Object data) {
		if (event == 5) {
			disconnect();
		}
	}

	public final void showAlert(AlertType type, int title, int text, String detail) {
		if (uiListener != null) {
			uiListener.onAlert(type, title, text, detail);
		}
	}

	/**
	 * Tells the UI again of one contact, or of all with jid null; mode -1 means 2.
	 */
	public final void refresh(int mode, String jid) {
		if (uiListener == null) {
			return;
		}
		Enumeration e = roster.contacts.elements();
		while (e.hasMoreElements()) {
			Contact2 contact = (Contact2) e.nextElement();
			// Contacts are compared by bare JID, so a full JID with a resource selects its
			// contact. Example: refresh(-1, "user@host/res") updates contact user@host with mode
			// 2.
			if (jid == null || contact.jid.equals(Contact2.bareJid(jid))) {
				uiListener.onContactUpdate(contact, mode < 0 ? 2 : mode);
			}
		}
	}

	public final Contact2 getOwnContact() {
		return ownContact;
	}

	public final DefaultGroup getRoster() {
		return roster;
	}

	public final ConnectionListener getUiListener() {
		return uiListener;
	}

	/**
	 * The icon "/<mode>.png" of a presence mode; null if the image is missing.
	 */
	public final Image getPresenceImage(Contact2 contact, String from, int mode) {
		String name = "/" + mode + ".png";
		// A missing image is not cached, so each later call tries to load it again;
		// Image.createImage throws IOException when the resource is absent.
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				image = Image.createImage(name);
				images.put(name, image);
			} catch (IOException e) {
			}
		}
		return image;
	}

	public static void cinitclone() {
		// Sets the singleton back to none and sets every namespace and tag string; errorTexts
		// starts empty.
		instance = null;
		discoInfoNs = "http://jabber.org/protocol/disco#info";
		discoItemsNs = "http://jabber.org/protocol/disco#items";
		commandsNs = "http://jabber.org/protocol/commands";
		capsNs = "http://jabber.org/protocol/caps";
		capsMsonarNs = "fim:caps";
		cfgNs = "fim:config";
		bookmarksNs = "storage:bookmarks";
		ibbNs = "http://jabber.org/protocol/ibb";
		mucNs = "http://jabber.org/protocol/muc";
		privateNs = "jabber:iq:private";
		versionNs = "jabber:iq:version";
		pubsubNs = "http://jabber.org/protocol/pubsub";
		pubsubEventNs = "http://jabber.org/protocol/pubsub#event";
		rosterxNs = "http://jabber.org/protocol/rosterx";
		mucUserNs = "http://jabber.org/protocol/muc#user";
		nickNs = "http://jabber.org/protocol/nick";
		rosterverNs = "urn:xmpp:features:rosterver";
		fimStorageNs = "fim:storage";
		vcardUpdateNs = "vcard-temp:x:update";
		uuidNs = "fim:uuid";
		mediaElementNs = "urn:xmpp:media-element";
		xmlNs = "http://www.w3.org/XML/1998/namespace";
		storageNs = "storage";
		platformNs = "fim:platform";
		dataFormNs = "jabber:x:data";
		rosterNs = "jabber:iq:roster";
		registerNs = "jabber:iq:register";
		jingleNs = "urn:xmpp:jingle:1";
		fileTransferNs = "urn:xmpp:jingle:apps:file-transfer:3";
		siProfileNs = "http://jabber.org/protocol/si/profile/file-transfer";
		ibbTransportNs = "urn:xmpp:jingle:transports:ibb:1";
		saslNs = "urn:ietf:params:xml:ns:xmpp-sasl";
		bindNs = "urn:ietf:params:xml:ns:xmpp-bind";
		sessionNs = "urn:ietf:params:xml:ns:xmpp-session";
		conferenceTag = "conference";
		sectionTag = "section";
		pubsubTag = "pubsub";
		itemsTag = "items";
		itemTag = "item";
		nodeTag = "node";
		fimConfigTag = "config";
		fimTag = "fim";
		commandTag = "command";
		actionTag = "action";
		dataTag = "data";
		uuidTag = "uuid";
		featureTag = "feature";
		uriTag = "uri";
		mediaTag = "media";
		textTag = "text";
		codeTag = "code";
		removeTag = "remove";
		subscriptionTag = "subscription";
		configNode = "fim:config";
		bodyTag = "body";
		clientNs = "jabber:client";
		errorTexts = new String[0];
	}
}
