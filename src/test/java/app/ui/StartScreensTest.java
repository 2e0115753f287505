package app.ui;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import b.msonar.SMidlet;
import lib.RecordStore;
import stubs.ChatServers;

import static app.ui.ChatJobsTest.await;
import static org.junit.Assert.*;

/**
 * Start-up, language choice, the login screen's own rules and the about screen, from the chat
 * MIDlet's start as a user meets them.
 */
public class StartScreensTest {

	/**
	 * Reads a private field by reflection; getDeclaredField finds only fields declared on the
	 * screen's own class, not inherited ones, and the value must be a Component.
	 */
	static Component item(Object screen, String name) throws Exception {
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (Component) f.get(screen);
	}

	static MenuScreen shown() {
		return Display2.getInstance().getCurrent();
	}

	/** Starts the chat MIDlet afresh, as the phone does, and waits until the splash is gone. */
	static void startMidlet() throws Exception {
		SMidlet.instance = null;
		new SMidlet().startApp();
		// startApp must put up the splash before it returns; only the splash going away is waited
		// for.
		assertTrue(shown() instanceof SplashScreen);
		await(() -> !(shown() instanceof SplashScreen));
		// the MIDlet's display is the test's
		Display2.setDisplay(Emu.display());
	}

	/** The stand-ins in this JVM, or the ones another process already runs. */
	static void servers() throws Exception {
		// A BindException means the ports are already held, taken here to be by servers another
		// process runs; then only the JSSE trust-store properties are set, to ChatServers' store.
		try {
			ChatServers.start();
		} catch (java.net.BindException e) {
			System.setProperty("javax.net.ssl.trustStore", ChatServers.TRUST_STORE);
			System.setProperty("javax.net.ssl.trustStorePassword", ChatServers.TRUST_STORE_PASSWORD);
		}
	}

	/** No chat session left from an earlier test, which would show its screens over ours. */
	static void noSession() throws Exception {
		if (RosterScreen.isConnected()) {
			XmppClient.getInstance().disconnect();
			await(() -> shown() == RegisterScreen.instance);
			// the closing pass shows the login screen under the display lock: wait until it is done
			Display2.lock();
			Display2.unlock();
		}
		// Drops every stacked screen, so each test starts with none.
		Display2.getInstance().getScreens().removeAllElements();
	}

	/** A first run: no stored language or session key. */
	@Before
	public void setUp() throws Exception {
		Emu.start();
		noSession();
		String[] stores = { "fimlng", "fimesessionkey" };
		for (int i = 0; i < stores.length; i++) {
			// A failure is ignored, as for a store never made; the in-memory values are cleared
			// below either way.
			try {
				RecordStore.beleteRecordStore(stores[i]);
			} catch (Exception e) {
			}
		}
		AppSettings.getInstance().language = "";
		AppSettings.getInstance().sessionKey = "";
		Settings.sessionKey = "";
	}

	@After
	public void tearDown() {
		// Gives the display back to Display2, since a test may leave an Alert or another screen
		// current.
		Emu.display().setCurrent(Display2.getInstance());
		Settings.language = "en";
		StringTable.getInstance().reload();
	}

	/** Job 1: splash, then the language screen on a first run, the login screen once a language is stored. */
	@Test
	public void startShowsSplashThenLanguageOrLoginScreen() throws Exception {
		startMidlet();
		assertSame(LanguageScreen.instance, shown());

		// Stored, then cleared in memory, so the second start can only get de from the store.
		AppSettings.getInstance().language = "de";
		AppSettings.getInstance().saveLanguage();
		AppSettings.getInstance().language = "";
		startMidlet();
		assertEquals("de", Settings.language);
		assertSame(RegisterScreen.getInstance(), shown());
	}

	/**
	 * Five UPs and up to five DOWNs assume a short list; if code is never met, FIRE takes whatever
	 * row the last DOWN reached.
	 */
	static void choose(LanguageScreen screen, String code) {
		for (int i = 0; i < 5; i++) {
			Emu.action(Canvas.UP);
		}
		for (int i = 0; i < 5 && !code.equals(((Label) screen.getSelectedItem()).value); i++) {
			Emu.action(Canvas.DOWN);
		}
		Emu.action(Canvas.FIRE);
	}

	/** Job 2: the chosen language is stored and the texts switch, on the first run and from the roster menu. */
	@Test
	public void chosenLanguageIsStoredAndTextsSwitch() throws Exception {
		AppSettings.getInstance().loadLanguage();
		String english = StringTable.getInstance().get(5);
		LanguageScreen screen = LanguageScreen.getInstance();
		screen.setMode(0);
		Display2.getInstance().showScreen(screen, true);
		choose(screen, "de");
		assertSame(RegisterScreen.getInstance(), shown());
		assertNotEquals(english, StringTable.getInstance().get(5));
		// Cleared in memory and loaded again to show that de was stored, not only set.
		AppSettings.getInstance().language = "";
		AppSettings.getInstance().loadLanguage();
		assertEquals("de", AppSettings.getInstance().language);

		RosterScreen roster = RosterScreen.getInstance();
		roster.onItemSelected2(item(roster, "languageItem"));
		assertSame(screen, shown());
		choose(screen, "en");
		assertSame(RegisterScreen.getInstance(), shown());
		assertEquals(english, StringTable.getInstance().get(5));
	}

	/** Job 3: without a stored key an empty field gives an alert and no login starts. */
	@Test
	public void emptyFieldGivesAlert() throws Exception {
		RegisterScreen screen = RegisterScreen.getInstance();
		screen.onResume();
		screen.emailField.setText("alice@example.com");
		RegisterScreen.getPasswordField(screen).setText("");
		screen.login();
		await(() -> Emu.display().getCurrent() instanceof Alert);
		// The login button still showing means no login began.
		assertTrue(screen.contains(screen.loginButtonItem));
	}

	/** Job 3: a typed e-mail and password log in afresh, in place of a stale stored key. */
	@Test
	public void typedPasswordReplacesStaleKey() throws Exception {
		servers();
		Settings.appKey = ChatServers.API_KEY;
		Settings.appSecret = ChatServers.API_SECRET;
		Settings.serverHost = ChatServers.DOMAIN;
		Settings.serverPort = "5222";
		RegisterScreen screen = RegisterScreen.getInstance();
		screen.onResume();
		// The typed password must win over this key: afterwards the stored key is the one the
		// servers give for carol.
		Settings.sessionKey = "stale";
		screen.emailField.setText("carol@example.com");
		RegisterScreen.getPasswordField(screen).setText("carol-pw");
		screen.login();
		await(() -> RosterScreen.isConnected());
		assertEquals(ChatServers.sessionKey(ChatServers.user("carol@example.com")), AppSettings.getInstance().sessionKey);
		noSession();
	}

	/** The phone around the MIDlet: gives its descriptor's version, notes platform requests and exits. */
	static final class Phone implements MicroEmulator {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		String request;
		boolean destroyed;

		public String getAppProperty(String name) {
			return "MIDlet-Version".equals(name) ? "3.2.1" : host.getAppProperty(name);
		}

		/**
		 * Only notes the URL; nothing is opened.
		 */
		public boolean platformRequest(String url) {
			request = url;
			return false;
		}

		/**
		 * Only noted; the host emulator is not told.
		 */
		public void notifyDestroyed(MIDletContext c) {
			destroyed = true;
		}

		public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
		public Launcher getLauncher() { return host.getLauncher(); }
		public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
		public void destroyMIDletContext(MIDletContext c) { host.destroyMIDletContext(c); }
		public int checkPermission(String permission) { return host.checkPermission(permission); }
	}

	/** Job 14: the about screen shows the version the descriptor gives. */
	@Test
	public void aboutShowsTheVersion() throws Exception {
		Phone phone = new Phone();
		// Always put back in finally, so later tests get the real emulator.
		MIDletBridge.setMicroEmulator(phone);
		try {
			startMidlet();
			// Cleared so the screen is built again while the Phone gives the version.
			AboutScreen.instance = null;
			AboutScreen about = AboutScreen.getInstance();
			boolean found = false;
			for (int i = 0; i < about.getItems().size(); i++) {
				// The |= keeps scanning; every item is cast to Label, so any other kind would
				// throw.
				found |= "Version 3.2.1".equals(((Label) about.getItems().elementAt(i)).text);
			}
			assertTrue(found);
		} finally {
			MIDletBridge.setMicroEmulator(phone.host);
		}
	}

	/** Job 15: the review item opens the review page and ends the MIDlet. */
	@Test
	public void reviewOpensThePageAndExits() throws Exception {
		Phone phone = new Phone();
		MIDletBridge.setMicroEmulator(phone);
		try {
			startMidlet();
			RosterScreen roster = RosterScreen.getInstance();
			roster.onItemSelected2(item(roster, "sendReviewCommand"));
			assertEquals("http://vendor.example/mobile", phone.request);
			assertTrue(phone.destroyed);
			assertNull(SMidlet.instance);
		} finally {
			MIDletBridge.setMicroEmulator(phone.host);
			// the exit dropped the chat client the roster holds
			RosterScreen.instance = null;
		}
	}
}
