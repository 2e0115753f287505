/*
 * Checks the string table against the language choice: picking German on the language screen loads
 * its texts, an unknown code falls back to English, and an unknown index reads as empty.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StringTableTest {
	@Before
	public void setUp() throws Exception {
		Emu.start();
	}

	@After
	public void tearDown() {
		Settings.language = "en";
		// Resetting the language and reloading puts the English texts back for tests that run
		// later in the same JVM.
		StringTable.getInstance().reload();
	}

	@Test
	public void languageChosenOnTheLanguageScreenGivesItsTexts() {
		LanguageScreen screen = LanguageScreen.getInstance();
		Display2.getInstance().showScreen(screen, true);
		for (int i = 0; i < screen.getItems().size(); i++) {
			if ("de".equals(((Label) screen.getItems().elementAt(i)).value)) {
				screen.setSelectedIndex(i);
			}
		}
		Emu.action(Canvas.FIRE);
		assertEquals("de", Settings.language);
		assertEquals("Anmelden", StringTable.getInstance().get(5));
		assertEquals("Passwort", StringTable.getInstance().getString(14));
	}

	@Test
	public void unknownLanguageFallsBackToEnglishAndUnknownIndexIsEmpty() {
		Settings.language = "xx";
		StringTable.getInstance().reload();
		assertEquals("Log in", StringTable.getInstance().get(5));
		assertEquals("", StringTable.getInstance().get(9999));
	}
}
