/*
 * Main contact-list screen of an XMPP client built on a canvas-based widget toolkit; it shows the
 * roster as group panels and lets the user type a keypad prefix search that swaps a second list
 * into the same slot. Connection callbacks (onReady, onFinished, onClosed, onPresence, onMessage,
 * onNotice) feed contact changes into applyContactUpdate, which queues and throttles them and
 * hands each one to updateContactViews to place the contact in groups and refresh open chats.
 * Selections from the menu built by rebuildMenu are dispatched in onItemSelected2. The static
 * connection flag, localizer, titles and chatScreens map are shared with other classes, and
 * cinitclone must fill them before the singleton's field initializers run.
 */
package app.ui;

import b.msonar.SMidlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.AlertType;
import lib.Canvas;

public final class RosterScreen extends MenuScreen implements PacketHandler, ResponseHandler, ConnectionListener {
	/**
	 * Set true in onReady and false in onClosed and cinitclone; rebuildMenu uses it to choose
	 * between the logout and register entries, refresh uses it for the status text, and
	 * openChatWith uses it to decide whether an empty chat opens its menu.
	 */
	public static boolean connected;
	/**
	 * When non-null, rebuildMenu adds errorItem to the menu; a confirmed logout clears it.
	 */
	String errorText = null;
	String statusText;
	String uploadUrl;
	String uploadSuffix;
	/**
	 * Toggled by filterItem; when true, updateContactViews places contacts in groups even if they
	 * are not visible, and the filter label shows text 43 instead of 39.
	 */
	private boolean showAllContacts = false;
	public static StringTable localizer;
	public static String rosterTitle;
	public static String appTitle;
	/**
	 * The menu labels below are compared by identity in onItemSelected2, so each must stay the
	 * same object once added; their initializers read the static localizer and titles, which
	 * cinitclone has set during class initialization.
	 */
	private Label sendReviewCommand = new Label(RosterScreen.appTitle, (byte) 0);
	private Label reviewLabel = new Label("Give a review", (byte) 0);
	private Label logoutItem = new Label(RosterScreen.localizer.get(743), (byte) 0);

	/**
	 * Set after the logout warning is shown; handleKeyPressed reads the next key pressed while a
	 * popup is open as the answer and then clears it.
	 */
	private boolean confirmPending = false;
	private Label registerItem = new Label(localizer.get(5), (byte) 0);

	private Label filterItem = new Label(localizer.get(39), (byte) 0);
	public Label titleItem = new Label(rosterTitle, (byte) 0);
	private Label appTitleItem = new Label(appTitle, (byte) 0);
	private Label exitItem = new Label(localizer.get(72), (byte) 0);
	private Label refreshItem = new Label(localizer.get(730), (byte) 0);
	private Label aboutItem = new Label(localizer.get(29), (byte) 0);
	private Label languageItem = new Label(localizer.get(51), (byte) 0);
	private Label settingsItem = new Label(localizer.get(28), (byte) 0);
	private Label errorItem = new Label(localizer.get(254), (byte) 0);
	private Label searchPrompt = new Label(localizer.get(755), (byte) 0);
	private Form2 searchForm = ColorUtil.createForm(localizer.get(212), 10,
			((Canvas) Display2.getInstance()).getWidth() - 20, searchPrompt, "", "");
	private ImageButton yesCommand = new ImageButton(localizer.get(9));
	private ImageButton noCommand = new ImageButton(localizer.get(10));
	Hashtable pendingChats = new Hashtable();
	public static Hashtable chatScreens; // JID to MessageScreen
	private String defaultGroupName = localizer.get(734);
	/**
	 * Multi-tap search state: lastKey is the digit whose letters are being cycled (-1 when none),
	 * cycleIndex the position within that digit's letters, lastKeyTime the time of the last digit
	 * press, and searchText the prefix typed so far.
	 */
	private int lastKey = -1;
	private String searchText = "";
	private long lastKeyTime = 0L;
	private int cycleIndex = 0;
	public static RosterScreen instance;
	private XmppClient connection = XmppClient.getInstance();
	/**
	 * Name of the group that getActiveGroup opens; contacts updated with mode 0 or 3 are added to
	 * it and its header icon is changed.
	 */
	public String activeGroupName = localizer.get(735);
	/**
	 * Status row at index 0 of the screen: selectionLabel shows traffic, offline or search text,
	 * statusIcon shows the own presence image.
	 */
	private RowLayout mainLayout = null;
	private Label selectionLabel = null;
	private Label statusIcon = null;
	public ListView contactList = null;
	public ListView filteredList = null;
	private GroupScreen searchGroup = null;
	/**
	 * Index in this screen of the slot shared by contactList and filteredList; setItemAt puts one
	 * or the other there depending on whether a search is active.
	 */
	private int contactListIndex = -1;
	/**
	 * Entries are Object[] {jid, title}; onFinished walks them and adds the missing contacts to
	 * the roster.
	 */
	private Vector pendingSubscriptions = new Vector();
	/**
	 * Unread chats saved by onReady before the lists are cleared, replayed by onFinished and then
	 * set back to null.
	 */
	private Vector pendingMessages = null;
	/**
	 * Queue of Object[] {contact, Integer mode} waiting for the next pass of applyContactUpdate;
	 * updateScheduled ensures at most one timer task is pending for it.
	 */
	private Vector pendingUpdates = new Vector();
	private long lastUpdateTime = 0L;
	private boolean updateScheduled = false;
	/**
	 * Registered in onReady for message stanzas that carry a body, so ordinary chat messages
	 * bypass onMessage.
	 */
	private PacketHandler messageHandler = new ChatMessageListener(this);
	/**
	 * Cleared by every key press; while still true, a finished update pass may move the selection
	 * once on its own.
	 */
	private boolean autoSwitch = true;
	/**
	 * True while refreshFilter runs, so removeContactFromViews does not start a nested
	 * refreshFilter.
	 */
	private boolean updating = false;
	private SummaryPanel summaryPanel = SummaryPanel.getInstance(
			((Canvas) Display2.getInstance()).getWidth() - 7);

	static {
		Static.regClass(29);
		cinitclone();
	}

	/**
	 * Goes through getInstance, so it can construct the singleton; with createNew false the result
	 * may be null when the active group does not exist yet.
	 */
	private static GroupScreen getActiveGroup(boolean createNew) {
		RosterScreen list = getInstance();
		return GroupScreen.open(list.activeGroupName, list.contactList, createNew);
	}

	/**
	 * Applies the current Theme to both lists, every group panel, the menu, the status row, every
	 * open chat's header items and the soft keys and title of every screen. The constructor calls
	 * it last; an exception stops the remaining steps and is only printed.
	 */
	public final void loadRoster() {
		try {
			// Both lists get the same derived colours from the same offsets, so swapping them in
			// the shared slot causes no visual change.
			int topBorder = ColorUtil.adjustColor(Theme.borderColor, -10);
			contactList.setSeparatorColor(topBorder);
			contactList.setBorderColor(ColorUtil.adjustColor(topBorder, -3));
			contactList.setFocusColor(ColorUtil.adjustColor(Theme.backgroundColor, -8));
			contactList.setBackgroundColor(Theme.backgroundColor);

			filteredList.setSeparatorColor(topBorder);
			filteredList.setBorderColor(ColorUtil.adjustColor(topBorder, -3));
			filteredList.setFocusColor(ColorUtil.adjustColor(Theme.backgroundColor, -8));
			filteredList.setBackgroundColor(Theme.backgroundColor);
			// Every group panel recomputes its height after the list styling above has changed.
			Component[] groups = contactList.getPanels();
			for (int i = 0; i < groups.length; i++) {
				((GroupScreen) groups[i]).adjustHeight();
			}

			ItemRow.separatorColor = ColorUtil.adjustColor(Theme.borderColor, -20);
			BaseListItem.highlightColor = ColorUtil.adjustColor(Theme.backgroundColor, 20);
			contactList.setIndent(Theme.indent);
			filteredList.setIndent(Theme.indent);
			// The menu is rebuilt so its entries and separators pick up the new theme.
			rebuildMenu();
			mainLayout.setBackground(ColorUtil.adjustColor(Theme.backgroundColor, 20));
			selectionLabel.setForeground(Theme.textColor);
			statusIcon.setForeground(Theme.textColor);

			Enumeration chats = chatScreens.elements();
			while (chats.hasMoreElements()) {
				MessageScreen chatScreen = (MessageScreen) chats
						.nextElement();
				chatScreen.iconItem.setBackground(Theme.backgroundColor);
				chatScreen.iconItem.setForeground(Theme.textColor);
				chatScreen.subjectItem.setBackground(Theme.backgroundColor);
				chatScreen.subjectItem.setForeground(Theme.textColor);
			}
			// Assumes every registered screen is a MenuScreen; a different type would throw and
			// skip the rest, including this screen.
			Enumeration screens = Display2.getInstance().getScreens().elements();
			while (screens.hasMoreElements()) {
				MenuScreen menu = (MenuScreen) screens.nextElement();
				applyMenuFont(menu);
			}
			// Applied to this screen explicitly as well, whether or not it appears in the screen
			// list.
			applyMenuFont(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets theme background, text colour and the plain font on the two soft-key labels and the
	 * title of the given screen; all three labels must be non-null.
	 */
	private static void applyMenuFont(MenuScreen menu) {
		Label[] labels = {menu.leftSoftKey, menu.rightSoftKey, menu.titleText };
		for (int i = 0; i < labels.length; i++) {
			Label item = labels[i];
			item.setBackground(Theme.backgroundColor);
			item.setForeground(Theme.textColor);
			item.font = Theme.fontPlain;
		}
	}

	/**
	 * Private so only getInstance creates it. Builds the search form buttons, the status row, a
	 * separator and the two lists, then themes everything with loadRoster; busy stays true while
	 * children are added and is cleared before the first refresh.
	 */
	private RosterScreen() {
		super();
		new Command(localizer.get(743), 4, 1);
		new Command("Give a review", 4, 1);
		new Command(localizer.get(39), 4, 1);
		new Command(localizer.get(730), 4, 1);
		new Command(localizer.get(29), 4, 1);
		new Command(localizer.get(51), 4, 1);
		new Command(localizer.get(28), 4, 1);

		// Yes/no buttons of the search form
		RowLayout buttonRow = new RowLayout(2);
		buttonRow.fillWidth = false;
		buttonRow.addChild(noCommand, 0, 50, 1);
		buttonRow.addChild(yesCommand, 1, 50, 1);
		searchPrompt.setWrap(true, ((Canvas) Display2.getInstance()).getWidth() - 30);
		searchPrompt.setFocusable(false);
		searchForm.add(buttonRow);

		// The menu starts empty; rebuildMenu, called from loadRoster, fills it.
		setOpenMenu(new Form2(""));
		// Theme must be initialized before its colours are read for the status row below.
		Theme.init();
		busy = true;

		mainLayout = new RowLayout(2);
		mainLayout.fillWidth = false;
		mainLayout.setFocusable(false);
		selectionLabel = new Label("", (byte) 0);
		statusIcon = new Label(null, "");
		statusIcon.anchor = 8;
		mainLayout.addChild(selectionLabel, 0, 100, 1);
		mainLayout.addChild(statusIcon, 1, 20, 1);
		selectionLabel.setForeground(Theme.textColor);
		statusIcon.setForeground(Theme.textColor);
		mainLayout.setBackground(ColorUtil.adjustColor(Theme.backgroundColor, 20));
		add(mainLayout);
		SeparatorItem sep = new SeparatorItem(2);
		sep.setColor(0xcccccc);
		add(sep);
		// Index 2 is the slot after the status row (0) and the separator (1), which is where
		// contactList is added next.
		setSelectedIndex(2);
		contactList = new ListView();
		contactList.setFixedHeight(-1);
		contactList.useNarrowBorder();
		contactList.useActiveHeader();
		contactList.setWrap(true);
		add(contactList);
		// Records that slot (2 here) so later code can swap filteredList in and out with
		// setItemAt.
		contactListIndex = indexOf2(contactList);
		filteredList = new ListView();
		filteredList.setFixedHeight(-1);
		filteredList.useNarrowBorder();
		filteredList.setWrap(true);
		// The search group lives on filteredList under defaultGroupName; refreshFilter reopens and
		// refills it.
		searchGroup = GroupScreen.open(
				defaultGroupName, filteredList, true);
		busy = false;
		setShown(true);
		refresh();
		contactList.setSelectedIndex(0);

		try {
			String encodings = System
					.getProperty("video.snapshot.encodings");
			if (encodings != null) {
				encodings.length();
			}
		} catch (Exception e) {
		}
		try {
			String encodings = System.getProperty("audio.encodings");
			if (encodings != null) {
				encodings.length();
			}
		} catch (Exception e) {
		}

		Component[] items = new Component[0];
		for (int i = 0; i < items.length; i++) {
			Component item = items[i];
			item.setFocusable(true);
			item.setBackground(Theme.itemBackground);
		}
		loadRoster();
	}

	/**
	 * Lazy singleton. The constructor reads the static localizer and titles, so cinitclone must
	 * have run, which the static block guarantees.
	 */
	public static RosterScreen getInstance() {
		if (instance == null) {
			instance = new RosterScreen();
		}

		return instance;
	}

	/**
	 * Leaving the screen drops any search: the text and multi-tap state are reset, contactList
	 * goes back into the slot, and refreshFilter empties the search group.
	 */
	public final void onExit() {
		busy = true;

		searchText = "";
		lastKey = -1;
		setItemAt(contactListIndex, contactList);
		refreshFilter();

		busy = false;
	}

	/**
	 * Empties and refills the options menu in place. If the menu is open, the focused entry is
	 * remembered, the menu is collapsed and refreshed, and after rebuilding the focus is restored
	 * and key code -7 is replayed through handleKeyPressed.
	 */
	private void rebuildMenu() {
		Form2 menu = super.openMenu;
		boolean menuOpen = menu.expanded;
		Component lastFocus = null;
		if (menuOpen) {
			lastFocus = menu.getFocused();
			menu.setExpanded(false);
			refresh();
		}
		// Truncating the vector keeps the same menu object, so the reference held by the base
		// class stays valid.
		menu.items.setSize(0);
		// One separator row object is built and added at three positions to split the menu into
		// sections.
		RowLayout row = new RowLayout(3);
		row.fillWidth = false;
		SeparatorItem sep1 = new SeparatorItem(0);
		SeparatorItem sep2 = new SeparatorItem(1);
		sep2.setColor(0x999999);
		row.addChild(sep1, 0, 5, 0);
		// With doubleSeparator the middle of the row is a strip of two one-pixel lines in
		// different colours instead of a single line.
		if (Theme.doubleSeparator) {
			ItemStrip strip = new ItemStrip(2, 2);
			SeparatorItem sep3 = new SeparatorItem(1);
			sep3.setColor(0xffffff);
			strip.setItem(sep2, 0, 1);
			strip.setItem(sep3, 1, 1);
			strip.fillWidth = false;
			row.addChild(strip, 1, 100, 1);
		} else {
			row.addChild(sep2, 1, 100, 1);
		}
		row.addChild(sep1, 2, 5, 0);
		menu.add(titleItem);
		if (errorText != null) {
			menu.add(errorItem);
		}
		menu.add(refreshItem);
		menu.add(row);
		menu.add(filterItem);
		// The language entry appears only when more than one language is available.
		if (LanguageStrings.getInstance().size() > 1) {
			menu.add(languageItem);
		}
		menu.add(row);
		menu.add(sendReviewCommand);
		menu.add(settingsItem);
		menu.add(aboutItem);
		menu.add(row);
		// Exactly one of logout or register is shown, chosen by the connection flag.
		if (connected) {
			menu.add(logoutItem);
		} else {
			menu.add(registerItem);
		}
		menu.add(exitItem);

		row.setFocusable(false);
		Component[] items = new Component[0];
		for (int i = 0; i < items.length; i++) {
			items[i].setBackground(Theme.itemBackground);
		}

		if (menuOpen) {
			menu.focus(lastFocus);
			handleKeyPressed(-7);
		}
	}

	/**
	 * Every key clears autoSwitch. With no popup and the menu closed, digits drive the multi-tap
	 * search, LEFT deletes a search character or moves to the previous screen, RIGHT moves to the
	 * next screen, backspace deletes and '#' opens the debug form. With a popup shown after a
	 * logout request, the key answers the confirmation. All remaining keys go to the base class.
	 */
	public final boolean handleKeyPressed(int keyCode) {
		autoSwitch = false;
		if (popups.size() == 0 && !super.openMenu.expanded) {
			// On a QWERTY keyboard, letters (65-90, 97-122) and digits (48-57) are consumed here
			// with no action, so the multi-tap search below only serves keypad devices.
			if (Display2.getInstance().isQwertyKeyboard()
					&& (keyCode >= 65 && keyCode <= 90 || keyCode >= 97
							&& keyCode <= 122 || keyCode >= 48
							&& keyCode <= 57)) {
				return true;
			}
			switch (keyCode) {
			case 48: // '0'
			case 49: // '1'
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
			case 56: // '8'
			case 57: // '9'
				// The key code maps to its digit: '5' (53) gives 5, which selects the letter row
				// StanzaFactory.keyChars[5].
				int num = keyCode - 48;
				busy = true;
				long currentTime = System.currentTimeMillis();
				// Same key pressed again quickly: cycle through the letters of that key
				if (num == lastKey
						&& currentTime - lastKeyTime <= 1000L) {
					// Example: '2' pressed twice within 1000 ms appends keyChars[2][0] on the
					// first press and replaces it with keyChars[2][1] on the second; after the
					// last letter the index wraps to 0.
					cycleIndex++;
					if (cycleIndex >= StanzaFactory.keyChars[num].length) {
						cycleIndex = 0;
					}
					// searchText cannot be empty here, because the earlier press of this key
					// appended a character, and deleting or discarding the search ends the cycle.
					searchText = searchText.substring(0, searchText.length() - 1) + StanzaFactory.keyChars[num][cycleIndex];
					refreshFilter();
					contactList.invalidate(true);
				} else {
					// A different digit or a slow press starts a new character with the digit's
					// first letter and puts filteredList into the shared slot.
					cycleIndex = 0;
					lastKey = num;
					searchText += StanzaFactory.keyChars[num][cycleIndex];
					setItemAt(contactListIndex, filteredList);
					refreshFilter();
				}
				// The 1000 ms window is measured from the latest press, so each quick press
				// extends the cycle.
				lastKeyTime = currentTime;
				busy = false;
				if (contactList.getItems().size() > 0) {
					contactList.setSelectedIndex(0);
				}
				refresh();
				return true;
			default:
				switch (Display2.getInstance().getGameAction(keyCode)) {
				case 2: // LEFT
					if (searchText.length() > 0) {
						deleteSearchChar();
						return true;
					}
					switchPrevious(this);
					return true;
				case 5: // RIGHT
					switchNext(this);
					return true;
				default:
					// Both -8 and 8 are taken as backspace, but only while there is search text;
					// otherwise the key falls through to the base class.
					if ((keyCode == -8 || keyCode == 8) && searchText.length() > 0) {
						deleteSearchChar();
						return true;
					}
					if (keyCode == 35) {
						DebugForm.open();
					}
					break;
				}
				break;
			}
		} else if (popups.size() > 0 && confirmPending) {
			// Logout confirmed: forget the stored credentials and disconnect
			if (keyCode == -6) {
				// The session key is cleared both in the static Settings field and in AppSettings,
				// which is then saved, before the disconnect event is sent.
				Settings.sessionKey = "";
				AppSettings settings = AppSettings.getInstance();
				settings.sessionKey = "";
				settings.saveSessionKey();
				errorText = null;
				connection.sendEvent(5, null);
			}
			// Any key ends the pending confirmation, so a key other than -6 cancels the logout.
			confirmPending = false;
		}
		return super.handleKeyPressed(keyCode);
	}

	/**
	 * Callers ensure searchText is non-empty. Resetting lastKey makes the next digit start a new
	 * character. Example: "ab" becomes "a" and filteredList stays; "a" becomes "" and contactList
	 * is put back.
	 */
	private void deleteSearchChar() {
		busy = true;
		searchText = searchText.substring(0, searchText.length() - 1);
		lastKey = -1;
		if (searchText.length() > 0) {
			setItemAt(contactListIndex, filteredList);
		} else if (searchText.length() == 0) {
			setItemAt(contactListIndex, contactList);
		}
		refreshFilter();
		busy = false;
		refresh();
	}

	/**
	 * A focused contact row refreshes itself; other components are ignored.
	 */
	public final void onItemFocused2(Component item) {
		if (item instanceof BaseListItem) {
			((BaseListItem) item).refresh();
			return;
		}
	}

	/**
	 * Re-reads every menu label from the localizer, for use after the language changes;
	 * rosterTitle is updated too, and the filter label keeps matching showAllContacts.
	 */
	public final void updateCommandLabels() {
		if (showAllContacts) {
			filterItem.setText(localizer.get(43));
		} else {
			filterItem.setText(localizer.get(39));
		}
		logoutItem.setText(localizer.get(743));
		registerItem.setText(localizer.get(5));
		exitItem.setText(localizer.get(72));
		refreshItem.setText(localizer.get(730));
		aboutItem.setText(localizer.get(29));
		languageItem.setText(localizer.get(51));
		settingsItem.setText(localizer.get(28));
		errorItem.setText(localizer.get(254));
		rosterTitle = localizer.get(742);
		titleItem.setText(rosterTitle);
		sendReviewCommand.setText(localizer.get(76));

		Component[] items = contactList.getPanels();
		for (int i = 0; i < items.length; i++) {
			BaseGroupScreen.loadStrings();
		}

		// Soft-key labels of the options menu come from the theme strings.
		Form2 menu = super.openMenu;
		menu.leftLabel = Theme.textSelect;
		menu.rightLabel = Theme.textCancel;
	}

	/**
	 * Dispatches a selection by comparing the item's identity with shared widgets of the group and
	 * row classes and with this screen's menu labels; the first match wins and unmatched items are
	 * ignored.
	 */
	public final void onItemSelected2(Component item) {
		if (item == BaseGroupScreen.titleForm) {
			GroupScreen screen = getSelectedGroup();
			if (screen != null) {
				Form2 menu = screen.createTitle();
				menu.leftLabel = localizer.get(38);
				menu.rightLabel = localizer.get(18);
			}
		} else if (item == BaseGroupScreen.hintLabel) {
			GroupScreen group = getSelectedGroup();
			if (group != null) {
				getActiveList().toggle(group);
			}
		} else if (item == BaseListItem.emptyLabel) {
			Component focused = getActiveList().getSelected();
			if (focused != null && focused instanceof ItemRow) {
				((ItemRow) focused).layoutDetails();
			}
		} else if (item == logoutItem) {
			// Only the warning is shown here; the actual logout happens when handleKeyPressed sees
			// the confirming key while confirmPending is set.
			Display2.alert(AlertType.WARNING, localizer.get(21),
					localizer.get(22), localizer.get(9),
					localizer.get(10));
			confirmPending = true;
		} else if (item == registerItem) {
			RegisterScreen registerScreen = RegisterScreen.getInstance();
			Display2.getInstance().show(registerScreen, true);
			// If the register screen still shows its login button, login starts right away.
			if (registerScreen.contains(registerScreen.loginButtonItem)) {
				registerScreen.login();
			}
		} else if (item == exitItem) {
			SMidlet.shutdown();
		} else if (item == ItemRow.removeCommand) {
			// The remove command carries its contact in userData; the views are cleared before the
			// contact is removed from the roster.
			Contact2 contact = (Contact2) ItemRow.removeCommand.userData;
			removeContactFromViews(contact);
			connection.getRoster().remove(contact);
		} else if (item == titleItem) {
			AccountSetupScreen setupScreen = new AccountSetupScreen();
			Display2.getInstance().showFrom(setupScreen, this);
		} else if (item == appTitleItem) {
			// no action
		} else if (item == filterItem) {
			// Every roster contact is re-fed through applyContactUpdate with mode 2 so groups are
			// rebuilt under the new filter; the batching there may defer part of the work to a
			// timer pass.
			showAllContacts = !showAllContacts;
			setShown(true);
			busy = true;

			Enumeration contacts = connection.roster.contacts
					.elements();
			while (contacts.hasMoreElements()) {
				Contact2 contact = (Contact2) contacts.nextElement();
				applyContactUpdate(contact, 2);
			}

			if (showAllContacts) {
				filterItem.setText(localizer.get(43));
			} else {
				filterItem.setText(localizer.get(39));
			}
			busy = false;
			refresh();
		} else if (item == ItemRow.titleLabel) {
			// The chat target is the userData of the parent item when BaseListItem.listView is
			// set, otherwise the userData of BaseListItem.contentForm.
			openChatWith(BaseListItem.listView != null
					? (String) BaseListItem.listView.getParentItem().userData
					: (String) BaseListItem.contentForm.userData);
			indexOf2(BaseListItem.contentForm);
		} else if (item == refreshItem) {
			// Clears both lists and the group map, recreates the title group and schedules a
			// ChatPollTask after 200 ms; any exception is ignored.
			try {
				clearLists();
				BaseGroupScreen.getOrCreate(rosterTitle,
						contactList, true);
				ChatPollTask pollTask = new ChatPollTask(this);
				StanzaFactory.timer.schedule(pollTask, 200L);
			} catch (Exception _ex) {
			}
		} else if (item == aboutItem) {
			AboutScreen about = AboutScreen.getInstance();
			Display2.getInstance().showFrom(about,
					Display2.getInstance().getCurrent());
		} else if (item == sendReviewCommand) {
			SMidlet.instance.openUrl("http://vendor.example/mobile");
			SMidlet.shutdown();
		} else if (item == reviewLabel) {
			// no action
		} else if (item == settingsItem) {
			SettingsScreen settingsScreen = new SettingsScreen();
			settingsScreen.loadSettings();
			Display2.getInstance().showFrom(settingsScreen,
					Display2.getInstance().getCurrent());
		} else if (item == languageItem) {
			LanguageScreen languageScreen = LanguageScreen.getInstance();
			languageScreen.setMode(1);
			Display2.getInstance().showFrom(languageScreen,
					Display2.getInstance().getCurrent());
		} else if (item == TransportItemRow.headerIcon) {
			String id = (String) BaseListItem.contentForm.userData;

			Contact2 contact = connection
					.getRoster().getContact(id);
			XmlElement presence;
			// Toggle the transport: go offline if it has resources, else send our presence
			if (contact.getPresences() != null
					&& contact.getPresences().length > 0) {
				// An unavailable presence takes the transport offline; otherwise a copy of the own
				// presence brings it online. Either way it is addressed to the transport's JID.
				presence = new Presence();
				presence.setAttribute("type", "unavailable");
			} else {
				presence = new Presence(connection
						.getOwnContact().getPresence((String) null));
			}
			presence.setAttribute("to", contact.jid);
			connection.send(presence);
			indexOf2(BaseListItem.contentForm);
		} else if (item == TransportItemRow.footerIcon) {
			String id = (String) BaseListItem.contentForm.userData;

			Contact2 contact = connection
					.getRoster().getContact(id);
			if (contact == null) {
				return;
			}
			// Sends a set request with a registration query holding the removal child to the
			// transport; PresenceHandler2 handles the reply.
			Stanza disco = new Stanza(contact.jid, "set");
			disco.addChild(XmppClient.registerNs, "query").addChild(null, XmppClient.removeTag);

			connection.sendRequest(disco, new PresenceHandler2(this));

			indexOf2(BaseListItem.contentForm);
		}
	}

	/**
	 * Sends a disco items get to destAddr; the reply goes to a RosterQueryHandler that carries
	 * destAddr and features2, and 240000 is passed as the request's wait value.
	 */
	private void queryDisco(String destAddr, int[] features2) {
		RosterQueryHandler handleResult = new RosterQueryHandler(this, 0, destAddr, features2);
		Stanza disco = new Stanza(destAddr, "get");
		disco.addChild(XmppClient.discoItemsNs, "query");
		connection.sendRequest(disco, handleResult, 240000);
	}

	public static void init() {
	}

	/**
	 * Returns null when no list is shown, nothing is selected or the selection is not a contact
	 * row, for example a group header.
	 */
	public final Contact2 getSelectedContact() {
		ListView list = getActiveList();
		Component focused = list != null ? list.getSelected() : null;
		ItemRow item = null;
		if (focused instanceof ItemRow) {
			item = (ItemRow) focused;
		}

		return item != null ? item.item : null;
	}

	private GroupScreen getSelectedGroup() {
		ListView list = getActiveList();
		if (list == null) {
			return null;
		}
		Component selectedGroup = list.getSelected();
		GroupScreen activeGroup = (selectedGroup instanceof GroupScreen) ? (GroupScreen) selectedGroup
				: null;
		return activeGroup;
	}

	/**
	 * Whichever list sits in the screen is returned, contactList first; index 0 holds the status
	 * row, so a list is only accepted at a positive index, and null comes back when neither
	 * qualifies.
	 */
	public final ListView getActiveList() {
		ListView list = null;
		if (indexOf2(contactList) > 0) {
			list = contactList;
		} else if (indexOf2(filteredList) > 0){
			list = filteredList;
		}
		return list;
	}

	/**
	 * Does nothing unless a contact row is selected. Chats are keyed by destAddr, the sender of
	 * the latest presence, or the bare JID; a group chat's by the room's bare JID.
	 */
	public final void openChatWith(String destAddr) {
		Contact2 contact = getSelectedContact();
		if (contact == null) {
			return;
		}
		String jid = destAddr;
		boolean isNew = false;
		MessageScreen chatScreen = null;

		GroupScreen activeGroup = getActiveGroup(true);
		// Opening a chat also adds the contact to the active group with mode 2.
		activeGroup.updateEntry(contact, 2);

		// Online state is read before the chat is shown; it later decides whether an empty chat
		// opens its menu.
		boolean chatAlive = contact.isOnline();
		if (jid == null && !(contact instanceof RosterContact)) {
			XmlElement pres = contact.getPresence((String) null);
			jid = pres.getAttribute("from");
		}
		// ID of a group chat user
		if (contact instanceof RosterContact) {
			jid = contact.jid;
		}
		// The chat map key falls back to the bare JID when no address was found.
		String key = jid != null ? jid : contact.jid;
		chatScreen = (MessageScreen) chatScreens.get(key);
		if (chatScreen == null) {
			isNew = true;
			chatScreen = new MessageScreen(contact, jid);
			chatScreens.put(key, chatScreen);
		} else if (!(contact instanceof RosterContact)) {
			chatScreen.senderAddress = jid;
		}
		Display2.getInstance().showFrom(chatScreen, this);

		chatScreen.onResume();

		// Only a newly created screen is populated, so reopening a chat keeps its contents.
		if (isNew) {
			chatScreen.populate();
		}
		// An offline contact with an empty chat, while connected, gets the chat's menu opened at
		// once.
		if (!chatAlive && chatScreen.getEntries().size() == 0
				&& connected) {
			chatScreen.openMenu();
		}
	}

	/**
	 * Cycles forward with wrap-around: with 3 screens, position 2 goes to 0. A screen not in the
	 * list gives -1 + 1 = 0. Nothing happens when only one screen exists.
	 */
	public static void switchNext(MenuScreen screen) {
		Vector screens = Display2.getInstance().getScreens();
		int pos = screens.indexOf(screen);
		pos++;
		if (pos >= screens.size()) {
			pos = 0;
		}
		if (screens.size() > 1) {
			Display2.getInstance().showScreen(pos);
		}
	}

	/**
	 * Cycles backward with wrap-around: position 0 goes to size - 1, and a screen not in the list
	 * (-1 - 1 = -2) also goes to the last one.
	 */
	public static void switchPrevious(MenuScreen screen) {
		Vector screens = Display2
				.getInstance().getScreens();
		int pos = screens.indexOf(screen);
		pos--;
		if (pos < 0) {
			pos = screens.size() - 1;
		}
		if (screens.size() > 1) {
			Display2.getInstance().showScreen(pos);
		}
	}

	public static void showFirstScreen() {
		Display2.getInstance().showScreen(0);
	}

	/**
	 * Runs under the display lock, released in finally; this screen, and the current screen if it
	 * is another one, are refreshed only when a pass actually ran and reported a change.
	 * Exceptions are swallowed.
	 */
	public final void onContactUpdate(Contact2 contact, int mode) {
		try {
			Display2.lock();
			if (applyContactUpdate(contact, mode)) {
				refresh();
				MenuScreen current = Display2
						.getInstance().getCurrent();
				if (current != this && current != null) {
					current.refresh();
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	public final void onEnter() {
	}

	/**
	 * Queues the update and runs a pass at most once per second, each pass working for up to 250
	 * ms. A null contact or negative mode queues nothing and resets lastUpdateTime, forcing an
	 * immediate pass. Returns true when a pass changed something that needs a redraw, and false
	 * when work was deferred.
	 */
	public final boolean applyContactUpdate(Contact2 contact, int mode) {
		boolean search = false;

		if (contact != null && mode >= 0) {
			pendingUpdates.addElement(new Object[] { contact,
					new Integer(mode) });
		} else {
			lastUpdateTime = 0L;
		}
		// Batch updates: at most one pass per second
		if (System.currentTimeMillis() - lastUpdateTime < 1000L) {
			// Example: an update 300 ms after the last pass is queued, a timer task is scheduled
			// for 1000 ms later if none is pending, and false is returned.
			if (!updateScheduled) {
				updateScheduled = true;
				Display2.getTimer().schedule(
						new ChatTimerTask(this), 1000L);
			}
			return false;
		}
		long start = System.currentTimeMillis();
		String startMessage = "Start update loop: " + start + " "
				+ pendingUpdates.size();
		busy = true;
		updateScheduled = false;

		Enumeration updateEnum = pendingUpdates.elements();
		int count = 0;
		// Set before the loop, so both the 250 ms budget and the next one-second window start from
		// this moment.
		lastUpdateTime = System.currentTimeMillis();
		// Process for at most 250 ms, the rest is done in a later pass
		while (updateEnum.hasMoreElements()
				&& System.currentTimeMillis() - lastUpdateTime < 250L) {
			Object update[] = (Object[]) updateEnum.nextElement();
			search |= updateContactViews((Contact2) update[0],
					((Integer) update[1]).intValue());
			count++;
		}
		// Example: with 10 queued and 4 handled, the iterator skips 4 and the other 6 are copied
		// into a new vector, with a follow-up pass scheduled after 250 ms.
		if (count < pendingUpdates.size()) {
			Vector remainder = new Vector(pendingUpdates.size() - count);

			Enumeration upEnum = pendingUpdates.elements();
			while (count-- > 0)
				upEnum.nextElement();

			while (upEnum.hasMoreElements()) {
				Object update[] = (Object[]) upEnum.nextElement();
				remainder.addElement(update);
			}
			pendingUpdates = remainder;
			if (!updateScheduled) {
				updateScheduled = true;
				Display2.getTimer().schedule(
						new ChatTimerTask(this), 250L);
			}
		} else {
			// Everything was handled: the queue is emptied, its capacity trimmed and the throttle
			// window restarted.
			pendingUpdates.removeAllElements();
			pendingUpdates.trimToSize();
			lastUpdateTime = System.currentTimeMillis();
		}
		long end = System.currentTimeMillis();
		try {
			// After each pass the selection goes to index 1 of contactList; while autoSwitch is
			// still set and the menu is closed, a group there whose text is not the rosterTitle
			// object triggers key code -5 and a reset to index 0, once, because autoSwitch is then
			// cleared.
			focus(contactList);
			contactList.setSelectedIndex(1);
			Component item = contactList.getSelected();
			if ((item instanceof GroupScreen) && (autoSwitch)) {
				Label group = (GroupScreen) item;
				StringTable.getInstance();
				if (group.text != rosterTitle && !super.openMenu.expanded) {
					handleKeyPressed(-5);
					contactList.setSelectedIndex(0);
					autoSwitch = false;
				}
			}
		} catch (Exception e) {
		}

		String endMessage = "End update loop: " + end + " " + (end - start);
		busy = false;
		return search;
	}

	/**
	 * Modes as used here: 2 also refreshes open chats with the same bare JID, and 5 removes the
	 * contact from every group except the active one. Modes 0 and 3 also add the contact to the
	 * active group and badge its header. Modes 1, 2 and 4 touch the active group only if the
	 * contact is already in it.
	 */
	private boolean updateContactViews(Contact2 contact, int mode) {
		boolean search = false;
		// Transport contacts are also updated in the transport group panel.
		if (connection.getRoster().transports
				.get(contact.jid) != null) {
			search = false | TransportGroupScreen.open(contactList).updateEntry(contact, mode);
		}
		// Open chats match by bare JID, so keys "a@b/phone" and "a@b" both match contact "a@b"; a
		// match on the current screen requests a redraw.
		if (mode == 2) {
			Enumeration chatset = chatScreens.keys();
			// Update contact info in open chats
			while (chatset.hasMoreElements()) {
				String chatId = (String) chatset.nextElement();
				String bareId = Contact2.bareJid(chatId);
				if (bareId.compareTo(contact.jid) == 0) {
					MessageScreen chat = (MessageScreen) chatScreens
							.get(chatId);
					chat.updateHeadline();
					if (Display2.getInstance().getCurrent() == chat) {
						search = true;
					}
				}
			}
		}
		// Mode 5 only sweeps groups and returns true without placing the contact anywhere; the
		// active group is left to the caller.
		if (mode == 5) {
			Enumeration hash = BaseGroupScreen.groupsByName.keys();
			while (hash.hasMoreElements()) {
				String key = (String) hash.nextElement();
				if (!key.equals(activeGroupName)) {
					BaseGroupScreen group = BaseGroupScreen.getOrCreate(key,
							contactList, true);
					if (group instanceof GroupScreen) {
						((GroupScreen) group).removeEntry(contact);
					}
				}
			}
			return true;
		}

		String[] groups = contact.getGroups();
		// A contact without groups goes to BaseGroupScreen.defaultGroup.
		if (groups.length == 0) {
			GroupScreen group = GroupScreen.open(
					BaseGroupScreen.defaultGroup, contactList, false);
			// A contact is placed when it is visible, when its group already exists or when all
			// contacts are shown, so a hidden contact still updates existing groups but never
			// creates one.
			boolean visible = contact.isVisible() || group != null || showAllContacts;
			if (visible) {
				if (group == null) {
					group = GroupScreen.open(
							BaseGroupScreen.defaultGroup, contactList, true);
				}
				search |= group.updateEntry(contact, mode);
			}
		} else {
			for (int i = 0; i < groups.length; i++) {
				String groupName = groups[i];
				GroupScreen group = GroupScreen.open(
						groupName, contactList, false);
				boolean visible = contact.isVisible() || group != null || showAllContacts;
				if (visible) {
					if (group == null) {
						group = GroupScreen.open(
								groupName, contactList, true);
					}
					search |= group.updateEntry(contact, mode);
				}
			}
		}

		boolean updateSel = mode == 0 || mode == 3;
		GroupScreen activeGroup = getActiveGroup(false);
		// Modes 1, 2 and 4 update the active group only when the contact already has an entry
		// there; modes 0 and 3 always do.
		boolean myself = (mode == 1 || mode == 4 || mode == 2)
				&& (activeGroup != null && activeGroup.getEntry(contact) != null);
		if (updateSel | myself) {
			if (activeGroup == null) {
				activeGroup = getActiveGroup(true);
			}
			boolean updated = activeGroup.updateEntry(contact, mode);

			// While the active group is not the current panel, its header is switched to the row
			// icon to flag new activity.
			if (updateSel && contactList.getCurrent() != activeGroup) {
				if (activeGroup.icon != ItemRow.icon) {
					activeGroup.setIcon(ItemRow.icon);
					search = true;
				}
			}
			search |= updated;
		}
		return search;
	}

	/**
	 * Updates the status text, status icon and title, then delegates to the base refresh; any
	 * exception is swallowed and true is returned.
	 */
	public final boolean refresh() {
		boolean myself = true;
		try {
			int[] statistics = XmppClient.getStatistics();
			// Connected status shows total traffic in kilobytes with integer division: 1500 + 2700
			// bytes gives 4200 / 1000 = 4, so "…: 4 Kb".
			String status = connected ?
						localizer.get(46) + ": " + (statistics[0] + statistics[1])
							/ 1000 + " Kb" :
								localizer.get(746).toUpperCase();
			// Comparing first avoids resetting an unchanged text.
			if (status.compareTo(selectionLabel.text) != 0) {
				selectionLabel.setText(status);
			}
			// A running search overrides the status text with the typed prefix.
			if ((searchText.length() > 0)) {
				selectionLabel.setText( "sel: " + searchText );
			}
			Contact2 current = connection
					.getOwnContact();
			if (current != null) {
				Image icon = connection.getPresenceImage(current, null, current
						.getShow());
				GroupScreen activeGroup = getActiveGroup(false);
				if (activeGroup != null) {
					Vector rows = contactList.itemsOf(activeGroup);
					// The first row of the active group decides the icon: if its contact is online
					// the row icon is used, otherwise the group header is reset while that group
					// is not the current panel.
					if (rows != null && rows.size() > 0) {
						if ((((ItemRow) rows.elementAt(0)).item)
								.isOnline()) {
							icon = ItemRow.icon;
						} else if (contactList.getCurrent() != activeGroup) {
							activeGroup.setIcon(contactList.groupIcon);
						}
					}
				}
				statusIcon.setIcon(icon);

				// Count the contacts in all other groups
				int count = 0;
				Enumeration en = BaseGroupScreen.groupsByName.elements();
				while (en.hasMoreElements()) {
					Component c = (Component) en.nextElement();
					if (!(c instanceof GroupScreen)) {
						continue;
					}
					if (c != activeGroup) {
						ListView contactList2 = getActiveList();
						if (contactList2 != null) {
							count += contactList2.getItemCount(c);
						}
					}
				}
				String label = localizer.get(706) + " (" + count + ")";

				if (label.compareTo(this.titleText.text) != 0) {
					this.setTitle(label);
				}
			}
			myself = super.refresh();
		} catch (Exception e) {
		}
		return myself;
	}

	/**
	 * Rebuilds the search group on filteredList from the current prefix and returns true when a
	 * search ran. The caller's busy state is saved and restored, and updating is set throughout;
	 * exceptions are swallowed.
	 */
	public final boolean refreshFilter() {
		boolean found = false;
		boolean resetStatus = isBusy();
		updating = true;
		busy = true;
		try {
			int pos = filteredList.getSelectedIndex();
			searchGroup = GroupScreen
					.open(defaultGroupName,
							filteredList, true);
			// With no search text, the rows about to be dropped are handed back to contactList as
			// their item handler before the group is cleared.
			if (searchText.length() == 0) {
				Enumeration entries = searchGroup.entries.elements();
				while (entries.hasMoreElements()) {
					Component entry = (Component) entries.nextElement();
					entry.setItemHandler(contactList);
				}
			}
			searchGroup.entries.clear();
			filteredList.addItem(searchGroup);

			if (searchText.length() > 0) {
				// Collect all entries whose name starts with the typed text
				Vector selected = new Vector();
				Enumeration groups = BaseGroupScreen.groupsByName
						.elements();
				while (groups.hasMoreElements()) {
					BaseGroupScreen next = (BaseGroupScreen) groups
							.nextElement();
					if (!(next instanceof GroupScreen)) {
						continue;
					}
					Enumeration entries = ((GroupScreen) next).entries
							.elements();
					while (entries.hasMoreElements()) {
						ItemRow entry = (ItemRow) entries
								.nextElement();
						// Titles are lower-cased before matching, so the prefix matches only at
						// the start: "jo" matches "John" but not "Ajo".
						String name = entry.getTitle().toLowerCase();
						if (name.indexOf(searchText) == 0) {
							selected.addElement(entry);
						}
					}
				}
				Enumeration selectedEnum = selected.elements();
				while (selectedEnum.hasMoreElements()) {
					ItemRow item = (ItemRow) selectedEnum.nextElement();
					try {
						searchGroup = GroupScreen
								.open(defaultGroupName, filteredList, true);
						// Keyed by contact, so a contact listed in several groups gets only one
						// row in the results.
						if (!searchGroup.entries.containsKey(item.item)) {
							searchGroup.entries.put(item.item, item);
							filteredList.insertItem(searchGroup, item, 0);
							searchGroup.updateEntry(item.item, 2);
						}
					} catch (Exception e1) {
					}
				}
				filteredList.toggle(searchGroup);
				found = true;
			}
			// The previous selection position is restored after the rebuild when there was one.
			if (pos != -1) {
				filteredList.setSelectedIndex(pos);
			}

		} catch (Exception e) {
		}

		busy = resetStatus;
		updating = false;
		return found;
	}

	/**
	 * Removes the specified contact from the displayed groups and open chats.
	 */
	public final void onContactRemoved(Contact2 contact) {
		try {
			Display2.lock();
			removeContactFromViews(contact);
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Removes the contact from its named groups, or from the default group when it has none, then
	 * from the active group, then sweeps the remaining groups with mode 5. Chats keyed by each
	 * presence's sender and by the bare JID are dropped. refreshFilter is skipped while one is
	 * already running.
	 */
	public final void removeContactFromViews(Contact2 contact) {
		String[] groupIds = contact.getGroups();
		// Remove from all groups
		for (int i = 0; i < groupIds.length; i++) {
			GroupScreen group = GroupScreen.open(
					groupIds[i], contactList, false);
			if (group != null) {
				group.removeEntry(contact);
			}
		}
		if (groupIds.length == 0) {
			GroupScreen group = GroupScreen.open(
					BaseGroupScreen.defaultGroup, contactList, false);
			if (group != null) {
				group.removeEntry(contact);
			}
		}
		GroupScreen activeGroup = getActiveGroup(false);
		if (activeGroup != null) {
			activeGroup.removeEntry(contact);
		}
		// Mode 5 also takes it out of the remaining groups, such as the transports.
		updateContactViews(contact, 5);
		Presence[] presences = contact.getPresences();
		for (int i = 0; presences != null && i < presences.length; i++) {
			chatScreens.remove(presences[i].getAttribute("from"));
		}
		// Remove from any open chats
		chatScreens.remove(contact.jid);
		if (!updating) {
			refreshFilter();
		}
		refresh();
	}

	/**
	 * Clearing the shared group map means every later GroupScreen.open creates fresh groups.
	 */
	private void clearLists() {
		contactList.clear();
		filteredList.clear();
		BaseGroupScreen.groupsByName.clear();
	}

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Handles stanzas matching the patterns registered in onReady. A group chat subject is stored
	 * on its room contact and pushed as a mode 2 update; other messages are read as invitations
	 * from the muc user child.
	 */
	public final void onMessage(XmlElement xel) {
		String jid = Contact2.bareJid(xel.getAttribute("from"));
		if (xel.name.compareTo("presence") == 0) {
			xel.getAttribute("type");
			connection
					.getRoster().getContact(jid);
			return;
		}
		if (xel.name.compareTo("message") == 0) {
			XmlElement subjectEl = xel.getChild(null, "subject");
			Contact2 contact = connection.roster
					.getContact(jid);
			if (contact != null) {
				try {
					Display2.lock();
					// Group chat subject change
					if (subjectEl != null) {
						if (contact instanceof RosterContact) {
							((RosterContact) contact).subject = subjectEl
									.getText();
							onContactUpdate(contact, 2);
							return;
						}
					}
				} catch (Exception e) {

				} finally {
					Display2.unlock();
				}
			}
			// A subject message of a room the roster does not hold carries no invite
			if (subjectEl != null) {
				return;
			}
		}

		Contact2.getResource(xel.getAttribute("from"));
		String inviteXid = xel.getChild(XmppClient.mucUserNs, "x").getChild(
				null, "invite").getAttribute("from");
		// A message without an inviter ends here.
		if (inviteXid == null) {
			return;
		}
		Contact2 contact = connection.roster.getContact(inviteXid);
		if (contact != null) {
			contact.getDisplayName();
		}
	}

	public static Hashtable getChatScreens() {
		return chatScreens;
	}

	/**
	 * Shows an information dialog naming the contact, with only a right soft key, as a popup over
	 * the current screen under the display lock.
	 */
	public final void onResult(Contact2 contact, String type,
			XmlElement response) {
		XmlElement error = response.getChild(null, "error");
		if (error != null) {
			error.getChild(null,
					"feature-not-implemented");
		}

		String message = localizer.get(35) + ". " + contact.getDisplayName()
				+ " " + localizer.get(727) + " "
				+ (String) null;
		Display2.lock();
		try {
			String body = message;
			String action = localizer.get(719);
			Label textItem = new Label(body, (byte) 0);
			textItem.setWrap(true,
					((Canvas) Display2.getInstance()).getWidth() - 20);
			Form2 form = ColorUtil.createDialog(action, 10, 40,
					((Canvas) Display2.getInstance()).getWidth() - 20, textItem);
			form.leftLabel = "";
			form.rightLabel = localizer.get(8);
			Display2.getInstance().getCurrent().pushPopup(
					form);
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Runs when the connection is ready: saves unread chats of the active group, clears the lists,
	 * registers stanza patterns, marks the client connected and switches from the register screen
	 * to this one.
	 */
	public final void onReady() {
		// Keep the unread messages of the contacts so they can be restored later
		Vector unreadChats = new Vector();
		// Each chat entry is Object[] {address, Vector of messages}; only entries with messages
		// are kept for onFinished.
		Enumeration en = getActiveGroup(true).entries.keys();
		while (en.hasMoreElements()) {
			Contact2 contact = (Contact2) en.nextElement();
			Enumeration enumer = contact.getChats().elements();
			while (enumer.hasMoreElements()) {
				Object[] msgInfo = (Object[]) enumer.nextElement();
				Vector messages = (Vector) msgInfo[1];
				if (messages.size() > 0) {
					unreadChats.addElement(msgInfo);
				}
			}
		}
		pendingMessages = unreadChats;
		clearLists();
		// Each pattern is a chain of element matchers linked by next, from the root element to a
		// child: message/x/invite and presence/x/item in the muc user namespace, and groupchat
		// message/subject, all go to this screen.
		Utils element = new Utils("message", null, null);
		Utils child = new Utils("x", new String[] { "xmlns" },
				new String[] { XmppClient.mucUserNs });
		element.next = child;
		child.next = new Utils("invite", null, null);
		StanzaDispatcher.register(element, this);

		element = new Utils("presence", null, null);

		child = new Utils("x", new String[] { "xmlns" },
				new String[] { XmppClient.mucUserNs });
		element.next = child;
		child.next = new Utils("item", null, null);
		StanzaDispatcher.register(element, this);

		Utils subject = new Utils("message", new String[] { "type" },
		new String[] { "groupchat" });
		element = subject;
		element.next = new Utils("subject", null, null);
		StanzaDispatcher.register(element, this);

		// Messages with a body in the client namespace go to messageHandler instead.
		Utils imQueue = new Utils("message", null, null);
		imQueue.next = new Utils(XmppClient.bodyTag, new String[] { "xmlns" },
				new String[] { XmppClient.clientNs });
		StanzaDispatcher.register(imQueue, messageHandler);

		Settings setSettings = Settings.getInstance();
		// The first-run mode is switched to normal after the first successful connection.
		if (Settings.MODE_FIRST_RUN.equals(setSettings
				.get(Settings.KEY_MODE))) {
			setSettings.put(Settings.KEY_MODE,
					Settings.MODE_NORMAL);
		}

		// Set before rebuildMenu so the menu shows logout instead of register.
		connected = true;
		try {
			Display2.lock();
			Display2.getInstance().show(this, true);
			// the login screen leaves the screens LEFT/RIGHT cycle through; onClosed shows it again
			Display2.getInstance().close(RegisterScreen.instance);
			rebuildMenu();

			BaseGroupScreen.getOrCreate(
					RosterScreen.rosterTitle, contactList, true);

			refresh();
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * On roster load, vibrates for 200 when soundEffects is set and plays the sound unless muted,
	 * under the display lock.
	 */
	public final void onRosterLoaded() {
		Display2.lock();
		try {
			AppSettings settings = AppSettings.getInstance();
			boolean vibrate = settings.soundEffects;
			boolean playSound = !settings.soundMuted;
			SoundPlayer player = SoundPlayer.getInstance();
			if (vibrate) {
				SMidlet.display.vibrate(200);
			}
			if (playSound) {
				player.play();
			}
		} catch (Exception e2) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Runs when the connection closes: marks the client disconnected, empties the lists, keeps
	 * only contacts that still have unread messages or are online, and returns to the register
	 * screen.
	 */
	public final void onClosed() {
		try {
			Display2.lock();
			connected = false;
			// The active group is fetched before clearLists, which empties the group map;
			// afterwards getActiveGroup(true) creates a fresh group to hold the kept contacts.
			GroupScreen activeGroup = getActiveGroup(false);
			clearLists();
			refresh();
			if (activeGroup != null) {
				Enumeration contacts = activeGroup.entries.keys();
				while (contacts.hasMoreElements()) {
					Contact2 contact = (Contact2) contacts.nextElement();
					contact.setOffline();
					if (!contact.hasUnread && !contact.isOnline()) {
						continue;
					}
					getActiveGroup(true)
							.updateEntry(contact, 2);
				}
			}
			// Rebuilt after connected is cleared, so the register entry replaces logout.
			rebuildMenu();
			Display2.getInstance().show(RegisterScreen.getInstance(), true);
			RegisterScreen.getInstance().onResume();
			refresh();
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Maps errorCode 1-3 and severity 3-10 to localized title and message ids, both defaulting to
	 * 35. Example: errorCode 2, severity 5 and info "x" give title text 261 and detail text 264
	 * followed by ": x".
	 */
	public final void onAlert(AlertType type, int errorCode, int severity,
			String info) {
		int titleId = 35;
		int messageId = 35;
		switch (errorCode) {
		case 1:
			titleId = 260;
			break;
		case 2:
			titleId = 261;
			break;
		case 3:
			titleId = 262;
			break;
		}
		switch (severity) {
		case 3:
			messageId = 239;
			break;
		case 4:
			messageId = 263;
			break;
		case 5:
			messageId = 264;
			break;
		case 6:
			messageId = 265;
			break;
		case 7:
			messageId = 266;
			break;
		case 8:
			messageId = 267;
			break;
		case 9:
			messageId = 224;
			break;
		case 10:
			messageId = 242;
			break;
		}
		String errorDetail = localizer.get(messageId);
		if (info != null)
			errorDetail = errorDetail + ": " + info;
		String title = localizer.get(titleId);
		new AlertTask(null, type, title, errorDetail).start();
	}

	/**
	 * Applies a notice under the display lock; exceptions are swallowed.
	 */
	public final void onNotice(FormStanza presence) {
		try {
			Display2.lock();
			updateFromNotice(presence);
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Updates the contact named in the supplied notice.
	 */
	public final void updateFromNotice(Object presence) {
		FormStanza form = (FormStanza) presence;
		Contact2 contact = connection.getRoster().getContact(
				form.getJid());
		if (contact != null) {
			// A subscribed notice updates the contact with mode 3, any other with mode 4.
			applyContactUpdate(contact, form.isSubscribed() ? 3 : 4);
		}

		if (!(presence instanceof FormStanza)) {
			return;
		}
		if (form.needsReply()) {
			form.reply();
		}
	}

	/**
	 * Builds the screen for a data form: type 19 gives a DataFormScreen that also receives the
	 * error code, type 17 a DataFormPage, any other type null.
	 */
	public final Object onDataRequest(DataForm presence, byte type,
			StanzaSource chatservice, int errorCode) {
		MenuScreen screen = null;
		switch (type) {
		case 19:
			screen = new DataFormScreen(presence,
					chatservice, errorCode);
			break;
		case 17:
			screen = new DataFormPage(presence, chatservice);
			break;
		}
		return screen;
	}

	/**
	 * The object must be a MenuScreen; it is shown at once.
	 */
	public final void onObject(Object object) {
		Display2.getInstance().show((MenuScreen) object, true);
	}

	/**
	 * Returns the visible roster contacts sorted by StanzaFactory.precedes, leaving out group chat
	 * contacts that have no presences.
	 */
	static Vector buildContactVector() {
		DefaultGroup defaultGroup = XmppClient.getInstance().getRoster();
		Vector entries = new Vector(defaultGroup.contacts.size());
		Enumeration members = defaultGroup.contacts.elements();

		while (members.hasMoreElements()) {
			Contact2 newContact = (Contact2) members.nextElement();
			if (!newContact.isVisible()) {
				continue;
			}
			if (newContact instanceof RosterContact
					&& newContact.getPresences() == null) {
				continue;
			}
			// Insert sorted
			int i = 0;
			Enumeration sortedList = entries
					.elements();
			while (sortedList.hasMoreElements()
					&& StanzaFactory.precedes(
							(Contact2) sortedList.nextElement(),
							newContact)) {
				i++;
			}
			entries.insertElementAt(newContact, i);
		}
		return entries;
	}

	/**
	 * Adds contacts for pending subscriptions, starts disco queries and replays the unread
	 * messages saved by onReady.
	 */
	public final void onFinished() {
		Enumeration subscriptions = pendingSubscriptions.elements();
		DefaultGroup defaultGroup = connection.getRoster();
		while (subscriptions.hasMoreElements()) {
			Object[] items = (Object[]) subscriptions.nextElement();
			String jid = (String) items[0];
			String title = (String) items[1];

			// Add the missing contact.
			Contact2 contact = defaultGroup.getContact(jid);
			// Only an existing contact with "both" subscription is kept; otherwise a new contact
			// is built and added.
			if (contact != null && "both".equals(contact.subscription)) {
				continue;
			}
			contact = new Contact2(jid, title, null, null);
			connection.getRoster().add(contact, false);

		}
		// Disco items are queried on the own server's domain, and a second fixed domain is queried
		// too unless it equals the own one.
		String jid = Contact2.getDomain(connection.jid);
		queryDisco(jid, new int[] {0});
		if (!jid.equals("chat.facebook.com")) {
			queryDisco("chat.facebook.com", new int[] {0});
		}
		try {
			Display2.lock();
			// Restore the messages kept when the connection was set up
			if (pendingMessages != null) {
				Enumeration mes = pendingMessages.elements();
				while (mes.hasMoreElements()) {
					Object[] msgInfo = (Object[]) mes.nextElement();
					String address = (String) msgInfo[0];
					String threadJid = Contact2.bareJid(address);
					Contact2 contact = connection.getRoster().getContact(address);
					Vector messages = (Vector) msgInfo[1];
					Enumeration msgEnum = messages.elements();
					// Messages of contacts no longer in the roster are skipped, and
					// pendingMessages is cleared either way.
					while (contact != null && msgEnum.hasMoreElements()) {
						// Each saved message is String[] {address, text, tag, type}; the body
						// becomes text 73 + "[" + tag + "]: " + text, and every message triggers a
						// mode 0 update.
						String[] msgInfo2 = (String[]) msgEnum.nextElement();
						Message msgEl = new Message(msgInfo2[0],
								msgInfo2[3]);
						msgEl.setAttribute("from", msgInfo2[0]);
						msgEl.setBody(localizer.get(73) + "["
								+ msgInfo2[2] + "]: " + msgInfo2[1]);
						contact.addMessage(threadJid, msgEl);
						applyContactUpdate(contact, 0);
					}
				}
				pendingMessages = null;
			}
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	/**
	 * Screen switching for other screens: ignored while a popup is shown or their menu is
	 * expanded; LEFT and RIGHT cycle through the screens.
	 */
	public static boolean handleKeyGlobal(int keyCode, MenuScreen screen) {
		if (screen.popups.size() > 0 || screen.openMenu != null
				&& screen.openMenu.expanded) {
			return false;
		}
		switch (Display2.getInstance().getGameAction(keyCode)) {
		case 2: // LEFT
			switchPrevious(screen);
			return true;
		case 5: // RIGHT
			switchNext(screen);
			return true;
		}
		return false;
	}

	/**
	 * Only presences from group chat contacts that carry an error child are handled; the error is
	 * wrapped in an "error" message from room JID + "/" + nickname and handed to the room, which
	 * is then updated with mode 0 and its chat refreshed.
	 */
	public final void onPresence(Presence presence) {
		String from = presence.getAttribute("from");
		if (from == null) {
			return;
		}
		Contact2 contact = connection
				.getRoster().getContact(from);
		if (contact == null || !(contact instanceof RosterContact)) {
			return;
		}
		RosterContact entry = (RosterContact) contact;
		String fullJid = entry.jid + "/" + entry.nickname;
		XmlElement error = presence.getChild(null, "error");
		if (error == null) {
			return;
		}
		// Show the error in the group chat
		Message messageError = new Message(fullJid, "error");
		messageError.setAttribute("from", fullJid);
		messageError.appendChild(error);
		entry.handlePresence(fullJid, messageError);
		try {
			Display2.lock();
			applyContactUpdate(entry, 0);
			refresh();
			MenuScreen chatMenu = (MenuScreen) chatScreens
					.get(entry.jid);
			if (chatMenu != null) {
				chatMenu.refresh();
			}
		} catch (Exception e) {
			return;
		} finally {
			Display2.unlock();
		}
	}

	public final boolean isShowAllContacts() {
		return showAllContacts;
	}

	public final boolean isUpdating() {
		return updating;
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	public final void onResume() {
	}

	/**
	 * The static helpers below give other classes access to the connection, a mode 2 update, a
	 * menu rebuild and a gateway table insert.
	 */
	static XmppClient getConnection(RosterScreen screen) {
		return screen.connection;
	}

	static boolean notifyMessage(RosterScreen screen, Contact2 contact) {
		return screen.updateContactViews(contact, 2);
	}

	static void conferenceServiceFound(RosterScreen screen) {
		screen.rebuildMenu();
	}

	static void addGateway(Hashtable hashtable, String message, String body,
			String type, String threadId) {
		// Stores the other three arguments as one array under the key body.
		hashtable.put(body, new Object[] { message, type, threadId });
	}

	/**
	 * Sets the shared statics; the static block calls it before any instance exists. Calling it
	 * again replaces chatScreens with an empty map, so existing chats are no longer found by key.
	 */
	public static void cinitclone() {
		connected = false;
		localizer = StringTable.getInstance();
		rosterTitle = localizer.get(742);
		appTitle = localizer.get(76);
		chatScreens = new Hashtable();
	}
}
