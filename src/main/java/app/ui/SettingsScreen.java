/*
 * Lets the user change and save sound settings. The constructor builds check entries from
 * AppSettings and a level slider from 0 to 10, with save, defaults and exit items in the open
 * menu. The slider changes the stored level at once and plays the sound. Save writes the check
 * states, defaults resets everything, and exit restores the level captured by loadSettings.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Sound settings screen.
 */
public final class SettingsScreen extends MenuScreen implements Listener {

	/** Save menu item */
	private Label saveItem = new Label(strings
			.get(12), (byte) 0);
	/** Menu item that restores the defaults */
	private Label backItem = new Label(strings
			.get(44), (byte) 0);
	/** Menu item that leaves without saving */
	private Label exitItem = new Label(strings
			.get(20), (byte) 0);

	private ContactEntry2 soundOnCheck;
	private ContactEntry2 effectsCheck;
	private ContactEntry2 mutedCheck;
	private ContactEntry2 loopCheck;
	/** Sound level slider */
	private Gauge sliderLevel;

	/** Sound level stored when the settings were loaded */
	private int storedLevel;

	/**
	 * Filled by the static block, which runs before any instance is built, so the field
	 * initialisers above can read it.
	 */
	public static StringTable strings;


	public final void commandAction(Command cmd, Displayable displayable) {
	}

	public final void onResume() {
	}

	/**
	 * Loads stored settings.
	 */
	public final void loadSettings() {
		// Must run before the exit item is used; otherwise exit restores a level of 0.
		storedLevel = AppSettings.getInstance().soundLevel;
	}

	public final boolean handleKeyPressed(int keyCode) {

		// Key code 35 is the pound key; it closes the debug form and the key is still handled as
		// usual.
		if(keyCode==35) {
			DebugForm.close();
		}
		return super.handleKeyPressed(keyCode);
	}
	/**
	 * Create Setting Form
	 */
	public SettingsScreen() {
		new Command(strings.get(12), Command.OK,
				1);
		new Command(strings.get(44), Command.OK,
				1);
		new Command(strings.get(20),
				Command.BACK, 1);
		setTitle(strings.get(28));

		AppSettings props = AppSettings.getInstance();

		clearItems();

		soundOnCheck = new ContactEntry2(strings.get(33),
				props.soundOn);
		effectsCheck = new ContactEntry2(strings
				.get(55), props.soundEffects);
		soundOnCheck.font = effectsCheck.font = Theme.fontBold;
		mutedCheck = new ContactEntry2(strings
				.get(34), props.soundMuted);
		mutedCheck.font = Theme.fontBold;

		addMenuItem(new Label("", (byte) 0));

		addMenuItem(mutedCheck);
		addMenuItem(soundOnCheck);
		addMenuItem(effectsCheck);

		loopCheck = new ContactEntry2(strings
				.get(48), props.soundLoop);
		loopCheck.listener = this;
		addMenuItem(loopCheck);
		addMenuItem(new Label("", (byte) 0));
		// Example: a stored level of 70 starts the slider at 7.
		int level = props.soundLevel / 10;
		sliderLevel = new Gauge(strings
				.get(45), true, 10, level);
		sliderLevel.increment = 20;
		sliderLevel.listener = this;

		// The slider can take focus only while the loop entry is checked; only that entry reports
		// toggles to onSelected.
		if (!loopCheck.checked) {
			sliderLevel.setFocusable(false);
		}
		addMenuItem(sliderLevel);

		setOpenMenu(new Form2(""));
		Form2 menu;
		(menu = openMenu).addMenuItem(saveItem);
		menu.addMenuItem(backItem);
		menu.addMenuItem(exitItem);
		setFocusedItem(mutedCheck);
	}

	public final void onItemFocused2(Component ac1) {
	}

	public final void onItemSelected2(Component ac1) {
		AppSettings props = AppSettings.getInstance();
		if (saveItem == ac1) {
			// The level is not copied here because the slider already wrote it.
			props.soundMuted =
				mutedCheck.checked;
			props.soundLoop =
				loopCheck.checked;
			props.soundOn = soundOnCheck.checked;
			props.soundEffects = effectsCheck.checked;
			props.saveSoundSettings();
			Display2.getCanvas().goBack(this);
		} else if (backItem == ac1) {
			// Defaults are saved at once, then the entries are set to match: not muted, with loop,
			// sound and effects on and the slider focusable.
			props.resetDefaults();
			props.saveSoundSettings();
			mutedCheck.setChecked(false);
			loopCheck.setChecked(true);
			sliderLevel.setFocusable(true);
			soundOnCheck.setChecked(true);
			effectsCheck.setChecked(true);
			int v = 5;
			// set the slider to 5
			{
				Gauge g2 = sliderLevel;
				// Sets the slider value the way an interactive gauge would, clamping it to the
				// maximum; with a maximum of 10 the value stays at 5.
				if (!g2.interactive && g2.maxValue == -1) {
					throw new IllegalArgumentException(
							"invalid value for non interactive mode");
				} else {
					boolean interactive = g2.interactive;
					if (g2.interactive
							&& v > g2.maxValue) {
						v = g2.maxValue;
					}
					if (g2.maxValue != -1 || g2.type == 3) {
						if (g2.maxValue == -1 && g2.type == 3) {
							g2.value += v;
							if (g2.value >= 100) {
								g2.value = 0;
							}
						}
						g2.value = v;
						g2.needsRepaint = true;
					}
				}
			}
			refresh();
		} else if (exitItem == ac1) {
			// Leaving without saving puts back the level from loadSettings, undoing any slider
			// moves.
			props.soundLevel = storedLevel;
			Display2.getCanvas().goBack(this);
		}
	}

	public final void onSelected(Component c) {
		if (c instanceof ContactEntry2) {
			ContactEntry2 chatContact = (ContactEntry2) c;
			if (chatContact.checked) {
				sliderLevel.setFocusable(true);
			} else {
				sliderLevel.setFocusable(false);
			}
		} else if (c instanceof Gauge) {
			Gauge g = (Gauge) c;
			AppSettings props = AppSettings.getInstance();
			int v = g.value;
			// Example: a slider value of 4 stores a level of 40.
			props.soundLevel = v * 10;
			SoundPlayer.getInstance().play();
		}
	}

	public static void cinitclone() {
		strings = StringTable.getInstance();
	}

	static {
		Static.regClass(32);
		cinitclone();
	}
    
}
