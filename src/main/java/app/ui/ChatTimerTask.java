/*
 * Timer task that, on each run, asks the roster screen to update with no contact and code -1.
 */
package app.ui;

import java.util.TimerTask;

public final class ChatTimerTask extends TimerTask {
	private final RosterScreen chat;

	private ChatTimerTask(RosterScreen chat, byte marker) {
		this.chat = chat;
	}

	public final void run() {
		chat.onContactUpdate((Contact2) null, -1);
	}

	ChatTimerTask(RosterScreen chat) {
		this(chat, (byte) 0);
	}
}
