package app.ui;

/**
 * Roster group whose entries are kept only while a contact is active or all contacts are shown; the
 * group removes itself once it holds no entries.
 */
public final class RecentChatsGroup extends GroupScreen {

	static public StringTable service;

	static {
		Static.regClass(41);
		// service must be set before any instance exists, as the constructor reads it.
		cinitclone();
	}

	private RecentChatsGroup(ListView rootList) {
		// The title and the lookup in forList use the same string, so a group is found by the name
		// it was made with.
		super(service.get(77), rootList, 0);
	}

	public static GroupScreen forList(ListView rootList) {
		return (GroupScreen) getOrCreate(RecentChatsGroup.service.get(77), rootList, false);
	}

	public final Form2 createTitle() {
		RosterScreen rosterScreen = RosterScreen.getInstance();

		// Busy is raised only around the superclass title build; the layout refresh runs after
		// busy is cleared.
		rosterScreen.setBusy(true);
		Form2 form = super.createTitle();
		rosterScreen.setBusy(false);
		adjustHeight();

		return form;
	}

	protected final boolean isVisible(Contact2 user) {
		// Every contact counts as visible in this group.
		return true;
	}

	public final boolean updateEntry(Contact2 user, int reason) {
		boolean updated = false;
		ItemRow group = (ItemRow) entries.get(user);
		RosterScreen rosterScreen = RosterScreen.getInstance();

		// Entry count taken before any change, so removal of the group reports an update only if
		// it had shown entries.
		int visis = model.getItemCount(this);

		boolean addGroup = group == null;
		// an existing entry is always refreshed; a missing one is only created on demand
		if (!addGroup || user.isActive() || rosterScreen.isShowAllContacts()) {
			if (addGroup) {
				group = GroupScreen.createEntry(user);
				entries.put(user, group);
				updated = true;
				// New entries go to the top of the group.
				model.insertItem(this, group, 0);
			}
			updated |= group.updateState();
		}

		// The filter is refreshed only outside a batch update and only while the filtered list is
		// showing.
		if (!rosterScreen.isUpdating()
				&& rosterScreen.getActiveList() == rosterScreen.filteredList) {
			updated |= rosterScreen
					.refreshFilter();

		}

		// An empty group is dropped from the model and from the name index, so the next
		// getOrCreate builds a fresh one.
		if (model.getItemCount(this) == 0) {
			model.removePanel(this);
			groupsByName.remove(this.groupName);
			if (visis != 0) {
				updated = true;
			}
		}

		return updated;
	}

	public static void cinitclone() {
		service = StringTable.getInstance();
	}

}
