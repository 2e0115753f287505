package app.ui;

import java.util.Vector;

/**
 * Handle of a registration: unregister removes the entry from the list it was added to.
 */
public final class RosterCallback {
	public Object subscription;
	private final Vector list;

	public RosterCallback(Object subscription, Vector list) {
		this.subscription = subscription;
		this.list = list;
	}

	public final void unregister() {
		// Locks the same list the dispatcher locks; unregistering twice does nothing.
		synchronized (list) {
			list.removeElement(subscription);
		}
	}
}
