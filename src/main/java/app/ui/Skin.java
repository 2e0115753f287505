package app.ui;

/**
 * A colour skin; apply() sets the theme's derived colours again.
 */
public final class Skin {
	public static void apply() {
		// Call again after the base colours change.
		Theme.init();
	}
}
