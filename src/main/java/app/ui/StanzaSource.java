package app.ui;

/**
 * Where a data form came from; told of the user's answer.
 */
public interface StanzaSource {

	boolean accepts(int result);

	void begin(DataFormScreen screen);

	/**
	 * result is the user's answer to the form.
	 */
	void dispatch(int result);
}
