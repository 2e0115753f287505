package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Thread that sends the invites set up on the invite screen to the invite service beside the
 * update handshake, then shows the screen's summary; on failure it shows an alert and leaves the
 * form as it is. The request is scrambled the way the handshake's is.
 */
final class InviteSender extends lib.Thread {

	private final AccountSetupScreen screen;

	InviteSender(AccountSetupScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		StringTable strings = AccountSetupScreen.getStrings();
		int mode = screen.getStage();
		// In the phone book mode the name field holds the chosen country code, otherwise the
		// number (after its country code) or the e-mail address typed.
		String name = AccountSetupScreen.getNameField(screen).getText();
		Vector to = new Vector();
		if (mode == 0) {
			ChoiceBox pickList = AccountSetupScreen.getPickList(screen);
			boolean[] checked = pickList.getChecked();
			for (int i = 0; i < checked.length; i++) {
				// each contact row carries its phone book entry; the list's other rows carry none
				ContactEntry ce = (ContactEntry) ((Component) pickList.getItems().elementAt(i)).userData;
				if (checked[i] && ce != null) {
					String tel = ce.telephone;
					// An entry without a number is invited by its e-mail address.
					if (tel.length() == 0) {
						to.addElement(ce.email);
					} else if (tel.startsWith("+")) {
						to.addElement(tel);
					} else {
						// a local number gets the country code in place of its trunk 0
						to.addElement(name + (tel.startsWith("0") ? tel.substring(1) : tel));
					}
				}
			}
		} else {
			to.addElement(name);
		}

		StringBuffer sb = new StringBuffer("{\"request\":{\"user\":{\"offline_session\":")
				.append(quote(Settings.sessionKey)).append("},\"invite\":{\"mode\":")
				.append(mode).append(",\"to\":[");
		for (int i = 0; i < to.size(); i++) {
			sb.append(i > 0 ? "," : "").append(quote((String) to.elementAt(i)));
		}
		sb.append("],\"message\":")
				.append(quote(AccountSetupScreen.getMessageField(screen).getText()))
				.append("}}}");

		// Kept when the request fails, the reply is ERROR or it cannot be parsed.
		String error = strings.get(78);
		try {
			String r = new String(Base64.encode(sb.toString().getBytes("UTF-8")));
			// swap the characters at positions 1 and 6, as the handshake does
			r = r.substring(0, 1) + r.substring(6, 7) + r.substring(2, 6) + r.substring(1, 2)
					+ r.substring(7);
			String response = HttpFetcher.fetchSecureText("https://chat.example/fb/invite.php?r=" + r);
			if (!response.equals("ERROR")) {
				JsonObject json = new JsonObject(response);
				if (json.get("error_code") == null) {
					AccountSetupScreen.showSummary(screen);
					return;
				}
				error = (String) json.get("error_msg");
			}
		} catch (Exception e) {
		}
		// Reached on every failure, thrown exceptions included.
		Display2.showAlert(AlertType.ERROR, strings.get(239), error);
	}

	/**
	 * A null gives an empty quoted string. Only quotes and backslashes are escaped, and a newline
	 * becomes a space: a"b gives "a\"b".
	 */
	private static String quote(String s) {
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c == '\n' ? ' ' : c);
		}
		return sb.append('"').toString();
	}
}
