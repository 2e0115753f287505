package app.ui;

/**
 * Told whether the socket could be opened, then of every stanza read from it.
 */
public interface ConnectionListener2 extends StreamListener {

	/**
	 * Given the opened connection; onConnectFailed is called instead when the socket cannot be
	 * opened.
	 */
	void onConnected(IdleConnection connection);

	void onConnectFailed();
}
