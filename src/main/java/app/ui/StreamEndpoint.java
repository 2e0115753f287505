/*
 * Base for a stream transport. attach wraps the given streams in counting wrappers and stores them
 * twice: in static fields shared by every endpoint, and in this instance's own fields. The class
 * registers index 0 with Static when loaded, the label whose cases reset those two statics.
 */
package app.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class StreamEndpoint {
	public static CountingOutputStream countingOutput;
	public static CountingInputStream countingInput;
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;
	protected Vector pending = new Vector();
	protected StreamListener listener = null;

	static {
		Static.regClass(0);
		cinitclone();
	}

	public abstract void start();
	public abstract void stop();
	public abstract boolean isOpen();

	protected boolean isReusable() {
		return true;
	}

	protected final void attach(InputStream is, OutputStream os) {
		countingInput = new CountingInputStream(is);
		countingOutput = new CountingOutputStream(os);
		// The instance fields point at the same counting wrappers as the statics, so reads and
		// writes through them are counted.
		inputStream = countingInput;
		outputStream = countingOutput;
	}

	/**
	 * Called by the static initialiser and by Static's case 0. Both wrappers stay null until
	 * attach runs.
	 */
	public static void cinitclone() {
		countingOutput = null;
		countingInput = null;
	}
}
