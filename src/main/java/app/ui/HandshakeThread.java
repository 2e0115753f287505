/*
 * Signs the user in and then connects from the login screen. Without a stored session key it sends
 * a signed login request, keeps the returned key and falls through to the connect call. With a key
 * it sends an encoded handshake request and reads an update status; statuses 1 and 2 end the run
 * with a prompt instead of connecting. On failure it stops the progress gauge, drops the
 * connection, lays out the screen again, shows an error alert and returns.
 */
package app.ui;

import javax.microedition.lcdui.AlertType;

/**
 * Thread that logs in to Facebook or, when a session key is already stored,
 * performs the handshake with the chat server. On success it connects from
 * the login screen; on failure it shows an alert.
 */
public final class HandshakeThread extends lib.Thread {

	/** Always true; passed on to the connect call. */
	private final boolean reconnect;
	/** Login screen that started this thread */
	private final RegisterScreen loginScreen;

	HandshakeThread(RegisterScreen loginScreen, boolean reconnect) {
		this.loginScreen = loginScreen;
		this.reconnect = true;
	}

	public final void run() {
		// no session key yet: log in with e-mail and password
		if(Settings.sessionKey==null || Settings.sessionKey.equals("")){
			String email = loginScreen.emailField.getText();
			String password = RegisterScreen.getPasswordField(loginScreen).getText();

			StringBuffer sb = new StringBuffer();
			// The signature input is each parameter as name=value in alphabetical order of name,
			// joined with no separators and followed by the app secret, then hashed with MD5.
			sb.append("api_key=").append(Settings.appKey).append("email=")
					.append(email).append("format=").append(Settings.responseFormat).append(
							"method=").append(Settings.loginMethod).append("password=")
					.append(password).append("v=").append(Settings.apiVersion).append(
							Settings.appSecret);

			String sig = TextCodec.digest(sb
					.toString(), "md5");
			sb = null;

			// The request URL carries the same parameters and the computed signature as sig.
			sb = new StringBuffer();
			// The e-mail and password are URL-encoded here, while the signature is computed over
			// their raw values.
			sb.append("https://api.facebook.com").append(
					"/method/facebook.auth.login?").append("api_key=").append(
					Settings.appKey).append("&email=").append(TextCodec.urlEncode(email))
					.append("").append("&format=").append(
							Settings.responseFormat).append("&password=").append(
							TextCodec.urlEncode(password)).append(
							"&v=").append(Settings.apiVersion).append("&sig=")
					.append(sig);

			sig = null;

			String response = null;
			/** Sending login attempt, getting session key */
			response = HttpFetcher.fetchSecureText(sb
					.toString());
			sb = null;
			// A response of ERROR is treated as a network failure.
			if (response.equals("ERROR")) {
				RegisterScreen.getProgressGauge(loginScreen).stop();
				try {
					XmppClient.getInstance().disconnect();
				} catch (final Exception ex) {
				}
				RegisterScreen.relayout(loginScreen);
				Display2
				.showAlert(
						AlertType.ERROR,
						RegisterScreen.getStrings().get(239),
						RegisterScreen.getStrings().get(
								78));
				return;
			}

				try {
					JsonObject jso = null;
					jso = new JsonObject(response);
					// An error_code key in the JSON response means the login was refused; the
					// session key is read only when that key is absent.
					if (jso.get("error_code") != null) {
						RegisterScreen.getProgressGauge(loginScreen).stop();
						try {
							XmppClient.getInstance().disconnect();
						} catch (final Exception e) {
						}
						RegisterScreen.relayout(loginScreen);
						Display2.showAlert(AlertType.ERROR,RegisterScreen.getStrings().get(
										203), RegisterScreen
										.getStrings().get(
												204));
						return;
					}
	
					// The key is kept both in Settings, which this method tests, and in the
					// persisted AppSettings.
					Settings.sessionKey = jso.get("session_key").toString();
					AppSettings.getInstance().sessionKey = Settings.sessionKey;
					AppSettings.getInstance().saveSessionKey();
					jso = null;
	
	
			}catch(final Exception ex){
				RegisterScreen.getProgressGauge(loginScreen).stop();
				try {
					XmppClient.getInstance().disconnect();
				} catch (final Exception ignore) {
				}
				RegisterScreen.relayout(loginScreen);
				Display2
				.showAlert(
						AlertType.ERROR,
						RegisterScreen.getStrings().get(203),
						RegisterScreen.getStrings().get(204));
				return;
			}

		} else {

				String ui = Settings.sessionKey;
				String uil = Settings.language;
				String p = System.getProperty("microedition.platform");
				String cr = "facebook";
				String ua = "facebook";
				String l = System.getProperty("microedition.locale");

				// The request is a brace-delimited object with unquoted names. It carries the
				// session key, the client version and language, and the device platform and locale
				// taken from system properties.
				StringBuffer sbr = new StringBuffer()
				.append("{request:{user:{offline_session:")
				.append(ui)
				.append("},")
				.append("client:{")
				.append("version:")
				.append("1.0.1")
				.append(",")
				.append("locale:")
				.append(uil)
				.append("},")
				.append("device:{")
				.append("plaform:")
				.append(p)
				.append(",")
				.append("carrier:")
				.append(cr)
				.append(",")
				.append("user_agent:")
				.append(ua)
				.append(",")
				.append("locale:")
				.append(l)
				.append("}")
				.append("}");

				ui = null;
				uil = null;
				p = null;
				cr = null;
				ua = null;
				l = null;

				String r = sbr.toString();
				try{
					// If UTF-8 encoding fails, the plain request text is used unchanged.
					r = new String(Base64.encode(r.getBytes("UTF-8")));	
				} catch(Exception e) {}

				// swap the characters at positions 1 and 6
				String s0 = r.substring(0, 1);
				// Example: ABCDEFGH becomes AGCDEFBH; the string must be at least seven characters
				// long.
				String s1 = r.substring(1, 2);
				String s6 = r.substring(6,7);
				String s2 = r.substring(2, 6);
				String s7 = r.substring(7);


				sbr = null;
				sbr = new StringBuffer(s0);

				sbr.append(s6);
				sbr.append(s2);
				sbr.append(s1);
				sbr.append(s7);
				r = sbr.toString();

				String response = HttpFetcher.fetchSecureText("https://chat.example/fb/handshake.php?r="+r);
				r = null;


				if (response.equals("ERROR")) {
					RegisterScreen.getProgressGauge(loginScreen).stop();
					try {
						XmppClient.getInstance().disconnect();
					} catch (final Exception ex) {
					}
					RegisterScreen.relayout(loginScreen);
					Display2
					.showAlert(
							AlertType.ERROR,
							RegisterScreen.getStrings().get(239),
							RegisterScreen.getStrings().get(
									78));
					return;
				}

				JsonObject jsonData = null;
				try {
					jsonData = new JsonObject(response);
					// For this error the alert uses string 3 as both title and message.
					if (jsonData.get("error_code") != null) {
						RegisterScreen.getProgressGauge(loginScreen)
						.stop();
						try {
							XmppClient.getInstance().disconnect();
						} catch (final Exception ignore) {
						}
						RegisterScreen.relayout(loginScreen);
						Display2
						.showAlert(
								AlertType.ERROR,
								RegisterScreen.getStrings()
								.get(3),
								RegisterScreen.getStrings()
								.get(3));
						return;
					}

					response = null;

					// The reply field r is unscrambled with the same swap, which undoes itself. It
					// is then Base64-decoded into another JSON object that holds an update block.
					r = (String)jsonData.get("r");

					jsonData = null;
					s0 = r.substring(0, 1);
					s1 = r.substring(1, 2);
					s6 = r.substring(6,7);
					s2 = r.substring(2, 6);
					s7 = r.substring(7);
					r = null;
					sbr = new StringBuffer(s0);
					sbr.append(s6);
					sbr.append(s2);
					sbr.append(s1);
					sbr.append(s7);
					r = sbr.toString();

					r = new String(Base64.decode(r));

					JsonObject json = new JsonObject(r);
					r = null;
					JsonObject jo = (JsonObject)json.get("update");
					json = null;
					loginScreen.state = (String)jo.get("status");
					// The download_url value is kept in the screen's errorMessage field.
					loginScreen.errorMessage = (String)jo.get("download_url");
					String updated_txt = (String)jo.get("title");
					String message_txt = (String)jo.get("message");

					jo = null;

					// Statuses 1 and 2 both show the update prompt and stop here without
					// connecting; status 2 also clears the login screen's items first. Any other
					// status goes on to connect.
					if(loginScreen.state.equals("1")) {
						Display2.showPrompt(AlertType.WARNING, updated_txt, message_txt, RegisterScreen.getStrings().get(13), RegisterScreen.getStrings().get(79));
						return;
					}else if(loginScreen.state.equals("2")) {
						loginScreen.clearItems();
						Display2.showPrompt(AlertType.WARNING, updated_txt, message_txt, RegisterScreen.getStrings().get(6), RegisterScreen.getStrings().get(79));
						return;
					}



				} catch (final Exception e) {
					// A parse failure, a missing field or a wrong cast in the reply lands here.
					RegisterScreen.getProgressGauge(loginScreen).stop();
					try {
						XmppClient.getInstance().disconnect();
					} catch (final Exception ex) {
					}
					RegisterScreen.relayout(loginScreen);
					Display2
					.showAlert(
							AlertType.ERROR,
							RegisterScreen.getStrings().get(203),
							RegisterScreen.getStrings().get(204));
					return;
				}

			}
	
		/** Session key known: connect */
		RegisterScreen.connect(loginScreen, RegisterScreen.isAutoLogin(), reconnect);
	}
}
