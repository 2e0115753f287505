/* Stand-in for the app MIDlet's server (App-Server-Host / App-Server-Port in the descriptor). It speaks the
   MIDlet's frames, [int length][byte code][payload] with length counting code and payload, big-endian:
   - 44 (the client's introduction) and 3 [int mid] (chunk request): answers 11, chunk 1 listing the entries' ids,
     -1..-n (ids the client does not keep), or with -remote the remote ids 1..n; 44 is first answered by 49 with the
     timestamps kept;
   - 9 [int mid][int index] (entry request): answers 21 with block index, and block 1 too when index is 0;
   - 48 [short 1][byte request] (the cache's reports): 6 [byte type][int mid][long seq] (stored in the client's
     record store) keeps the timestamp seq of mid, 2 and 5 [byte type][int mid] (dropped) forget it, 3 and 4 all;
   - 36 [int set][int char] (glyph request): answers 15 with that glyph (an 8x8 bitmap of the char's bits).
   Entry i is the i-th image file given, followed by the trailer the client reads: depth (i), width, height,
   originX (entries side by side), originY (0) and one spare byte; it is cut into 14000-byte blocks as asked.
   Every frame the client sends is recorded (see next) and printed.
   The timestamps are those of the one device served, kept while the stand-in runs.
   Run: java -cp target/classes:target/test-classes stubs.AppServer <port> [-remote] <image files or directories...> */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class AppServer implements Runnable {
	static final int BLOCK = 14000;
	final ServerSocket server;
	/** Entry data by id - 1: image bytes and trailer. */
	final List<byte[]> entries = new ArrayList<>();
	/** Frames received, each [code][payload]. */
	private final List<byte[]> received = new ArrayList<>();
	/** Whether entries go by remote ids. */
	private final boolean remote;
	/** The timestamps of the entries the client has stored, by id. */
	private final Map<Integer, Long> stamps = new HashMap<>();

	public AppServer(int port, List<File> images, boolean remote) throws IOException {
		this.remote = remote;
		int x = 0;
		for (File f : images) {
			byte[] image = Files.readAllBytes(f.toPath());
			BufferedImage b = ImageIO.read(f);
			if (b == null)
				throw new IOException("not an image: " + f);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(data);
			out.write(image);
			out.writeByte(entries.size() + 1);
			out.writeInt(b.getWidth());
			out.writeInt(b.getHeight());
			out.writeInt(x);
			out.writeInt(0);
			out.writeByte(0);
			entries.add(data.toByteArray());
			x += b.getWidth();
		}
		server = new ServerSocket(port);
	}

	public static void main(String[] args) throws IOException {
		List<File> images = new ArrayList<>();
		boolean remote = args.length > 1 && args[1].equals("-remote");
		for (int i = remote ? 2 : 1; i < args.length; i++) {
			File f = new File(args[i]);
			File[] list = f.isDirectory() ? f.listFiles() : new File[] {f};
			Arrays.sort(list);
			images.addAll(Arrays.asList(list));
		}
		new AppServer(Integer.parseInt(args[0]), images, remote).run();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Accepts clients until the server socket closes. */
	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException closed) {
		}
	}

	/** The next received frame of this code, [code][payload], removed from the record; null after the timeout. */
	public synchronized byte[] next(int code, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
			for (byte[] f : received)
				if (f[0] == (byte) code) {
					received.remove(f);
					return f;
				}
			wait(left);
		}
		return null;
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				System.out.println("AppServer received code " + (frame[0] & 0xff) + ", " + (frame.length - 1) + " bytes");
				synchronized (this) {
					received.add(frame);
					notifyAll();
				}
				DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(frame, 1, frame.length - 1));
				switch (frame[0]) {
					case 44:
						sendStamps(out);
						sendChunk(out);
						break;
					case 3:
						if (p.readInt() == 1)
							sendChunk(out);
						break;
					case 9: {
						int mid = p.readInt(), index = p.readInt();
						if (id(mid) >= 1 && id(mid) <= entries.size()) {
							sendBlock(out, mid, index);
							if (index == 0)
								sendBlock(out, mid, 1);
						}
						break;
					}
					case 48:
						p.readShort();
						keep(p.readByte(), p);
						break;
					case 36: {
						int set = p.readInt(), ch = p.readInt();
						Frame f = new Frame(15);
						f.writeByte(set);
						f.writeShort(1);
						f.writeShort(ch);
						f.writeByte(8);
						for (int row = 0; row < 8; row++)
							f.writeByte(ch >> row & 1);
						send(out, f);
						break;
					}
					default:
				}
			}
		} catch (IOException closed) {
		}
	}

	private void sendChunk(DataOutputStream out) throws IOException {
		Frame f = new Frame(11);
		f.writeInt(1);
		f.writeByte(0);
		f.writeBoolean(false);
		f.writeInt(8);
		f.writeShort(entries.size());
		for (int i = 1; i <= entries.size(); i++)
			f.writeInt(id(i));
		send(out, f);
	}

	/** Entry i's id, and back: remote ids run 1, 2, ..., the others -1, -2, ... */
	private int id(int i) {
		return remote ? i : -i;
	}

	/** Keeps or forgets timestamps as the client's cache reports. */
	private synchronized void keep(byte request, DataInputStream p) throws IOException {
		if (request == 3 || request == 4)
			stamps.clear();
		else if (request == 2 || request == 5 || request == 6) {
			p.readByte();
			int mid = p.readInt();
			if (request == 6)
				stamps.put(mid, p.readLong());
			else
				stamps.remove(mid);
		}
	}

	private void sendStamps(DataOutputStream out) throws IOException {
		Frame f = new Frame(49);
		synchronized (this) {
			if (stamps.isEmpty())
				return;
			f.writeShort(stamps.size());
			for (Map.Entry<Integer, Long> e : stamps.entrySet()) {
				f.writeInt(e.getKey());
				f.writeLong(e.getValue());
			}
		}
		send(out, f);
	}

	private void sendBlock(DataOutputStream out, int mid, int index) throws IOException {
		byte[] data = entries.get(id(mid) - 1);
		int start = index * BLOCK;
		if (start >= data.length)
			return;
		int len = Math.min(BLOCK, data.length - start);
		Frame f = new Frame(21);
		f.writeInt(mid);
		f.writeInt(index);
		f.writeInt(data.length);
		f.writeInt(len);
		f.writeByte(1);
		f.write(data, start, len);
		send(out, f);
	}

	/** A frame being written: its code, then its payload. */
	private static final class Frame extends DataOutputStream {
		Frame(int code) throws IOException {
			super(new ByteArrayOutputStream());
			writeByte(code);
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	private static void send(DataOutputStream out, Frame frame) throws IOException {
		byte[] b = frame.bytes();
		synchronized (out) {
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}
	}
}
