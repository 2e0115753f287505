package app.ui;

import java.util.Timer;

/**
 * The one timer the chat MIDlet runs its tasks on (also reached as Display2.getTimer()).
 */
public final class Scheduler {
	/**
	 * A Timer runs its tasks one after another on one thread, so a slow task delays the rest.
	 */
	public static Timer timer = new Timer();
}
