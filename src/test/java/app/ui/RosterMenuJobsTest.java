package app.ui;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ChatServers;

import static app.ui.ChatJobsTest.await;
import static app.ui.StartScreensTest.item;
import static org.junit.Assert.*;

/**
 * The sound settings and the invites the roster menu opens, and the data form screens.
 */
public class RosterMenuJobsTest {

	@Before
	public void setUp() throws Exception {
		Emu.start();
		StartScreensTest.noSession();
	}

	@After
	public void tearDown() {
		// Puts Display2 back on the display so the next test does not start on an Alert or another
		// displayable.
		Emu.display().setCurrent(Display2.getInstance());
	}

	/** Job 11: muting and a new level (played as a preview) are stored by save. */
	@Test
	public void soundSettingsAreSaved() throws Exception {
		AppSettings props = AppSettings.getInstance();
		props.loadSoundSettings();
		// Reset after loading so the test starts from the defaults whatever is stored.
		props.resetDefaults();
		SettingsScreen screen = new SettingsScreen();
		screen.loadSettings();
		Display2.getInstance().showScreen(screen, true);
		// FIRE on the first row, mute, turns muting on; it is checked after the reload.
		Emu.action(Canvas.FIRE);
		// past sound, effects and alert sound to the volume
		for (int i = 0; i < 4; i++) {
			Emu.action(Canvas.DOWN);
		}
		// RIGHT raises the level one step of 10: from 50 to 60.
		Emu.action(Canvas.RIGHT);
		assertEquals(60, props.soundLevel);
		screen.onItemSelected2(item(screen, "saveItem"));

		// The defaults come first, so the values checked below can only come from storage.
		props.resetDefaults();
		props.loadSoundSettings();
		assertTrue(props.soundMuted);
		assertEquals(60, props.soundLevel);
	}

	/** Job 11: the alert sound entry is shown; turned off, it takes the volume's focus (defaults give it back) and is stored. */
	@Test
	public void alertSoundIsShownAndStored() throws Exception {
		AppSettings props = AppSettings.getInstance();
		props.loadSoundSettings();
		props.resetDefaults();
		SettingsScreen screen = new SettingsScreen();
		Display2.getInstance().showScreen(screen, true);
		// rows: mute, sound, effects, alert sound, volume
		for (int i = 0; i < 3; i++) {
			Emu.action(Canvas.DOWN);
		}
		Emu.action(Canvas.FIRE);
		// With the alert sound turned off, the volume can no longer take focus.
		assertFalse(item(screen, "sliderLevel").isFocusable());
		screen.onItemSelected2(item(screen, "saveItem"));
		props.resetDefaults();
		props.loadSoundSettings();
		assertFalse(props.soundLoop);
		screen.onItemSelected2(item(screen, "backItem"));
		assertTrue(item(screen, "sliderLevel").isFocusable());
	}

	/** Job 11: the defaults item restores and stores level 50, not muted; leaving unsaved restores the level. */
	@Test
	public void soundDefaultsAndLeavingUnsaved() throws Exception {
		AppSettings props = AppSettings.getInstance();
		props.loadSoundSettings();
		props.soundMuted = true;
		props.soundLevel = 80;
		SettingsScreen screen = new SettingsScreen();
		screen.loadSettings();
		screen.onItemSelected2(item(screen, "backItem"));
		// backItem restores the defaults: level 50 shows as gauge value 5, one gauge step per 10.
		assertEquals(5, ((Gauge) item(screen, "sliderLevel")).value);
		// Muted again in memory, so only the stored value can turn it off on load.
		props.soundMuted = true;
		props.loadSoundSettings();
		assertFalse(props.soundMuted);
		assertEquals(50, props.soundLevel);

		screen.loadSettings();
		props.soundLevel = 90;
		// Leaving by exit without saving puts back the level loaded before, 50.
		screen.onItemSelected2(item(screen, "exitItem"));
		assertEquals(50, props.soundLevel);
	}

	/** An invite screen over a phone book of one local number, one international number and one e-mail. */
	AccountSetupScreen inviteScreen(String sessionKey) throws Exception {
		StartScreensTest.servers();
		File book = File.createTempFile("contacts", ".txt");
		book.deleteOnExit();
		FileWriter w = new FileWriter(book);
		// Three rows of tab-separated columns: Ann with a local number, Ben with an international
		// one, and a row with no name and only an e-mail.
		w.write("Ann\tAlt\t\t0301234\nBen\tBay\t\t+441234\n\t\tcid@example.com\t\n");
		w.close();
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("pim.contacts", book.getPath());
		// Dropped so the loader reads this book and these properties afresh.
		PimContactLoader.instance = null;
		Settings.sessionKey = sessionKey;
		AccountSetupScreen screen = new AccountSetupScreen();
		Display2.getInstance().showScreen(screen, true);
		return screen;
	}

	static String sent(AccountSetupScreen screen) throws Exception {
		// The count is taken first so the wait sees this invite, not one sent earlier.
		int before = ChatServers.invites.size();
		screen.onItemSelected2(item(screen, "nextCmd"));
		await(() -> ChatServers.invites.size() > before);
		return ChatServers.invites.get(before);
	}

	/** Picks a row of the focused drop-down with the keys as a user does: FIRE opens its list, DOWN, FIRE chooses. */
	static void choose(int row) {
		Emu.action(Canvas.FIRE);
		for (int i = 0; i < row; i++) {
			Emu.action(Canvas.DOWN);
		}
		Emu.action(Canvas.FIRE);
	}

	/** Job 12: by country, the number typed goes out behind the country's code. */
	@Test
	public void countryInviteCarriesTheCode() throws Exception {
		AccountSetupScreen screen = inviteScreen(ChatServers.sessionKey(ChatServers.user("alice@example.com")));
		// Row 1 of the first drop-down is the country mode: the name field shows and the phone
		// book list goes.
		choose(1);
		assertTrue(screen.contains(AccountSetupScreen.getNameField(screen)) && !screen.contains(AccountSetupScreen.getPickList(screen)));
		// the country list is focused; its first country is Afghanistan
		choose(1);
		TextEditField name = AccountSetupScreen.getNameField(screen);
		assertEquals("+93", name.getText());
		name.setText(name.getText() + "301234");
		String invite = sent(screen);
		// Mode 1, the typed digits going out behind the code +93.
		assertTrue(invite, invite.contains("\"mode\":1,\"to\":[\"+93301234\"]"));
	}

	/** Job 12: picked phone book contacts are invited, a local number with the chosen country code; then the summary. */
	@Test
	public void phoneBookInvitesSentThenSummary() throws Exception {
		AccountSetupScreen screen = inviteScreen(ChatServers.sessionKey(ChatServers.user("alice@example.com")));
		// The mode stays on its first row, the phone book; DOWN reaches the country list, and row
		// 1 gives +93 for local numbers.
		Emu.action(Canvas.DOWN);
		choose(1);
		Vector rows = AccountSetupScreen.getPickList(screen).getItems();
		for (int i = 0; i < rows.size(); i++) {
			ContactEntry ce = (ContactEntry) ((Component) rows.elementAt(i)).userData;
			// Ben is left out, and rows without a contact are skipped.
			if (ce != null && !ce.name.startsWith("Ben")) {
				((ContactEntry2) rows.elementAt(i)).setChecked(true);
			}
		}
		String invite = sent(screen);
		// Ann's local "0301234" loses its leading 0 and goes out as "+93301234"; the e-mail goes
		// as it is.
		assertTrue(invite, invite.contains("[\"+93301234\",\"cid@example.com\"]"));
		assertTrue(invite, invite.contains("\"message\":\"" + AccountSetupScreen.strings.get(63) + "\""));
		await(() -> screen.contains(screen.statusPanel));
	}

	/** Job 12: a typed e-mail address is invited; a refused invite gives an alert and keeps the form. */
	@Test
	public void typedInviteAndRefusal() throws Exception {
		// A session key the server does not know: the invite is refused.
		AccountSetupScreen screen = inviteScreen("unknown");
		choose(2);
		TextEditField name = AccountSetupScreen.getNameField(screen);
		name.setText("dan@example.com");
		screen.onItemSelected2(item(screen, "nextCmd"));
		await(() -> Emu.display().getCurrent() instanceof Alert);
		assertTrue(screen.contains(name));

		// A known key on the same screen; the form kept after the refusal now sends.
		Settings.sessionKey = ChatServers.sessionKey(ChatServers.user("bob@example.com"));
		String invite = sent(screen);
		assertTrue(invite, invite.contains("\"mode\":2,\"to\":[\"dan@example.com\"]"));
	}

	/** The answer a form screen gives its source. */
	static final class Source implements StanzaSource {
		int result = -1;

		public boolean accepts(int result) {
			return false;
		}

		public void begin(DataFormScreen screen) {
		}

		public void dispatch(int result) {
			this.result = result;
		}
	}

	static DataForm form(String fields) {
		DataForm form = new DataForm();
		// The fields are wrapped in a jabber:x:data element; each child becomes one FormField.
		XmlElement[] x = XmlParser.parse(("<x xmlns='jabber:x:data'>" + fields + "</x>").getBytes()).getChildren();
		for (int i = 0; i < x.length; i++) {
			form.fields.addElement(new FormField(x[i]));
		}
		return form;
	}

	/** Job 13: a required field left empty stops the submit; filled in, the values go back with submit. */
	@Test
	public void formChecksRequiredFieldsThenSubmits() throws Exception {
		DataForm form = form("<field var='nick' type='text-single'><required/></field>"
				+ "<field var='public' type='boolean'><value>1</value></field>");
		Source source = new Source();
		DataFormScreen screen = new DataFormScreen(form, source, 0);
		Display2.getInstance().showScreen(screen, true);
		Emu.paint();
		Component submit = item(screen, "submitCmd");
		screen.onItemSelected2(submit);
		// -1 means nothing reached the source; the single popup is the warning about the empty
		// required field.
		assertEquals(-1, source.result);
		assertEquals(1, screen.popups.size());

		screen.popups.removeAllElements();
		((TextEditField) itemsOf(screen)[0]).setText("neo");
		screen.onItemSelected2(submit);
		// 8 is the answer for submit; cancel answers 4 below.
		assertEquals(8, source.result);
		assertEquals("neo", ((FormField) form.fields.elementAt(0)).value);
		// The boolean's stored "1" goes back as "true".
		assertEquals("true", ((FormField) form.fields.elementAt(1)).value);

		screen.onItemSelected2(item(screen, "cancelCmd"));
		assertEquals(4, source.result);
	}

	/** Job 13: the Cancel button and the Close soft key cancel at once, though a required field is empty. */
	@Test
	public void formCancelsWithRequiredFieldsEmpty() throws Exception {
		// First pass cancels with the Cancel item, second with the right soft key; each pass has
		// its own source and screen.
		for (int i = 0; i < 2; i++) {
			Source source = new Source();
			DataFormScreen screen = new DataFormScreen(form("<field var='nick' type='text-single'><required/></field>"), source, 0);
			Display2.getInstance().showScreen(screen, true);
			Emu.paint();
			if (i == 0) {
				assertEquals(DataFormScreen.strings.get(18), ((Label) item(screen, "cancelCmd")).text);
				screen.onItemSelected2(item(screen, "cancelCmd"));
			} else {
				Emu.key(-7);
			}
			assertEquals(4, source.result);
			// Cancelling shows no warning about the empty required field.
			assertEquals(0, screen.popups.size());
		}
	}

	/** Job 13: a hidden field's description is skipped, a field's own is shown, a list checks the stored values only. */
	@Test
	public void formShowsDescriptionsAndStoredChoices() throws Exception {
		DataForm form = form("<field var='kind' type='hidden'><desc>internal</desc></field>"
				+ "<field var='nick' type='text-single'><desc>Your nick</desc></field>"
				+ "<field var='size' type='list-multi'><value>10</value><option><value>1</value></option>"
				+ "<option><value>10</value></option></field>");
		DataFormScreen screen = new DataFormScreen(form, new Source(), 0);
		// The hidden field still takes index 0 of items, so the list is at 2; the stored "10"
		// checks only the option "10", not "1".
		boolean[] checked = ((ChoiceBox) itemsOf(screen)[2]).getChecked();
		assertFalse(checked[0]);
		assertTrue(checked[1]);
		Display2.getInstance().showScreen(screen, true);
		Emu.paint();
		Emu.action(Canvas.DOWN);
		// On the nick field, the left soft key opens a popup whose second item holds the field's
		// description.
		Emu.key(-6);
		Form2 popup = (Form2) screen.popups.lastElement();
		assertEquals("Your nick", ((TextEditField) popup.getItems().elementAt(1)).getText());
	}

	static Component[] itemsOf(DataFormScreen screen) throws Exception {
		// items is private, so it is read by reflection.
		java.lang.reflect.Field f = DataFormScreen.class.getDeclaredField("items");
		f.setAccessible(true);
		return (Component[]) f.get(screen);
	}

	/** Job 13: the read-only form pages through its records; close answers 32. */
	@Test
	public void pagedFormShowsOneRecordAPage() throws Exception {
		DataForm form = form("<field var='name' type='text-single'/>");
		for (int i = 1; i <= 2; i++) {
			Hashtable record = new Hashtable();
			record.put("name", "room" + i);
			form.records.addElement(record);
		}
		Source source = new Source();
		DataFormPage page = new DataFormPage(form, source);
		Display2.getInstance().showScreen(page, true);
		Emu.paint();
		assertEquals("room1", ((TextEditField) page.styleSet.getItems().elementAt(0)).getText());
		page.onItemSelected2(item(page, "nextCmd"));
		assertEquals("room2", ((TextEditField) page.styleSet.getItems().elementAt(0)).getText());
		// On the last record, next is taken out of the menu.
		assertFalse(page.openMenu.getItems().contains(item(page, "nextCmd")));
		page.onItemSelected2(item(page, "backCmd"));
		assertEquals(32, source.result);
	}
}
