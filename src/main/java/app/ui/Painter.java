package app.ui;

/**
 * Paints nothing of its own; SummaryPanel makes one while it sets up.
 */
public final class Painter {
	/**
	 * The argument is ignored.
	 */
	public Painter(byte unused) {
	}
}
