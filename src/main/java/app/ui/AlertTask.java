/*
 * Shows an alert from a separate thread under the display lock, first bringing the given menu
 * screen forward when a source is supplied.
 */
package app.ui;

import javax.microedition.lcdui.AlertType;

public final class AlertTask extends lib.Thread {
	private final Object alertSource;
	private final AlertType alertType;
	private final String title;
	private final String message;

	AlertTask(Object alertSource, AlertType alertType, String title,
			String message) {
		this.alertSource = alertSource;
		this.alertType = alertType;
		this.title = title;
		this.message = message;
	}

	public final void run() {
		try {
			Display2.lock();
			// A source that is not a MenuScreen throws here; the catch swallows it and the alert
			// is skipped.
			if (alertSource != null) {
				(Display2.getCanvas())
						.showScreen((MenuScreen) alertSource, true);
			}
			Display2.showAlert(alertType, title, message);
		} catch (final Exception ignore) {
		} finally {
			Display2.unlock();
		}
	}


}
