package app.ui;

import java.util.TimerTask;

/**
 * Periodic task that polls the client's connection.
 */
public final class ChatPollTask extends TimerTask {

	/** Roster screen */
	private final RosterScreen chat;

	ChatPollTask(RosterScreen chat) {
		this.chat = chat;
	}

	/**
	 * Runs on the timer thread, not under the display lock.
	 */
	public final void run() {
		RosterScreen.getConnection(chat).refresh(-1, null);
	}
}
