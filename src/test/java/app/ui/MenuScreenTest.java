/*
 * Checks focus movement and the two soft-key menus of a MenuScreen: an item's own menu, taken from
 * the Form2 that is set as the item's parent, and the screen menu set with setOpenMenu. setUp
 * builds three focusable labels with a blank, unfocusable label between the first two, and records
 * whatever onItemSelected2 receives.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuScreenTest {
	private MenuScreen screen;
	private Component chosen;
	private Label first, second, third;
	private Form2 itemMenu, screenMenu;

	@Before
	public void setUp() throws Exception {
		Emu.start();
		screen = new MenuScreen() {
			public void onItemSelected2(Component item) {
				chosen = item;
			}
		};
		first = focusable("first");
		second = focusable("second");
		third = focusable("third");
		screen.addMenuItem(first);
		screen.addMenuItem(new Label("", (byte) 0));
		screen.addMenuItem(second);
		screen.addMenuItem(third);
		itemMenu = new Form2("");
		itemMenu.add(focusable("open"));
		itemMenu.add(focusable("remove"));
		// Only second gets an item menu, through its parent.
		second.setParent(itemMenu);
		screenMenu = new Form2("");
		screenMenu.add(focusable("settings"));
		screenMenu.add(focusable("about"));
		screenMenu.add(focusable("exit"));
		screen.setOpenMenu(screenMenu);
		Display2.getInstance().showScreen(screen, true);
		Emu.paint();
	}

	private static Label focusable(String text) {
		Label l = new Label(text, (byte) 0);
		l.setFocusable(true);
		return l;
	}

	@Test
	public void downAndUpSkipItemsThatTakeNoFocus() {
		// Nothing is focused at first, so the first DOWN lands on first and the second DOWN skips
		// the blank label.
		Emu.action(Canvas.DOWN);
		assertSame(first, screen.getFocused());
		Emu.action(Canvas.DOWN);
		assertSame(second, screen.getFocused());
		assertTrue(second.isFocused());
		Emu.action(Canvas.UP);
		assertSame(first, screen.getFocused());
		assertTrue(!second.isFocused());
	}

	@Test
	public void leftSoftKeyOpensTheFocusedItemsMenu() {
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.DOWN);
		Emu.paint();
		assertEquals(Theme.textActions, screen.leftSoftKey.text);
		Emu.key(-6);
		assertTrue(screen.hasPopup(itemMenu));
		Emu.paint();
		// One DOWN in the popup moves from "open" to "remove" before the left soft key picks it.
		Emu.action(Canvas.DOWN);
		Emu.key(-6);
		assertEquals("remove", ((Label) chosen).text);
		assertTrue(!screen.hasPopup(itemMenu));
	}

	@Test
	public void anEntryChosenBeforeThePopupIsDrawnClosesIt() {
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.DOWN);
		// The second press comes before the popup is ever painted, yet it still picks the first
		// entry and closes the popup.
		Emu.key(-6);
		Emu.key(-6);
		assertEquals("open", ((Label) chosen).text);
		assertTrue(!screen.hasPopup(itemMenu));
	}

	@Test
	public void rightSoftKeyOpensTheScreenMenuAndClosesIt() {
		Emu.paint();
		assertEquals(Theme.textMenu, screen.rightSoftKey.text);
		Emu.key(-7);
		assertTrue(screenMenu.overlay);
		Emu.paint();
		assertEquals(screenMenu.leftLabel, screen.leftSoftKey.text);
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.FIRE);
		assertEquals("about", ((Label) chosen).text);
		assertTrue(!screenMenu.overlay);
		// The first press opens the screen menu again and the second closes it.
		Emu.key(-7);
		Emu.key(-7);
		assertTrue(!screenMenu.overlay);
	}

	@Test
	public void aTwoEntryScreenMenuPutsItsEntriesOnTheSoftKeys() {
		Form2 two = new Form2("");
		two.add(new Label("back", (byte) 0));
		two.add(new Label("send", (byte) 0));
		screen.setOpenMenu(two);
		Emu.paint();
		// With two entries the menu is not opened: the second entry goes on the left soft key and
		// the first on the right.
		assertEquals("send", screen.leftSoftKey.text);
		assertEquals("back", screen.rightSoftKey.text);
		Emu.key(-7);
		assertEquals("back", ((Label) chosen).text);
		Emu.key(-6);
		assertEquals("send", ((Label) chosen).text);
	}
}
