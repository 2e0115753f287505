/*
 * Keeps a single router that matches IQ replies to waiting callbacks by stanza id. addCallback
 * stores a callback with an expiry time. Result and error IQs then reach the router through
 * registerHandlers. Each reply removes the entry matching its id, calls it, and then purges
 * entries whose expiry has passed. getInstance must run before registerHandlers, because
 * registration passes the static instance field.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class IqRouter extends IqCallback {
	
	private Hashtable callbacks;
	public static IqRouter instance;

	private IqRouter() {
		this.callbacks = new Hashtable();
	}

	public static void registerHandlers() {
		StanzaDispatcher.register(new Utils("iq", new String[] { "type" },
				new String[] { "error" }), instance);
		StanzaDispatcher.register(new Utils("iq", new String[] { "type" },
				new String[] { "result" }), instance);
	}

	public static IqRouter getInstance() {
		if (instance == null) {
			instance = new IqRouter();
		}
		return instance;
	}

	public final void handleError(XmlElement body) {
		dispatchById(body, false);
	}
	public final void handleResult(XmlElement body) {
		dispatchById(body, true);
	}

	private void dispatchById(XmlElement body, boolean isSuccess) {
		String id = body.getAttribute("id");
		IqCallback callback = null;
		synchronized (this.callbacks) {
			// Removing under the lock hands each reply to at most one callback; a second reply
			// with the same id finds nothing.
			callback = (IqCallback) this.callbacks.remove(id);
		}

		if (callback != null) {
			if (isSuccess)
				callback.handleResult(body);
			else {
				callback.handleError(body);
			}
		}

		// drop callbacks whose expiry time has passed
		synchronized (this.callbacks) {
			Enumeration keys = this.callbacks.keys();
			// Expired keys are collected first and removed afterwards, so the table is not changed
			// while it is being enumerated.
			Vector expired = new Vector();
			while (keys.hasMoreElements()) {
				Object k = keys.nextElement();
				IqCallback c = (IqCallback) this.callbacks.get(k);

				if (c.expiry < System.currentTimeMillis()) {
					expired.addElement(k);
				}
			}
			Enumeration expiredKeys = expired.elements();
			while (expiredKeys.hasMoreElements()) {
				Object k = expiredKeys.nextElement();
				this.callbacks.remove(k);
			}
		}
	}

	public final void addCallback(Stanza request, IqCallback callback, int timeout) {
		synchronized (this.callbacks) {
			// A negative timeout falls back to Settings.iqTimeout; e.g. a timeout of 30000 at time
			// T gives an expiry of T+30000.
			if (timeout < 0)
				timeout = Settings.iqTimeout;
			callback.expiry = System.currentTimeMillis() + timeout;
			// A later request with the same id replaces the earlier callback.
			this.callbacks.put(request.getAttribute("id"), callback);
		}
	}

	static {
		Static.regClass(18);
		cinitclone();
	}

	public static void cinitclone() {
		instance = null;
	}

}
