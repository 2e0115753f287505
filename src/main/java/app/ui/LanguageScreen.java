/*
 * Single language picker, used both at first start and from the roster menu. The list shows one
 * label per LanguageStrings entry, and each label holds its language key. Choosing through the
 * select item or the fire key saves the key and reloads the string table and soft key texts. It
 * then moves on to registration in mode 0, or goes back in any other mode.
 */
package app.ui;

import java.util.Enumeration;

public final class LanguageScreen extends MenuScreen {
	public static LanguageScreen instance;

	private Label selectItem = new Label(Theme.textSelect, (byte) 0);
	private Label cancelItem = new Label(Theme.textCancel, (byte) 0);
	private Label defaultItem = new Label("", (byte) 0);
	private LanguageStrings languages = LanguageStrings.getInstance();
	private int mode;


	/**
	 * Each call reapplies the current Theme soft key texts, which saveLanguage may have changed
	 * since the instance was built.
	 */
	public static LanguageScreen getInstance() {
		
		if (instance == null) {
			instance = new LanguageScreen();
		}

		LanguageScreen options;
		(options = instance).selectItem
				.setText(Theme.textSelect);
		options.cancelItem
				.setText(Theme.textCancel);

		return instance;
	}

	final void setMode(int mode) {
		this.mode = mode;
		Form2 form = new Form2("");
		// Mode 1 offers cancel and select; any other mode puts a blank label where cancel would
		// be.
		if (mode == 1) {
			form.addMenuItem(cancelItem);
			form.addMenuItem(selectItem);
		} else {
			form.addMenuItem(defaultItem);
			form.addMenuItem(selectItem);
		}

		setOpenMenu(form);
		
	}

	private LanguageScreen() {
		setTitle(StringTable.getInstance().get(51));

		addMenuItem(new Label("",(byte) 0));
		addMenuItem(new Label("", (byte) 0));

		// the language entries follow the two empty labels
		int base = 2;
		Enumeration keys = languages.keys();
		int count = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = languages.get(key);

			Label label = new Label(value, (byte) 0);
			label.value = key;
			label.setFocusable(true);
			label.kind = 1;
			addMenuItem(label);
			if (Settings.language.equals(key)) {
				// Example: the third key enumerated lands at index 2 + 2 = 4 and is preselected
				// when it equals the current language.
				setSelectedIndex(base + count);
			}
			count++;
		}

		setMode(0);
		refreshFocus(true);
		active = false;
	}

	public final void onItemSelected2(Component source) {
		// The roster is reloaded on every selection, before the item is checked.
		RosterScreen rs = RosterScreen.getInstance();
		rs.loadRoster();
		if (source == cancelItem) {
			Display2.getCanvas()
					.goBack(this);
		} else if (source == selectItem) {
			saveLanguage();
			if(mode == 0) {
				Display2.getCanvas().showNext(this, RegisterScreen.getInstance());
			} else {
				Display2.getCanvas().goBack(this);
			}
		}
	}

	public final boolean handleKeyPressed(int keyCode) {

		switch (Display2.getCanvas().getGameAction(keyCode)) {

			// Game action 8 is Canvas.FIRE, which saves the same way as the select item.
			case 8 : {
				saveLanguage();
				if(mode == 0) {
					Display2.getCanvas().showNext(this, RegisterScreen.getInstance());
				} else {
					Display2.getCanvas().goBack(this);
				}
				return true;
			}

			default :
				return super.handleKeyPressed(keyCode);
		}
	}

	private void saveLanguage() {
		Label label = (Label) getSelectedItem();
		String lang = label.value.trim();
		AppSettings settings = AppSettings.getInstance();
		new StringBuffer().append("selected lang :").append(lang).toString();
		// The key is persisted, then copied to Settings before the string table is reloaded.
		settings.language = lang;
		settings.saveLanguage();
		Settings.language = lang;
		StringTable strings = StringTable.getInstance();
		strings.reload();
		// the soft key texts, as SplashScreen sets them
		Theme.textCancel = strings.get(18);
		Theme.textSelect = strings.get(38);
		Theme.textMenu = strings.get(36);
		Theme.textActions = strings.get(37);
		if (mode != 0) {
			// opened from the roster menu: the roster shows the new texts at once
			RosterScreen roster = RosterScreen.getInstance();
			roster.updateCommandLabels();
			roster.refresh();
		}
	}

	/**
	 * Clears the singleton, so the next getInstance builds a fresh list.
	 */
	public static void cinitclone() {
		instance = null;
	}

	static {
		Static.regClass(30);
		cinitclone();
	}
}
