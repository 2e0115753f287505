package app.ui;

import java.util.Vector;

/**
 * Hands each incoming stanza to every handler whose pattern matches it, in registration order.
 */
public final class StanzaDispatcher {
	public static Vector handlers;

	static {
		Static.regClass(11);
		cinitclone();
	}

	public static RosterCallback register(Utils pattern, PacketHandler handler) {
		return add(pattern, handler, false);
	}

	/**
	 * The handler is removed after the first stanza it receives.
	 */
	public static RosterCallback addTemporaryHandler(Utils pattern, PacketHandler handler) {
		return add(pattern, handler, true);
	}

	private static RosterCallback add(Utils pattern, PacketHandler handler, boolean oneShot) {
		Subscription entry = new Subscription(pattern, handler, oneShot);
		synchronized (handlers) {
			handlers.addElement(entry);
		}
		return new RosterCallback(entry, handlers);
	}

	public static void dispatch(XmlElement stanza) {
		Subscription[] list;
		synchronized (handlers) {
			// Copied under the lock so handlers can register or unregister while stanzas are
			// handed out; a handler added during this loop misses this stanza.
			list = new Subscription[handlers.size()];
			handlers.copyInto(list);
		}
		for (int i = 0; i < list.length; i++) {
			if (!list[i].pattern.matches(stanza)) {
				continue;
			}
			if (list[i].oneShot) {
				synchronized (handlers) {
					// Removed before it runs, so stanzas handled later do not reach it again.
					handlers.removeElement(list[i]);
				}
			}
			// One handler's exception does not keep the later handlers from their stanza.
			try {
				((PacketHandler) list[i].handler).onMessage(stanza);
			} catch (Exception e) {
				// a failing handler must not stop the reader thread
				e.printStackTrace();
			}
		}
	}

	public static void cinitclone() {
		handlers = new Vector();
	}
}
