package app.ui;

/**
 * Receives the value a screen opened from it returns.
 */
public interface StanzaEvent {

	void onReturn(Object value);
}
