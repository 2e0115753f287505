/*
 * The transport group, always built collapsed with type 2 and with a fixed header row at index 0.
 * updateEntry lifts the header out, lets GroupScreen place the contact, and then puts the header
 * back on top. If the panel's items are gone, it reopens the group through getOrCreate instead,
 * and it always reports a change. isVisible returns true, so every transport contact stays listed
 * whatever its presence.
 */
package app.ui;

/**
 * Group listing transport contacts, headed by a transport item.
 */
public final class TransportGroupScreen extends GroupScreen {
	private TransportHeader transportHeader = new TransportHeader();

	/**
	 * Creates the transport group.
	 *
	 * @param model the containing list view
	 */
	protected TransportGroupScreen(ListView model) {
		super(transportGroup, model, 2);
		this.collapsed = true;
		model.insertItem(this, transportHeader, 0);
		this.adjustHeight();
	}

	public static TransportGroupScreen open(ListView listView) {
		return (TransportGroupScreen) getOrCreate(
				transportGroup, listView, true);
	}

	public final boolean updateEntry(Contact2 contact,
			int infoChanged) {
		this.model.removeItem(this, this.transportHeader);
		super.updateEntry(contact, infoChanged);
		if (this.model.itemsOf(this) == null) {
			open(this.model);
		} else {
			this.model.insertItem(this, this.transportHeader, 0);
		}
		return true;
	}

	protected final boolean isVisible(Contact2 contact) {
		return true;
	}

	public final Form2 createTitle() {
		MenuScreen ui;
		(ui = RosterScreen.getInstance()).setBusy(true);
		Form2 mainForm = super.createTitle();
		// The busy flag is set to false afterwards rather than restored to its earlier value.
		ui.setBusy(false);
		this.adjustHeight();
		return mainForm;
	}
}
