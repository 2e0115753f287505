/*
 * Keeps one header per roster group and the order in which groups are shown, and that order
 * persists between runs. The static initializer creates the name-to-group table and the order
 * vector, reads the stored order, and then builds the shared forms. Each constructor registers its
 * group by name and places a new name in the order according to its type. It then saves the order,
 * adds itself as a panel to the list view, and sorts the panels to match the order. getOrCreate is
 * the entry point: it maps the alias to the default group and chooses the subclass and type.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for roster list grouping.
 */
public class BaseGroupScreen extends Label {
	/**
	 * Key under which this header is stored in groupsByName and groupOrder.
	 */
	public String groupName;
	protected ListView model = null;
	public boolean collapsed = false;
	/**
	 * Maps a group name to its live header; GroupScreen removes the entry when the group runs out
	 * of items.
	 */
	public static Hashtable groupsByName;
	/**
	 * Group names in display order. Each name's indexOf position is the sort key that sortGroups
	 * uses.
	 */
	public static Vector groupOrder;
	public static Form2 rootForm, titleForm;
	public static Label hintLabel;
	/**
	 * Placement type given to the constructor: 0 puts the name first, 1 puts it before the first
	 * live group whose type is above 0, and 2 appends it. Later type-1 insertions read this value.
	 */
	private int groupType = 1;
	public static StringTable resources;
	public static String defaultGroup;
	public static String otherGroup;
	public static String transportGroup;

	/**
	 * Clears the order and rebuilds it from the stored XML record. A missing or empty record
	 * leaves the order empty. A repeated name keeps only its first position, so a stored A,B,A
	 * becomes A,B.
	 */
	private static void loadGroupOrder() {
		byte data[];
		groupOrder.removeAllElements();

		if ((data = Settings.getInstance().load(Settings.groupsRecord.getBytes())) == null
				|| data.length <= 0) {
			return;
		}

		XmlElement root = XmlParser.parse(data);

		// Each group element contributes the text of its name child.
		XmlElement groups[] = root.getChildren(null, "group");
		for (int i = 0; i < groups.length; ++i) {

			String gName = groups[i].getChild(null, "name").getText();
			if (!groupOrder.contains(gName)) {
				groupOrder.addElement(gName);
			}
		}
	}

	protected BaseGroupScreen(String groupName, ListView listView,
			int order) {
		super(groupName, (byte) 0);
		ColorUtil.shade(Theme.colorPanel, -50);
		ColorUtil.shade(Theme.colorPanel, -25);
		this.groupType = order;
		// This is an identity comparison, so only the exact string instance
		// RosterContact.defaultGroup starts collapsed.
		if (groupName == RosterContact.defaultGroup) {
			this.collapsed = true;
		}

		this.groupName = groupName;
		this.model = listView;

		// The roster title group is the only one that is not parented under rootForm.
		if (!groupName.equals(RosterScreen.rosterTitle)) {
			this.setParent(rootForm);
		}

		Font df = Theme.getDefaultFont();
		// Bold (style 1) version of the theme font, keeping its face and size.
		this.font = Font.getFont(df.getFace(), 1, df.getSize());
		Vector ii = new Vector();
		groupsByName.put(groupName, this);
		if (!groupOrder.contains(groupName)) {
			// Example for type 1: with order [Friends(type 1), Old(no live group)], a new type-1
			// name Alpha stops at index 0 and goes first. Names with no live group return null
			// from getOrCreate and are skipped.
			if (order == 2) {
				groupOrder.addElement(groupName);
			} else if (order == 0) {
				groupOrder.insertElementAt(groupName, 0);
			} else if (order == 1) {
				// If no live group with a type above 0 is found, the name is appended.
				int pos = groupOrder.size();

				for (int i = 0; i < groupOrder.size(); ++i) {
					BaseGroupScreen group;
					if ((group = getOrCreate(
							(String) groupOrder.elementAt(i), listView, false)) != null
							&& group.groupType > 0) {
						pos = i;
						break;
					}
				}
				groupOrder.insertElementAt(groupName, pos);
			}
			// saveGroupOrder stores the new order, which loadGroupOrder reads at the next start.
			saveGroupOrder();
		}

		(new StringBuffer()).append("accordion.addItem(this, newGroup)")
				.append(groupName).toString();
		// The panel starts with an empty item vector; contact rows are added later by the
		// subclass.
		listView.addPanelWithItems(this, ii);
		this.sortGroups();
		this.adjustHeight();
	}

	/**
	 * While focused, this paints with a bold font and the alternate tint, then restores the saved
	 * color and font so the stored style is unchanged.
	 */
	protected final void paintContent(Graphics g, int w, int h) {
		int cs = this.textColor;
		Font fnt = this.font;
		if (this.isFocused()) {
			this.font = Font.getFont(fnt.getFace(), 1, fnt.getSize());
			this.setTextColor(Theme.colorTintAlt);
		}

		super.paintContent(g, w, h);
		this.setTextColor(cs);
		this.font = fnt;
	}

	/**
	 * Reloads the transport and other-group names and the hint text from the string table.
	 * defaultGroup is not reloaded here.
	 */
	public static void loadStrings() {
		transportGroup = resources.getString(756);
		resources.getString(77);
		otherGroup = resources.getString(735);
		hintLabel.setText(resources.getString(741));
	}

	/**
	 * Only acts when collapsed, darkening the background and border by 13 from their current
	 * values on each call.
	 */
	public final void adjustHeight() {
		if (this.collapsed) {
			int bg = this.bgColor;
			int border = this.borderColor;
			this.setBgColor(ColorUtil.shade(bg, -13));
			this.borderColor = ColorUtil.shade(border, -13);
		}

	}

	/**
	 * Writes every name, in order, as groups/group/name elements into the groups record that
	 * loadGroupOrder reads.
	 */
	private static void saveGroupOrder() {
		Settings.getInstance();
		XmlElement root = new XmlElement("groups", "groups");
		Enumeration groups = groupOrder.elements();

		while (groups.hasMoreElements()) {
			String groupName = (String) groups.nextElement();
			root.addChild((String) null, "group").addChild((String) null, "name")
					.setText(groupName);
			(new StringBuffer()).append("Saving group: ").append(groupName)
					.toString();
		}
		SettingsStore.writeRecord(root.toBytes(), Settings.groupsRecord);
	}

	/**
	 * Bubble sort of the panels by their name's position in groupOrder, repeating passes until one
	 * makes no swap. The panels are fetched again on each pass because swapPanels changes them. A
	 * name missing from the order has index -1 and sorts first.
	 */
	private void sortGroups() {
		boolean swapped = true;

		while (swapped == true) {
			swapped = false;
			Component comps[] = this.model.getPanels();

			for (int i = 0; i < comps.length - 1; ++i) {
				if (groupOrder
						.indexOf(((BaseGroupScreen) comps[i]).groupName) > groupOrder
						.indexOf(((BaseGroupScreen) comps[i + 1]).groupName)) {
					this.model.swapPanels(i, i + 1);
					swapped = true;
				}
			}
		}

	}

	public final boolean handleKey(int keyCode) {
		return super.handleKey(keyCode);
	}

	/**
	 * Builds a popup titled by string 15, at canvas width minus 20, holding the shared hint label,
	 * and pushes it onto the roster screen. Subclasses add to the returned form.
	 */
	public Form2 createTitle() {
		hintLabel.setText(resources.getString(741));
		Form2 mainForm = ColorUtil
				.createForm(resources.getString(15), 10,
						Theme.getDefaultFont(), Display2
								.getCanvas().getWidth() - 20,
						hintLabel);
		MenuScreen view = RosterScreen.getInstance();
		view.pushPopup(mainForm);
		return mainForm;
	}

	/**
	 * Returns the registered group, or null if it is absent and create is false. The special
	 * subclasses and types are chosen by == against the static names, so an equal but separate
	 * string becomes a plain type-1 GroupScreen.
	 */
	public static BaseGroupScreen getOrCreate(String groupName,
			ListView listView, boolean create) {
		if (groupName.equals(DefaultGroup.alias)) {
			groupName = defaultGroup;
		}

		BaseGroupScreen group;
		if ((group = (BaseGroupScreen)groupsByName
				.get(groupName)) == null
				&& create == true) {
			if (groupName == otherGroup) {
				group = new GroupScreen(otherGroup, listView, 0);
			} else if (groupName == RosterScreen.rosterTitle) {
				group = new GroupScreen(RosterScreen.rosterTitle,
						listView, 0);
			} else if (groupName == RosterContact.defaultGroup) {
				group = new GroupScreen(groupName, listView, 2);
			} else if (groupName == transportGroup) {
				group = new TransportGroupScreen(listView);
			} else {
				group = new GroupScreen(groupName, listView, 1);
			}
		}

		return group;
	}

	static {
		Static.regClass(39);
		cinitclone();
	}

	/**
	 * The string table is read first because every later value comes from it. The order vector
	 * must exist before loadGroupOrder fills it.
	 */
	public static void cinitclone() {
		defaultGroup = (resources = StringTable.getInstance())
				.getString(733);
		transportGroup = resources.getString(756);
		resources.getString(77);
		otherGroup = resources.getString(735);
		hintLabel = new Label(resources.getString(741),
				(byte) 0);
		groupsByName = new Hashtable();
		groupOrder = new Vector();
		BaseGroupScreen.rootForm = null;
		BaseGroupScreen.titleForm = null;
		loadGroupOrder();
		BaseGroupScreen.rootForm = new Form2("");
		BaseGroupScreen.titleForm = new Form2(resources.getString(37));
		BaseGroupScreen.rootForm.add(BaseGroupScreen.titleForm);
	}
}
