package app.ui;

/**
 * Progress dialog used to display in-progress operations.
 */
public final class MessageScreen2 extends MenuScreen implements
		EventHandler {
	private Label titleLabel;
	private ItemList toggle;
	private Gauge progress;
	public static StringTable resources;

	public MessageScreen2(String title, MenuScreen parentScreen) {
		this.titleLabel = new Label(resources.getString(1), (byte) 0);
		this.toggle = new ItemList(true, false);
		this.progress = new Gauge(resources.getString(4), false, -1, 2);
		this.setOpenMenu(new Form2(""));
		this.openMenu.add(this.titleLabel);
		this.setTitle(title);
		this.addMenuItem(this.toggle);
		this.toggle.addItem(this.progress);
		this.progress.start();
		// The gauge starts animating here and runs until closeScreen stops it.
		this.parentScreen = parentScreen;
	}

	/**
	 * Handles selection of the title label which closes the progress screen.
	 *
	 * @param component the selected component
	 */
	public final void onItemSelected(Component component) {
		if (component == this.titleLabel) {
			// closeScreen already closes the screen, so the canvas close runs twice on this path.
			this.closeScreen();
			Display2.getCanvas().close(this);
		}
	}

	/**
	 * Stops the gauge animation and closes the screen.
	 */
	private void closeScreen() {
		this.progress.stop();
		Display2.getCanvas().close(this);
	}

	/**
	 * Event handler that closes the dialog when an event is delivered.
	 *
	 * @param eventId the event identifier
	 * @param payload the associated payload
	 */
	public final void onEvent(String eventId, Object payload) {
		try {
			// The lock is needed because events can arrive off the UI thread; the finally always
			// releases it.
			Display2.lock();
			this.closeScreen();
		} catch (Exception e) {
			e.printStackTrace();
			DebugForm.close();
			return;
		} finally {
			Display2.unlock();
		}

	}

	static {
		Static.regClass(34);
		cinitclone();
	}

	public static void cinitclone() {
		resources = StringTable.getInstance();
	}
}
