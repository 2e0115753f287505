package app.ui;

import b.msonar.SMidlet;

import javax.microedition.lcdui.AlertType;

/**
 * Login screen: e-mail and password fields and a login item. Logging in swaps the form for a
 * progress gauge and starts HandshakeThread, which comes back through connect; with a stored
 * session key the screen logs in at once, without the password.
 */
public final class RegisterScreen extends MenuScreen {
	public static StringTable strings;
	public static RegisterScreen instance;

	/**
	 * The field initialisers read strings, which the static block sets when the class is first
	 * loaded.
	 */
	TextEditField emailField = new TextEditField(strings.get(7), "", 64, 1);
	private TextEditField passwordField = new TextEditField(strings.get(14), "", 64, 65536);
	public Label loginButtonItem = new Label(strings.get(5), (byte) 0);
	private Label loginItem = new Label(strings.get(5), (byte) 0);
	private Label exitItem = new Label(strings.get(72), (byte) 0);
	private Gauge progressGauge = new Gauge(strings.get(4), false, -1, 2);

	/** Update status and download address from the handshake answer */
	public String state;
	public String errorMessage;

	public static RegisterScreen getInstance() {
		if (instance == null) {
			instance = new RegisterScreen();
		}
		return instance;
	}

	private RegisterScreen() {
		setTitle(FacebookAboutInfo.title);
		loginButtonItem.setFocusable(true);
		loginButtonItem.alignment = 1;
		setOpenMenu(new Form2(""));
		openMenu.add(exitItem);
		openMenu.add(loginItem);
		relayout(this);
		// Logging in from the constructor means the first getInstance starts the handshake when a
		// key is stored.
		if (isAutoLogin()) {
			login();
		}
	}

	/**
	 * A stored session key logs in without e-mail and password.
	 */
	static boolean isAutoLogin() {
		return Settings.sessionKey != null && !Settings.sessionKey.equals("");
	}

	/**
	 * Shows the progress gauge and starts the login: with the e-mail and password typed in, or
	 * else with the stored key; with neither it shows an alert.
	 */
	public final void login() {
		// The e-mail is trimmed but the password is not, so a password of spaces counts as typed.
		if (emailField.getText().trim().length() > 0 && passwordField.getText().length() > 0) {
			// Clearing the key makes isAutoLogin false below, so the handshake uses the typed
			// e-mail and password.
			Settings.sessionKey = "";
		} else if (!isAutoLogin()) {
			Display2.showAlert(AlertType.WARNING, strings.get(5), strings.get(19));
			return;
		}
		clearItems();
		addMenuItem(new Label("", (byte) 0));
		addMenuItem(progressGauge);
		progressGauge.start();
		// isAutoLogin is read after the key may have been cleared above.
		new HandshakeThread(this, isAutoLogin()).start();
	}

	/**
	 * Called by HandshakeThread once the session key is known: connects to the chat server, whose
	 * roster screen shows itself when the session is ready.
	 */
	static void connect(RegisterScreen screen, boolean autoLogin, boolean reconnect) {
		XmppClient.getInstance().connect(RosterScreen.getInstance());
	}

	/**
	 * Puts the fields and the login item back, e.g. after a failed login.
	 */
	static void relayout(RegisterScreen screen) {
		screen.clearItems();
		screen.addMenuItem(new Label("", (byte) 0));
		screen.addMenuItem(screen.emailField);
		screen.addMenuItem(screen.passwordField);
		screen.addMenuItem(new Label("", (byte) 0));
		screen.addMenuItem(screen.loginButtonItem);
		screen.focus(screen.emailField);
		screen.refresh();
	}

	/**
	 * Reads the answer to the update prompt HandshakeThread shows: the left key opens the download
	 * address and leaves; the right one ("later") goes on to the chat after an optional update
	 * (state "1") and leaves after a required one.
	 */
	public final boolean handleKeyPressed(int keyCode) {
		String update = state;
		// As the class comment reads them, -6 is the left key and -7 the right one; other keys and
		// states fall through.
		if (popups.size() > 0 && (keyCode == -6 || keyCode == -7)
				&& ("1".equals(update) || "2".equals(update))) {
			// Cleared first so a second press does not act on the same prompt again.
			state = null;
			if (keyCode == -7 && update.equals("1")) {
				connect(this, isAutoLogin(), true);
			} else {
				if (keyCode == -6) {
					SMidlet.instance.openUrl(errorMessage);
				}
				SMidlet.shutdown();
			}
		}
		// The key still reaches the superclass after the prompt is handled.
		return super.handleKeyPressed(keyCode);
	}

	public final void onResume() {
		// Puts the form back, dropping the progress gauge of an earlier attempt.
		relayout(this);
	}

	public final void onItemFocused2(Component item) {
		// Moving focus onto the login item is enough to start logging in.
		if (item == loginButtonItem) {
			login();
		}
	}

	public final void onItemSelected2(Component item) {
		// Acts only while the form is showing, not while the progress gauge is up.
		if (item == loginItem && contains(loginButtonItem)) {
			login();
		} else if (item == exitItem) {
			SMidlet.shutdown();
		}
	}

	static StringTable getStrings() {
		return strings;
	}

	static TextEditField getPasswordField(RegisterScreen screen) {
		return screen.passwordField;
	}

	static Gauge getProgressGauge(RegisterScreen screen) {
		return screen.progressGauge;
	}

	public static void cinitclone() {
		strings = StringTable.getInstance();
	}

	static {
		Static.regClass(28);
		cinitclone();
	}
}
