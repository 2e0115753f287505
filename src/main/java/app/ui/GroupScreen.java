/*
 * A roster group header that owns one row per contact and keeps those rows ordered inside its
 * panel. updateEntry is the main path. It finds or creates the contact's row and reinserts it by
 * binary search when it is out of order, then refreshes its state. It also drops the row when the
 * contact is hidden, and removes the panel and its name from the shared table once the group is
 * empty. The entries table and the list view's items for this panel are kept in step, and the
 * count in the header text comes from entries.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Roster group listing contact entries.
 */
public class GroupScreen extends BaseGroupScreen {
	/**
	 * Maps each contact to its row.
	 */
	public Hashtable entries;
	private String groupName2;
	public static Label headerLabel;

	protected GroupScreen(String name, ListView model, int type) {
		super(name, model, type);
		this.entries = new Hashtable();
		this.groupName2 = "";
		this.groupName2 = name;
	}

	/**
	 * Removes a contact from the list.
	 *
	 * @param contact the contact being removed
	 */
	public final void removeEntry(Contact2 contact) {
		Component entry;
		if ((entry = (Component) this.entries.remove(contact)) != null) {
			this.model.removeItem(this, entry);
		}
		setCountText();

		// An empty group removes its panel and name, so a later getOrCreate builds a new header.
		if (this.model.getItemCount(this) == 0) {
			this.model.removePanel(this);
			groupsByName.remove(this.groupName);
		}

	}

	/**
	 * Refreshes an entry when the contact changes.
	 *
	 * @param contact the contact that changed
	 * @param presenceChanged unused
	 * @return true when model updated
	 */
	public boolean updateEntry(Contact2 contact,
			int presenceChanged) {
		boolean modified = false;
		ItemRow entry = (ItemRow) this.entries.get(contact);
		RosterScreen screen = RosterScreen.getInstance();
		int oldItemCount = this.model.getItemCount(this);
		int dirty;
		// A row is marked dirty when it is new, or when it compares greater than the row before it
		// or less than the row after it. Rows are kept from greatest to least by compareTo.
		checkOrder: {
			if (entry == null) {
				dirty = 1;
			} else {
				ItemRow currentEntry = entry;
				Vector items;
				if ((items = this.model.itemsOf(this)) != null) {
					int currentIndex;
					if ((currentIndex = items.indexOf(currentEntry)) > 0) {
						ItemRow predecessorEntry = (ItemRow) items
								.elementAt(currentIndex - 1);
						if (currentEntry.item.compareTo(predecessorEntry.item) > 0) {
							dirty = 1;
							break checkOrder;
						}
					}

					if (currentIndex < items.size() - 1) {
						ItemRow successorEntry = (ItemRow) items
								.elementAt(currentIndex + 1);
						if (currentEntry.item.compareTo(successorEntry.item) < 0) {
							dirty = 1;
							break checkOrder;
						}
					}

					dirty = 0;
				} else {
					dirty = 0;
				}
			}
		}

		// A misplaced row is taken out first so it can be reinserted in the right place below.
		if (entry != null && dirty != 0) {
			modified = true;
			this.model.removeItem(this, entry);
		}

		// New rows are added only for online contacts or while all contacts are shown; existing rows are
		// always updated.
		if (entry != null || contact.isOnline()
				|| screen.isShowAllContacts()) {
			if (this.isVisible(contact)) {
				if (dirty != 0) {
					if (entry == null) {
						entry = createEntry(contact);
						this.entries.put(contact, entry);
					}

					modified = true;
					int from = 0;
					int to = this.model.getItemCount(this);
					// binary search for the sorted insert position
					while (from != to) {
						int middle = (from + to) / 2;
						ItemRow other = (ItemRow) this.model.getItem(this, middle);
						if (entry.item.compareTo(other.item) < 0) {
							from = middle + 1;
							continue;
						}
						to = middle;
					}
					this.model.insertItem(this, entry, from);
				}

				modified |= entry.updateState();
			}
		}

		// A hidden contact loses both its row and its entries mapping.
		if (!this.isVisible(contact)) {
			if (entry != null) {
				this.model.removeItem(this, entry);
				modified = true;
			}
			this.entries.remove(contact);
		}

		// Outside a bulk update, while the filtered list is showing, the filter is recomputed as
		// well.
		if (!screen.isUpdating() && screen
				.getActiveList() == screen.filteredList) {
			modified |= screen.refreshFilter();
		}

		int updatedItemCount = this.model.getItemCount(this);
		// Emptying a group that had rows counts as a change.
		if (updatedItemCount == 0) {
			this.model.removePanel(this);
			groupsByName.remove(this.groupName);
			if (oldItemCount != 0) {
				modified = true;
			}
		}

		setCountText();
		return modified;
	}

	/**
	 * Example: "Friends (3)" for three entries. The roster title and string 734 show the bare
	 * name.
	 */
	private void setCountText() {
		if (!this.groupName2.equals(RosterScreen.rosterTitle)
				&& !this.groupName2.equals(resources.getString(734))) {
			this.setText(new StringBuffer().append(this.groupName2).append(" (")
					.append(this.entries.size()).append(")").toString());
		} else {
			this.setText(this.groupName2);
		}
	}

	/**
	 * Overridden by TransportGroupScreen, which shows every contact.
	 */
	protected boolean isVisible(Contact2 contact) {
		RosterScreen screen = RosterScreen.getInstance();
		// A contact stays visible while online, while all contacts are shown, or while a chat with its
		// jid is open.
		boolean previouslyVisible = contact.isOnline() || screen
				.isShowAllContacts()
				|| RosterScreen.chatScreens.containsKey(contact.jid);
		return previouslyVisible;
	}

	public final ItemRow getEntry(Contact2 contact) {
		return (ItemRow) this.entries.get(contact);
	}

	public static GroupScreen open(String name, ListView listView,
			boolean create) {
		return (GroupScreen) getOrCreate(name, listView, create);
	}

	/**
	 * The roster screen's busy flag is saved and restored around building the popup. The default
	 * group also gets the shared headerLabel.
	 */
	public Form2 createTitle() {
		MenuScreen ui;
		boolean busy = (ui = RosterScreen.getInstance())
				.isBusy();
		ui.setBusy(true);
		Form2 mainForm = super.createTitle();
		if (this.groupName.equals(RosterContact.defaultGroup)) {
			mainForm.add(headerLabel);
		} else if (this.groupName.equals(defaultGroup)
				|| this.groupName.equals(otherGroup)) {
			;
		}

		ui.setBusy(busy);
		this.adjustHeight();
		return mainForm;
	}

	/**
	 * A contact whose jid appears in the roster's transports table gets a TransportItemRow, keyed
	 * by the first element of that table entry.
	 */
	protected static ItemRow createEntry(Contact2 contact) {
		Object group;
		ItemRow entry;
		if ((group = XmppClient.getInstance().getRoster().transports
				.get(contact.jid)) != null) {
			String name = (String) ((Object[]) group)[0];
			entry = new TransportItemRow(contact, name);
		} else {
			entry = new ItemRow(contact);
		}

		return entry;
	}

	static {
		Static.regClass(37);
		cinitclone();
	}

	public static void cinitclone() {
		headerLabel = new Label(resources.getString(254),
				(byte) 0);
	}
}
