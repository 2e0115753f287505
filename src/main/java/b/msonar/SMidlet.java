/*
 * Runs the application's MIDlet lifecycle. The first startApp loads the stored session key,
 * language and sound settings, fills the static Settings with server, port and language, binds the
 * display and shows the splash screen; later startApp calls only restore a saved presence.
 * pauseApp records the user's own show value and status, then publishes show 3 with a string-table
 * message, and the next startApp sends the saved pair back. destroyApp resets the XMPP client and
 * clears the static instance, which both shutdown and startApp's early return check. applyTheme
 * writes one of three colour sets into the static Theme fields.
 */
package b.msonar;

import app.ui.Static;
import app.ui.TextEditField;
import app.ui.StringTable;
import app.ui.Settings;
import app.ui.Contact2;
import app.ui.XmppClient;
import app.ui.Presence;
import app.ui.RosterScreen;
import app.ui.SplashScreen;
import app.ui.FacebookAboutInfo;
import app.ui.DebugForm;
import app.ui.AppSettings;
import app.ui.Bootstrap;
import app.ui.Base64;
import app.ui.ColorUtil;
import app.ui.Display2;
import app.ui.Theme;

import javax.microedition.lcdui.Displayable;

import javax.microedition.lcdui.Display;
import lib.MIDlet;

public class SMidlet extends MIDlet {
	/**
	 * Assigned only after the connector is obtained in startApp; a non-null value tells later
	 * startApp calls to skip initialisation.
	 */
	public static SMidlet instance;
	public static Display display;
	public static int state;
	/**
	 * A show value below zero means no presence is waiting to be restored; pauseApp sets it and
	 * startApp applies then clears it.
	 */
	private int pendingShow = -1;
	private String pendingStatus;
	/**
	 * Obtained once in startApp and reused by pauseApp to read and change the user's own presence.
	 */
	private XmppClient connector = null;

	static {
		// Runs once when the class is loaded, before the constructor and Bootstrap.init.
		Static.regClass(53);
		cinitclone();
	}

	public SMidlet() {
		super();
		Bootstrap.init();
	}

	public void startApp() {

		// This runs before the instance check, so a resume after pauseApp restores the presence
		// even though initialisation is skipped; resetting to -1 keeps it from being sent twice.
		if (pendingShow >= 0) {
			connector.setPresence(pendingShow, pendingStatus);
			pendingShow = -1;
		}

		if (instance != null) {
			return;
		}

		AppSettings appSettings = AppSettings.getInstance();

		try {
			// these properties are read but their values are not used
			getAppProperty("mSonar-CSR");
			getAppProperty("mSonar-CPT");
			String lngProperty = getAppProperty("mSonar-LNG");
			
			Settings.appKey = "PLACEHOLDER_KEY_1";
			Settings.appSecret = "PLACEHOLDER_KEY_2";

			// The session key must be loaded before it is copied, or Settings.sessionKey would not
			// reflect the stored value.
			appSettings.loadSessionKey();
			Settings.sessionKey = appSettings.sessionKey;
					
			// A missing property is replaced by a built-in Base64 string, so the ternary below
			// always takes the Base64.decode branch.
			if (lngProperty == null)
				lngProperty = "ZW4=";

			String serverDecoded = "chat.facebook.com";
			String portDecoded = "5222";
			String lngDecoded = lngProperty == null ? "en" : new String(Base64.decode(lngProperty));

			appSettings.loadLanguage();
			appSettings.loadSoundSettings();

			String lngFromRms = appSettings.language;

			Settings.serverHost = serverDecoded;
			Settings.serverPort = portDecoded;

			String lng;

			// A non-empty stored language wins over the property value; an empty stored string
			// counts as unset, so the decoded property is used.
			if (lngFromRms != null && (!lngFromRms.equals("")))
				lng = lngFromRms;
			else
				lng = lngDecoded;

			// fall back to English when no resource exists for the language
			java.io.InputStream common = getClass().getResourceAsStream(
			"/common." + lng);
			// The stream is only probed for existence and then closed; a language of de, for
			// example, looks up the resource /common.de.
			if (common == null) {
				Settings.language = "en";
			} else {
				common.close();
				Settings.language = lng;
			}
		
			// Any exception before the next line leaves instance null, so the next startApp
			// repeats the whole start-up.
			connector = XmppClient.getInstance();
			instance = this;

			SMidlet.display = Display.getDisplay(this);

			Display2.setDisplay(Display.getDisplay(this));
			Display2 display2 = Display2.getInstance();
			// Clears the current screen before the splash screen is shown.
			Display2.setCurrent((Displayable) null);

			// the stored value is read but not used
			Settings.getStore().getValue(Settings.valueKey, "0").toCharArray();

			StringTable stringTable = StringTable.getInstance();
			// Passes string-table entries 18 and 115 to TextEditField before any screen is shown.
			TextEditField.initCommands(stringTable.getString(18), stringTable
					.getString(115));

			display2.showScreen(new SplashScreen(), true);
			appSettings.loadCountryCodeIndex();
		} catch (Exception e) {
			// Opening and then closing the debug form is the only handling a start-up failure
			// gets.
			DebugForm.open();
			DebugForm.close();
			// the connector may still be null here, so nothing below may run
			return;
		}

		System.out.println("Client id : " + appSettings.countryName);
		System.out.println("Client name : " + FacebookAboutInfo.title);
		System.out.println("Connector : " + connector.toString());
		System.out.println("Lng : " + Settings.language);
		System.out.println("Is N97: false");
		System.out.println("Is Debug open: false");
	}

	/**
	 * With false nothing happens and the MIDlet keeps running; only true ends it, through
	 * notifyDestroyed, without calling destroyApp.
	 */
	public final void exit(boolean destroy) {
		if(destroy) {
			notifyDestroyed();
		}
	}

	public final void openUrl(final String url) {

		try {
			// In MIDP, true means the request can only be served after the MIDlet exits, so the
			// application ends itself.
			if (platformRequest(url)) {
				exit(true);
			} else {
				try {
					try {
						lib.Thread.sleep(100);
					} catch (Exception e) {
					}
					// Matching platform names lead to exit(false), which does nothing; if the
					// property is missing, toLowerCase throws and the catch below exits.
					final String platform = System.getProperty("microedition.platform").toLowerCase();
					if (platform.indexOf("nokia") != -1
							|| platform.indexOf("sonyericsson") != -1
							|| platform.indexOf("rim") != -1) {
						exit(false);
					}
				} catch (Exception e) {
					exit(true);
				}
			}
		} catch (Exception e) {
			// the platform request could not be made; stay in the application
		}
	}



	protected void destroyApp(boolean unconditional) {

		// The client is reset before instance is cleared, so a later startApp builds a fresh
		// connector; the AppSettings.getInstance result is discarded.
		XmppClient.reset();

		AppSettings.getInstance();

		instance = null;
	}

	protected void pauseApp() {
		XmppClient connector = this.connector;
		Contact2 ownContact = connector.getOwnContact();

		if (ownContact != null) {
			StringTable stringTable = StringTable.getInstance();
			String msg = stringTable.getString(75);

			// remember the current presence so startApp can restore it
			pendingShow = ownContact.getShow();
			// The show value is saved even when there is no presence; startApp then restores it with
			// a null status.
			Presence p = ownContact.getPresence(null);

			if (p != null) {
				pendingStatus = p.getStatus();
				// While paused, show 3 is published with string-table entry 75; the call then
				// blocks for 1000 ms before pauseApp returns.
				connector.setPresence(3, msg);
				try {
					lib.Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					DebugForm.close();

				}
			}
		}
	}

	/**
	 * Start-up stage of the MIDlet; the splash screen sets 1.
	 */
	public static void setState(int state) {
		SMidlet.state = state;
	}

	public static void shutdown() {
		// Returns early if start-up never completed or destroyApp has already cleared instance.
		if (instance == null)return;

		SMidlet midlet = instance;
		// destroyApp is called explicitly because notifyDestroyed does not invoke it.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}


	/**
	 * Indices 0, 1 and 2 select a colour set; any other value leaves Theme unchanged. Case 0
	 * leaves shadowColor as it was and uses black as the background.
	 */
	public static void applyTheme(int testTheme) {

		switch (testTheme) {
		case 0: {
			Theme.textColor = 0xffffff;
			Theme.borderColor = 0xb0c2c8;

			Theme.accentColor = 0x3b5997;
			Theme.highlightColor = 0xdde7ec;

			Theme.barColor = 0x223377;
			Theme.baseColor = 0xacc2d8;

			Theme.selectionColor = Theme.highlightColor;
			Theme.selectionBorderColor = Theme.accentColor;
			Theme.selectedTextColor = Theme.textColor;
			Theme.gradientEnabled = true;

			Theme.backgroundColor = 0x000000;
			Theme.frameColor = Theme.borderColor;
			Theme.headerColor = Theme.accentColor;
			Theme.titleBarColor = Theme.barColor;
			Theme.menuBarColor = Theme.barColor;
			// Both gradient ends are derived from baseColor, adjusted by -50 and by 50, so
			// changing baseColor moves both.
			Theme.gradientDark = ColorUtil.adjust(Theme.baseColor, -50);
			Theme.gradientLight = ColorUtil.adjust(Theme.baseColor, 50);
			Theme.selectedGradientDark = Theme.gradientDark;
			Theme.selectedGradientLight = Theme.gradientLight;

			// Only case 0 reloads the roster after its colours are set.
			RosterScreen.getInstance().loadRoster();

		}
		break;

		case 1: {
			Theme.textColor = 0x3b5997;
			Theme.borderColor = 0xb0c2c8;

			Theme.accentColor = 0x3b5997;
			Theme.highlightColor = 0xdde7ec;

			Theme.barColor = 0x3b5997;
			Theme.baseColor = 0xacc2d8;

			Theme.shadowColor = 0x000000;
			Theme.backgroundColor = 0xFFFFFF;
			Theme.selectionColor = Theme.highlightColor;
			Theme.selectionBorderColor = Theme.accentColor;
			Theme.selectedTextColor = 0xFFFFFF;
			Theme.gradientEnabled = true;
			Theme.frameColor = Theme.borderColor;
			Theme.headerColor = Theme.accentColor;
			Theme.titleBarColor = Theme.barColor;
			Theme.menuBarColor = Theme.barColor;
			Theme.gradientDark = ColorUtil.adjust(Theme.baseColor, -50);
			Theme.gradientLight = ColorUtil.adjust(Theme.baseColor, 50);
			Theme.selectedGradientDark = Theme.gradientDark;
			Theme.selectedGradientLight = Theme.gradientLight;
		}
		break;

		case 2: {
			Theme.textColor = 0xffffff;
			Theme.borderColor = 0xb0c2c8;

			Theme.accentColor = 0x3b5997;
			Theme.highlightColor = 0xdde7ec;

			Theme.barColor = 0x223377;
			Theme.baseColor = 0xacc2d8;

			Theme.shadowColor = 0x000000;
			Theme.backgroundColor = 0xFFFFFF;
			Theme.selectionColor = Theme.highlightColor;
			Theme.selectionBorderColor = Theme.accentColor;
			Theme.selectedTextColor = 0xFFFFFF;
			Theme.gradientEnabled = true;
			Theme.frameColor = Theme.borderColor;
			Theme.headerColor = Theme.accentColor;
			Theme.titleBarColor = Theme.barColor;
			Theme.menuBarColor = Theme.barColor;
			Theme.gradientDark = ColorUtil.adjust(Theme.baseColor, -50);
			Theme.gradientLight = ColorUtil.adjust(Theme.baseColor, 50);
			Theme.selectedGradientDark = Theme.gradientDark;
			Theme.selectedGradientLight = Theme.gradientLight;
		}
		break;

		}
	}

	/**
	 * Empty; because the static initialiser calls it, anything added here runs at class load.
	 */
	public static void cinitclone() {}
}
