/*
 * Registry and reset point for static state across the app. Classes append an index through
 * regClass when they load, and each Static instance hands the shared Vector of indices to
 * lib.Stack. For a given index, clears sets that class's listed static fields to null, 0 or false,
 * and cinitclones calls that class's cinitclone. Both switches use the same labels in the same
 * order, and an index with no label does nothing in either. StreamEndpoint shows the pattern: its
 * static block registers 0 and then calls its own cinitclone, and 0 is the label that resets its
 * two counting streams.
 */
package app.ui;

import b.msonar.SMidlet;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.Display;
import lib.Stack;
import lib.TextBox;

public final class Static extends Stack
{
	/**
	 * One Vector shared by every Static instance and filled in the order classes register. Each
	 * call appends, so registering an index twice leaves two entries.
	 */
	private static Vector staticvector = new Vector();
	/**
	 * Wrapped in an Integer because a Vector holds only objects. An index does something only if
	 * it matches a case label in the two switches below.
	 */
	public static void regClass(int i) {staticvector.addElement(new Integer(i));}

	/**
	 * Every instance passes the same static Vector, not a list built here, so all of them start
	 * from one registry.
	 */
	public Static() {super(staticvector);}

	// Re-runs the static initialisation of the class registered under the given index.
	public final void cinitclones(int i)
	{
		// The labels are not contiguous. 2, 6, 8, 15, 22, 42 to 44, 46, 51, 52, 54, 58 and 59 have
		// no case and fall through doing nothing. 60 and 61 appear between 5 and 9, and 62 before
		// 55. A class added here needs a label matching the index it registers, and the same label
		// in clears.
		switch (i)
		{
			// StreamEndpoint.cinitclone sets both counting streams to null, so this case leaves
			// the same state as case 0 of clears.
			case 0:
				StreamEndpoint.cinitclone();
				break;
			case 1:
				// Each case only delegates; the assignments that run are those in the named
				// class's cinitclone, not in this switch.
				Form2.cinitclone();
				break;
			case 3:
				TextEditField.cinitclone();
				break;
			case 4:
				EventBus.cinitclone();
				break;
			case 5:
				LanguageStrings.cinitclone();
				break;
			case 60:
				StringTable.cinitclone();
				break;
			case 7:
				StanzaFactory.cinitclone();
				break;
			case 61:
				Styles.cinitclone();
				break;
			case 9:
				XmlParser.cinitclone();
				break;
			case 10:
				XmlElement.cinitclone();
				break;
			case 11:
				StanzaDispatcher.cinitclone();
				break;
			case 12:
				ConfigStore.cinitclone();
				break;
			case 13:
				Settings.cinitclone();
				break;
			case 14:
				Contact2.cinitclone();
				break;
			case 16:
				JingleSession.cinitclone();
				break;
			case 17:
				FeatureRegistry.cinitclone();
				break;
			case 18:
				IqRouter.cinitclone();
				break;
			case 19:
				RosterContact.cinitclone();
				break;
			case 20:
				DefaultGroup.cinitclone();
				break;
			case 21:
				XmppClient.cinitclone();
				break;
			case 23:
				AboutScreen.cinitclone();
				break;
			case 24:
				MessageScreen.cinitclone();
				break;
			case 25:
				DataFormScreen.cinitclone();
				break;
			case 26:
				DataFormPage.cinitclone();
				break;
			case 27:
				AccountSetupScreen.cinitclone();
				break;
			case 28:
				RegisterScreen.cinitclone();
				break;
			case 29:
				RosterScreen.cinitclone();
				break;
			case 30:
				LanguageScreen.cinitclone();
				break;
			case 31:
				ChatTextBox.cinitclone();
				break;
			case 32:
				SettingsScreen.cinitclone();
				break;
			case 33:
				SplashScreen.cinitclone();
				break;
			case 34:
				MessageScreen2.cinitclone();
				break;
			case 35:
				SummaryPanel.cinitclone();
				break;
			case 36:
				ItemRow.cinitclone();
				break;
			case 37:
				GroupScreen.cinitclone();
				break;
			case 38:
				TransportItemRow.cinitclone();
				break;
			case 39:
				BaseGroupScreen.cinitclone();
				break;
			case 40:
				BaseListItem.cinitclone();
				break;
			case 41:
				RecentChatsGroup.cinitclone();
				break;
			case 45:
				FacebookAboutInfo.cinitclone();
				break;
			case 47:
				PimContactLoader.cinitclone();
				break;
			case 48:
				AppSettings.cinitclone();
				break;
			case 49:
				SoundPlayer.cinitclone();
				break;
			case 50:
				Bootstrap.cinitclone();
				break;
			case 53:
				SMidlet.cinitclone();
				break;
			case 62:
				Display2.cinitclone();
				break;
			case 55:
				ChoiceBox.cinitclone();
				break;
			case 56:
				Theme.cinitclone();
				break;
			case 57:
				// As the last label, 57 needs no break. A case appended after it would need one
				// before it, or 57 would run into it.
				SmileyText.cinitclone();
		}
	}

	// Resets the static fields of the class registered under the given index.
	public final void clears(int i)
	{
		// Each case gives the listed fields the Java default for their type: null for references,
		// 0 for numbers, false for booleans. These are the values statics hold before any
		// initialiser assigns them. Only the named fields change; others in the same class keep
		// their values. Code that dereferences a nulled field before it is assigned again meets
		// null.
		switch (i)
		{
			case 0:
				// The same two assignments StreamEndpoint.cinitclone makes. Afterwards both
				// statics stay null until an endpoint calls attach.
				StreamEndpoint.countingOutput = null;
				StreamEndpoint.countingInput = null;
				break;
			case 1:
				// Form2.title is static, so clearing it affects every Form2 at once.
				Form2.title = null;
				break;
			case 3:
				// These TextEditField statics are shared by all fields, including the one
				// PromptField builds.
				TextEditField.okCommand = null;
				TextEditField.cancelCommand = null;
				TextEditField.textBox = null;
				break;
			case 4:
				// Every EventBus field listed here is a reference and goes to null in the same
				// step, with no partial reset.
				EventBus.listeners = null;
				EventBus.eventChannel01 = null;
				EventBus.eventChannel02 = null;
				EventBus.topicCache = null;
				EventBus.topicIndex = null;
				EventBus.queueA = null;
				EventBus.queueB = null;
				EventBus.handlerCache = null;
				EventBus.handlerIndex = null;
				EventBus.pendingEvents = null;
				EventBus.pendingCount = null;
				EventBus.deliveryLog = null;
				EventBus.deliveryCount = null;
				EventBus.lastEvent = null;
				EventBus.eventMap = null;
				break;
			case 5:
				LanguageStrings.instance = null;
				break;
			case 60:
				StringTable.table = null;
				break;
			case 7:
				StanzaFactory.registry = null;
				StanzaFactory.builders = null;
				break;
			case 61:
				Styles.defaults = null;
				break;
			case 9:
				// The two counters return to 0 along with the buffer reference, so a cleared
				// parser starts from position 0 at depth 0.
				XmlParser.position = 0;
				XmlParser.depth = 0;
				XmlParser.buffer = null;
				break;
			case 10:
				// Counts go to 0 in the same step that drops the attribute and child references,
				// so the counts never describe arrays that are gone.
				XmlElement.childCount = 0;
				XmlElement.attrCount = 0;
				XmlElement.attributes = null;
				XmlElement.children = null;
				break;
			case 11:
				StanzaDispatcher.handlers = null;
				break;
			case 12:
				// All four ConfigStore references go together, including the defaults and the
				// cache.
				ConfigStore.keyTable = null;
				ConfigStore.valueTable = null;
				ConfigStore.defaults = null;
				ConfigStore.cache = null;
				break;
			case 13:
				// Mixes reference fields, set to null, with numeric ones such as timeoutValue, the
				// retry, poll and delay values and the flag fields, set to 0. A field added to
				// Settings needs its own line here, with the default for its type, to be reset.
				Settings.host = null;
				Settings.port = null;
				Settings.username = null;
				Settings.passwordValue = null;
				Settings.resource = null;
				Settings.domain = null;
				Settings.server = null;
				Settings.nickname = null;
				Settings.lastHost = null;
				Settings.lastPort = null;
				Settings.keepAlive = null;
				Settings.lastUser = null;
				Settings.timeoutValue = 0;
				Settings.lastServer = null;
				Settings.proxyHost = null;
				Settings.proxyPort = null;
				Settings.proxyUser = null;
				Settings.proxyPass = null;
				Settings.retryLimit = 0;
				Settings.retryDelay = 0;
				Settings.maxRetries = 0;
				Settings.backoff = 0;
				Settings.idleMs = 0;
				Settings.pollMs = 0;
				Settings.sendDelay = 0;
				Settings.lastDelay = 0;
				Settings.lastRetries = 0;
				Settings.lastIdle = 0;
				Settings.flagV = 0;
				Settings.flagW = 0;
				Settings.flagX = 0;
				Settings.flagY = 0;
				Settings.flagZ = 0;
				Settings.lastPoll = 0;
				Settings.flagA = 0;
				Settings.flagB = 0;
				Settings.flagC = 0;
				Settings.flagD = 0;
				break;
			case 14:
				// Both Contact2 statics are references and are cleared together.
				Contact2.contactJid = null;
				Contact2.contactNick = null;
				break;
			case 16:
				// All six JingleSession statics go to null in one step.
				JingleSession.acceptAction = null;
				JingleSession.terminateAction = null;
				JingleSession.jingleElement = null;
				JingleSession.declineAction = null;
				JingleSession.sidAttribute = null;
				JingleSession.seqAttribute = null;
				break;
			case 17:
				FeatureRegistry.instances = null;
				break;
			case 18:
				// Where a class keeps a single instance field, only that reference is dropped. The
				// object itself stays alive while anything else still holds it.
				IqRouter.instance = null;
				break;
			case 19:
				RosterContact.defaultGroup = null;
				break;
			case 20:
				DefaultGroup.label = null;
				break;
			case 21:
				// Drops the instance together with every other XmppClient static named in this
				// case, through errorTexts. Fields of XmppClient not named here are untouched.
				XmppClient.instance = null;
				XmppClient.discoInfoNs = null;
				XmppClient.discoItemsNs = null;
				XmppClient.commandsNs = null;
				XmppClient.capsNs = null;
				XmppClient.capsMsonarNs = null;
				XmppClient.cfgNs = null;
				XmppClient.bookmarksNs = null;
				XmppClient.ibbNs = null;
				XmppClient.mucNs = null;
				XmppClient.privateNs = null;
				XmppClient.versionNs = null;
				XmppClient.pubsubNs = null;
				XmppClient.pubsubEventNs = null;
				XmppClient.rosterxNs = null;
				XmppClient.mucUserNs = null;
				XmppClient.nickNs = null;
				XmppClient.rosterverNs = null;
				XmppClient.fimStorageNs = null;
				XmppClient.vcardUpdateNs = null;
				XmppClient.uuidNs = null;
				XmppClient.mediaElementNs = null;
				XmppClient.xmlNs = null;
				XmppClient.storageNs = null;
				XmppClient.platformNs = null;
				XmppClient.dataFormNs = null;
				XmppClient.rosterNs = null;
				XmppClient.registerNs = null;
				XmppClient.jingleNs = null;
				XmppClient.fileTransferNs = null;
				XmppClient.siProfileNs = null;
				XmppClient.ibbTransportNs = null;
				XmppClient.conferenceTag = null;
				XmppClient.sectionTag = null;
				XmppClient.pubsubTag = null;
				XmppClient.itemsTag = null;
				XmppClient.itemTag = null;
				XmppClient.nodeTag = null;
				XmppClient.fimConfigTag = null;
				XmppClient.fimTag = null;
				XmppClient.commandTag = null;
				XmppClient.actionTag = null;
				XmppClient.dataTag = null;
				XmppClient.uuidTag = null;
				XmppClient.featureTag = null;
				XmppClient.uriTag = null;
				XmppClient.mediaTag = null;
				XmppClient.textTag = null;
				XmppClient.codeTag = null;
				XmppClient.removeTag = null;
				XmppClient.subscriptionTag = null;
				XmppClient.errorTexts = null;
				break;
			case 23:
				// AboutScreen's strings, exit command and instance are cleared together.
				AboutScreen.aboutLines = null;
				AboutScreen.strings = null;
				AboutScreen.exitCommand = null;
				AboutScreen.instance = null;
				break;
			case 24:
				MessageScreen.messages = null;
				MessageScreen.messageIcon = null;
				MessageScreen.vectorCache = null;
				break;
			case 25:
				DataFormScreen.strings = null;
				break;
			case 26:
				DataFormPage.strings = null;
				break;
			case 27:
				AccountSetupScreen.strings = null;
				break;
			case 28:
				RegisterScreen.strings = null;
				RegisterScreen.instance = null;
				break;
			case 29:
				// connected is a boolean and goes back to false. The instance, the titles and
				// chatScreens go to null with it.
				RosterScreen.connected = false;
				RosterScreen.localizer = null;
				RosterScreen.rosterTitle = null;
				RosterScreen.appTitle = null;
				RosterScreen.chatScreens = null;
				RosterScreen.instance = null;
				break;
			case 30:
				LanguageScreen.instance = null;
				break;
			case 31:
				ChatTextBox.strings = null;
				break;
			case 32:
				SettingsScreen.strings = null;
				break;
			case 33:
				SplashScreen.resources = null;
				break;
			case 34:
				MessageScreen2.resources = null;
				break;
			case 35:
				SummaryPanel.instance = null;
				break;
			case 36:
				// rowIndex, the one numeric field of ItemRow here, returns to 0 while both
				// references are dropped.
				ItemRow.icon = null;
				ItemRow.titleLabel = null;
				ItemRow.rowIndex = 0;
				break;
			case 37:
				GroupScreen.headerLabel = null;
				break;
			case 38:
				// The two icons and the image cache go together, so no cached image outlives the
				// reset.
				TransportItemRow.headerIcon = null;
				TransportItemRow.footerIcon = null;
				TransportItemRow.imageCache = null;
				break;
			case 39:
				// Nine BaseGroupScreen references, from the group fields to the two forms, are
				// cleared in one step.
				BaseGroupScreen.resources = null;
				BaseGroupScreen.defaultGroup = null;
				BaseGroupScreen.transportGroup = null;
				BaseGroupScreen.otherGroup = null;
				BaseGroupScreen.hintLabel = null;
				BaseGroupScreen.groupsByName = null;
				BaseGroupScreen.groupOrder = null;
				BaseGroupScreen.rootForm = null;
				BaseGroupScreen.titleForm = null;
				break;
			case 40:
				// The references go to null, and the two colour ints go to 0 like the other
				// numeric fields in this switch.
				BaseListItem.contentForm = null;
				BaseListItem.listView = null;
				BaseListItem.selectedLabel = null;
				BaseListItem.itemList = null;
				BaseListItem.controller = null;
				BaseListItem.placeholder = null;
				BaseListItem.emptyLabel = null;
				BaseListItem.resources = null;
				BaseListItem.focusColor = 0;
				BaseListItem.highlightColor = 0;
				break;
			case 41:
				RecentChatsGroup.service = null;
				break;
			case 45:
				FacebookAboutInfo.title = null;
				break;
			case 47:
				PimContactLoader.instance = null;
				break;
			case 48:
				AppSettings.instance = null;
				break;
			case 49:
				SoundPlayer.instance = null;
				break;
			case 50:
				// started is a reference and goes to null, while bootCount returns to 0.
				Bootstrap.started = null;
				Bootstrap.bootCount = 0;
				break;
			case 53:
				// SMidlet is imported from b.msonar, the only class reset here from outside this
				// package. Its display and instance go to null.
				SMidlet.display = null;
				SMidlet.instance = null;
				break;
			case 62:
				// All four Display2 caches are dropped together.
				Display2.hostCache = null;
				Display2.portCache = null;
				Display2.nameCache = null;
				Display2.viewCache = null;
				break;
			case 55:
				ChoiceBox.strings = null;
				break;
			case 56:
				// Every Theme colour becomes 0 and smallScreen becomes false. Component's drawing
				// reads colorHeader, colorLight and colorWhite, and drawBorder skips only negative
				// colours. So until those fields are set again, frames and backgrounds are drawn
				// in colour 0 rather than omitted.
				Theme.colorDark = 0;
				Theme.colorSurface = 0;
				Theme.colorBorder = 0;
				Theme.colorAccent = 0;
				Theme.colorText = 0;
				Theme.colorHighlight = 0;
				Theme.colorMuted = 0;
				Theme.colorSelected = 0;
				Theme.colorHeader = 0;
				Theme.colorLight = 0;
				Theme.colorWhite = 0;
				Theme.colorGray = 0;
				Theme.colorPanel = 0;
				Theme.colorLine = 0;
				Theme.colorBlack = 0;
				Theme.colorAccentDark = 0;
				Theme.colorTint = 0;
				Theme.colorTintAlt = 0;
				Theme.colorShadow = 0;
				Theme.colorLightGray = 0;
				Theme.colorBase = 0;
				Theme.colorDisabled = 0;
				Theme.smallScreen = false;
				// The four Theme text fields are references and go to null.
				Theme.textCancel = null;
				Theme.textSelect = null;
				Theme.textActions = null;
				Theme.textMenu = null;
				break;
			case 57:
				// Both smiley tables are dropped together. As the last label, this case needs no
				// break.
				SmileyText.smileyImages = null;
				SmileyText.smileyCodes = null;
		}
	}

	private CountingOutputStream countingOutput;
	private CountingInputStream countingInput;
	private Image icon;
	private Command backCommand;
	private Command cancelCommand;
	private TextBox textBox;
	private Vector entries;
	private String titleText;
	private String nameText;
	private String hostText;
	private String userText;
	private String passText;
	private String domainText;
	private String resourceText;
	private String serverText;
	private String portText;
	private String schemeText;
	private String pathText;
	private String queryText;
	private String fragmentText;
	private String keyText;
	private LanguageStrings languageStrings;
	private StringTable stringTable;
	private Timer timer;
	private char[][] glyphRows;
	private String labelText;
	private int rowCount;
	private int colCount;
	private Class classRef;
	private int offsetValue;
	private int countValue;
	private String nameLabel;
	private Class classRef2;
	private Vector queue;
	private String messageText;
	private String replyText;
	private String statusText;
	private String statusLabel;
	private String hintText;
	private String titleLabel;
	private String unitText;
	private String unitLabel;
	private String valueText;
	private String valueLabel;
	private String wordText;
	private String wordLabel;
	private String extraText;
	private String extraLabel;
	private String yText;
	private String yLabel;
	private int zValue;
	private Settings settings;
	private String accountText;
	private String accountLabel;
	private String promptText;
	private String promptLabel;
	private int acValue;
	private int acCount;
	private short retryCount;
	private short maxRetries;
	private short pollDelay;
	private short pollLimit;
	private short stepSize;
	private short stepLimit;
	private short frameWidth;
	private short frameHeight;
	private short cursorX;
	private short cursorY;
	private short scrollStep;
	private short scrollLimit;
	private short rowHeight;
	private short rowLimit;
	private short tickCount;
	private short tickLimit;
	private short padX;
	private short padY;
	private String[] tokens;
	private Calendar calendar;
	private String dateText;
	private String timeText;
	private String dayText;
	private String monthText;
	private String yearText;
	private String zoneText;
	private Hashtable lookupTable;
	private IqRouter iqRouter;
	private String nodeText;
	private String nodeLabel;
	private XmppClient client;
	private String jidText;
	private String jidLabel;
	private String jidHost;
	private String prefixText;
	private String prefixLabel;
	private String suffixText;
	private String suffixLabel;
	private String typeText;
	private String typeLabel;
	private String nsText;
	private String nsLabel;
	private String idText;
	private String idLabel;
	private String keyLabel;
	private String codeText;
	private String altText;
	private String altLabel;
	private String tagText;
	private String tagLabel;
	private String attrText;
	private String attrLabel;
	private String elemText;
	private String elemLabel;
	private String childText;
	private String childLabel;
	private String bodyText;
	private String bodyLabel;
	private String headText;
	private String headLabel;
	private String footText;
	private String footLabel;
	private String captionText;
	private String captionLabel;
	private String hostName;
	private String hostLabel;
	private String portName;
	private String portLabel;
	private String sslText;
	private String sslLabel;
	private String realmText;
	private String realmLabel;
	private String nonceText;
	private String nonceLabel;
	private String opaqueText;
	private String opaqueLabel;
	private String algoText;
	private String algoLabel;
	private String qopText;
	private String qopLabel;
	private String cnonceText;
	private String[][] table2d;
	private String[] rowNames;
	private StringTable tableStrings;
	private Label labelField;
	private AboutScreen aboutScreen;
	private StringTable menuStrings;
	private Image background;
	private Hashtable imageMap;
	private StringTable helpStrings;
	private StringTable warnStrings;
	private StringTable errorStrings;
	private StringTable infoStrings;
	private RegisterScreen registerScreen;
	private boolean isReady;
	private StringTable uiStrings;
	private String loginText;
	private String passwordText;
	private Hashtable cacheTable;
	private RosterScreen rosterScreen;
	private LanguageScreen languageScreen;
	private StringTable labelStrings;
	private StringTable buttonStrings;
	private StringTable menuLabels;
	private StringTable dialogStrings;
	private SummaryPanel summaryPanel;
	private Image smileyImage;
	private Label footerLabel;
	private int focusIndex;
	private Label hintLabel;
	private Label statusField;
	private Label captionField;
	private Hashtable optionMap;
	private StringTable optionStrings;
	private String lastText;
	private String lastLabel;
	private String nextText;
	private Label nextField;
	private Hashtable choiceMap;
	private Vector choices;
	private Form2 formA;
	private Form2 formB;
	private Form2 formC;
	private ListView listView;
	private Label choiceField;
	private Vector pending;
	private XmppClient client2;
	private Form2 formD;
	private Label pendingField;
	private StringTable pendingStrings;
	private int sizeValue;
	private int sizeLimit;
	private StringTable resourceStrings;
	private String resourceKey;
	private PimContactLoader contactLoader;
	private AppSettings appSettings;
	private SoundPlayer soundPlayer;
	private String[][] grid2d;
	private int gridIndex;
	private Display display;
	private SMidlet midlet;
	private Display2 display2;
	private Display canvasDisplay;
	private Timer retryTimer;
	private StringTable dialogs;
	private StringTable toastStrings;
	private int idleValue;
	private int idleLimit;
	private int waitValue;
	private int waitLimit;
	private int cursorCol;
	private int cursorRow;
	private int scrollPos;
	private int scrollMax;
	private int heightA;
	private int heightB;
	private int widthA;
	private int widthB;
	private int marginA;
	private int marginB;
	private int paddingA;
	private int paddingB;
	private int offsetA;
	private int offsetB;
	private int countA;
	private int countB;
	private int indexA;
	private int indexB;
	private boolean isActive;
	private String textA;
	private String textB;
	private String textC;
	private String textD;
	private Hashtable resultMap;
	private String[] parts;
}
