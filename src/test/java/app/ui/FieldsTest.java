/*
 * Exercises the input components on a MenuScreen shown in the emulator: a text field edited
 * through a shared platform text box, single-choice and multiple-choice boxes with a popup list,
 * and gauges that are either stepped by keys or run on their own. Each test adds one component,
 * focuses it and paints once before pressing any keys.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class FieldsTest {
	private MenuScreen screen;
	private Component told;

	@Before
	public void setUp() throws Exception {
		Emu.start();
		TextEditField.initCommands("Cancel", "OK");
		screen = new MenuScreen();
		Display2.getInstance().showScreen(screen, true);
	}

	/**
	 * Focusing the component and painting once make it the one that FIRE and the arrow keys act
	 * on.
	 */
	private Component add(Component c) {
		screen.addMenuItem(c);
		screen.focus(c);
		Emu.paint();
		return c;
	}

	@Test
	public void textFieldTakesTypedTextThroughItsTextBox() throws Exception {
		TextEditField field = (TextEditField) add(new TextEditField("E-mail", "", 64, 1));
		Emu.action(Canvas.FIRE);
		assertSame(TextEditField.textBox, Emu.current(TextEditField.textBox));
		TextEditField.textBox.setString("bob@example");
		// The OK command copies the text box into the field and hands the display back to the
		// canvas, while the later cancel leaves the text as it was.
		field.commandAction(TextEditField.okCommand, TextEditField.textBox);
		assertEquals("bob@example", field.getText());
		assertSame(Display2.getInstance(), Emu.current(Display2.getInstance()));
		Emu.action(Canvas.FIRE);
		TextEditField.textBox.setString("other");
		field.commandAction(TextEditField.cancelCommand, TextEditField.textBox);
		assertEquals("bob@example", field.getText());
	}

	@Test
	public void choiceBoxPicksOneEntryInItsPopup() {
		ChoiceBox box = new ChoiceBox("Country", false);
		box.addItem("Austria");
		box.addItem("Belgium");
		box.addItem("Chile");
		add(box);
		Emu.action(Canvas.FIRE);
		assertSame(box.popup, Display2.getInstance().getCurrent());
		// From the first entry, one DOWN lands on index 1, Belgium.
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.FIRE);
		assertSame(screen, Display2.getInstance().getCurrent());
		assertEquals(1, box.getSelectedIndex());
		assertEquals("Belgium", box.getSelectedText());
		// The selected text must still be Belgium after another entry is inserted.
		box.insertItem("Andorra");
		assertEquals("Belgium", box.getSelectedText());
	}

	@Test
	public void pickListChecksSeveralAndTogglesAll() {
		ChoiceBox pick = new ChoiceBox("Contacts", true, true);
		pick.appendItem(new ContactEntry2("Ann"));
		pick.appendItem(new ContactEntry2("Bob"));
		add(pick);
		Emu.action(Canvas.FIRE);
		// Row 0 is the toggle-all entry (checked at first) and row 1 a separator.
		Emu.action(Canvas.FIRE);
		Emu.action(Canvas.FIRE);
		// The arrays list rows in popup order: toggle-all, separator, Ann, Bob, and the separator
		// is never checked.
		assertArrayEquals(new boolean[] {true, false, true, true}, pick.getChecked());
		Emu.action(Canvas.FIRE);
		assertArrayEquals(new boolean[] {false, false, false, false}, pick.getChecked());
		// Two DOWN presses reach Bob, so the separator takes no focus.
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.DOWN);
		Emu.action(Canvas.FIRE);
		Emu.key(-6);
		assertSame(screen, Display2.getInstance().getCurrent());
		assertArrayEquals(new String[] {"Bob"}, pick.getCheckedTexts());
	}

	@Test
	public void pickListFilteredByTypingKeepsTheChosenRow() {
		ChoiceBox pick = new ChoiceBox("Contacts", true, true);
		pick.appendItem(new ContactEntry2("Ann"));
		pick.appendItem(new ContactEntry2("Bob"));
		add(pick);
		Emu.action(Canvas.FIRE);
		// "2" twice types "b", which leaves only Bob.
		Emu.key('2');
		Emu.key('2');
		Emu.action(Canvas.DOWN);
		Emu.key(-6);
		assertSame(screen, Display2.getInstance().getCurrent());
		assertEquals("Bob", pick.getSelectedText());
		Emu.action(Canvas.FIRE);
		Emu.action(Canvas.FIRE);
		// Here only the toggle-all row and Bob's row are set, and Ann's row stays clear.
		assertArrayEquals(new boolean[] {true, false, false, true}, pick.getChecked());
	}

	@Test
	public void interactiveGaugeStepsWithinItsRangeAndTellsItsListener() {
		// One RIGHT reaches 10, a second RIGHT is held at that top, and LEFT steps back to 9.
		Gauge gauge = new Gauge("Volume", true, 10, 9);
		gauge.listener = new Listener() {
			public void onSelected(Component c) {
				told = c;
			}
		};
		add(gauge);
		Emu.action(Canvas.RIGHT);
		assertEquals(10, gauge.value);
		assertSame(gauge, told);
		Emu.action(Canvas.RIGHT);
		assertEquals(10, gauge.value);
		Emu.action(Canvas.LEFT);
		assertEquals(9, gauge.value);
	}

	@Test
	public void runningGaugeMovesUntilStopped() throws Exception {
		// Built without interaction, this gauge advances by itself once started, and the second
		// sleep checks that stop freezes its value.
		Gauge gauge = (Gauge) add(new Gauge("Please wait", false, -1, 2));
		gauge.start();
		Thread.sleep(700);
		gauge.stop();
		int value = gauge.value;
		assertTrue(value > 0);
		Thread.sleep(400);
		assertEquals(value, gauge.value);
	}
}
