package app.ui;

import java.io.OutputStream;

/**
 * The connection's one worker thread: writes the queued bytes and reads the incoming stanzas,
 * handing each to the connection's listener, until the stream ends or fails.
 */
public final class ConnectionReader extends lib.Thread {
	private final IdleConnection reader;
	private final IdleConnection writer;

	ConnectionReader(IdleConnection reader, IdleConnection writer) {
		this.reader = reader;
		this.writer = writer;
	}

	public final void run() {
		StreamReader in = reader.getReader();
		OutputStream out = writer.outputStream;
		try {
			while (reader.isOpen()) {
				byte[] data = null;
				// At most one queued item is written per pass, and it goes before any read.
				synchronized (writer.pending) {
					if (writer.pending.size() > 0) {
						data = (byte[]) writer.pending.elementAt(0);
						writer.pending.removeElementAt(0);
					}
				}
				if (data != null) {
					out.write(data);
					out.flush();
				} else if (in.ready()) {
					XmlElement stanza = in.read();
					// A null stanza is taken as the end of the stream.
					if (stanza == null) {
						break;
					}
					reader.listener.onStanza(stanza);
				} else {
					synchronized (writer.pending) {
						if (writer.pending.size() == 0) {
							// Waits at most 50 ms, so input and isOpen are checked again at that
							// rate.
							writer.pending.wait(50);
						}
					}
				}
			}
		} catch (Exception e) {
			// a closed or broken socket ends the thread
		}
		// Reached both at the end of the stream and after any exception, so the listener always
		// hears onDisconnected.
		reader.stop();
		reader.listener.onDisconnected(reader);
	}
}
