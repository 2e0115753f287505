/*
 * Drives Display2's screen stack through the emulator: the splash screen timing out or leaving on
 * FIRE, platform alerts shown over the canvas and then taken down, prompts whose answers sit on
 * the soft keys, and going back to the screen another was opened from. Each test starts with an
 * empty stack.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class DisplayTest {
	@Before
	public void setUp() throws Exception {
		Emu.start();
	}

	@Test
	public void splashGivesWayAfterTwoSeconds() throws Exception {
		SplashScreen splash = new SplashScreen();
		Display2.getInstance().showScreen(splash, true);
		assertSame(splash, Display2.getInstance().getCurrent());
		// Sleeping 2.6 s leaves slack beyond the two seconds the splash waits before it moves on.
		Thread.sleep(2600);
		MenuScreen next = Display2.getInstance().getCurrent();
		assertTrue(next instanceof LanguageScreen || next instanceof RegisterScreen);
		assertTrue(!Display2.getInstance().getScreens().contains(splash));
	}

	@Test
	public void fireLeavesTheSplashAtOnce() throws Exception {
		SplashScreen splash = new SplashScreen();
		Display2.getInstance().showScreen(splash, true);
		Emu.action(Canvas.FIRE);
		assertNotSame(splash, Display2.getInstance().getCurrent());
		// A single screen left means the splash was removed, not kept under the screen that
		// followed it.
		assertEquals(1, Display2.getInstance().getScreens().size());
	}

	@Test
	public void alertShowsOverTheCanvas() throws Exception {
		Display2.showAlert(AlertType.ERROR, "Login failed", "Wrong password");
		Alert alert = (Alert) Emu.display().getCurrent();
		assertEquals("Login failed", alert.getTitle());
		assertEquals("Wrong password", alert.getString());
		// Clearing the alert must hand the display back to the canvas, and Emu.current polls
		// because that switch may lag.
		Display2.setCurrent(null);
		assertSame(Display2.getInstance(), Emu.current(Display2.getInstance()));
	}

	@Test
	public void alertTaskBringsItsScreenToTheFrontUnderTheAlert() {
		MenuScreen source = new MenuScreen();
		MenuScreen other = new MenuScreen();
		Display2.getInstance().showScreen(source, true);
		Display2.getInstance().showScreen(other, true);
		// The alert task first brings source back in front of other, then shows its alert above
		// it.
		new AlertTask(source, AlertType.INFO, "Sent", "Invites sent").run();
		assertSame(source, Display2.getInstance().getCurrent());
		assertEquals("Sent", ((Alert) Emu.display().getCurrent()).getTitle());
		Display2.setCurrent(null);
	}

	@Test
	public void promptPutsItsAnswersOnTheSoftKeysAndEitherKeyClosesIt() {
		MenuScreen screen = new MenuScreen();
		Display2.getInstance().showScreen(screen, true);
		Display2.alert(AlertType.WARNING, "Log out", "Really?", "Yes", "No");
		assertEquals(1, screen.popups.size());
		// The soft-key labels are checked only after a paint.
		Emu.paint();
		assertEquals("Yes", screen.leftSoftKey.text);
		assertEquals("No", screen.rightSoftKey.text);
		// Either soft key closes a prompt: this press dismisses the first prompt, and the other
		// key later dismisses the second.
		Emu.key(-7);
		assertEquals(0, screen.popups.size());
		Display2.showPrompt(AlertType.WARNING, "Update", "A new version", "Update", "Later");
		Emu.paint();
		Emu.key(-6);
		Emu.paint();
		assertEquals(0, screen.popups.size());
	}

	@Test
	public void closingAScreenShowsTheOneItCameFrom() {
		MenuScreen first = new MenuScreen();
		MenuScreen second = new MenuScreen();
		Display2 d = Display2.getInstance();
		d.showScreen(first, true);
		d.showFrom(second, first);
		assertSame(second, d.getCurrent());
		// With second on top, showing first again leaves second current, and goBack on second then
		// returns to first with one screen left.
		d.show(first);
		assertSame(second, d.getCurrent());
		d.goBack(second);
		assertSame(first, d.getCurrent());
		assertEquals(1, d.getScreens().size());
	}
}
