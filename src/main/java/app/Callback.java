/*
 * Gives every part of the MIDlet one shared type, so parts can be passed to each other as plain
 * Callback references and cast only where a concrete class is needed. Each role's methods default
 * to doing nothing or returning an empty value, so an implementer overrides only its own roles.
 * The log defaults all funnel into the four-argument report, which prints to standard output. The
 * buffer defaults build every wider big-endian read and write from readByte and writeByte, so a
 * buffer overriding those two gets shorts, ints, longs and strings from these bodies.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One interface for every role the MIDlet's parts play for each other: platform, log, memory,
 * outbox, resource source, remote store, peer, buffer and timer target. Each part overrides the
 * few methods of its own roles; the log and memory roles work from these bodies as they are.
 */
public interface Callback
{
    // platform (MainMidlet)
    default String getProperty(String name) { return null; }
    default int getKeyboardType() { return 0; }
    /**
     * Having no manifests gives an empty array rather than null, so callers can loop over the
     * result without a null check.
     */
    default InputStream[] getManifests() { return new InputStream[0]; }
    default InputStream getImage(int type) { return null; }
    default void setListeners(Callback listener, Callback canvasListener) { }
    default Settings createSettings() { return null; }
    default Callback createHandshake(Callback platform, CacheObserver observer, Callback cache) { return null; }
    default Callback createCanvas(Callback cache, Callback connection) { return null; }
    default byte[] loadRecord(String id) { return null; }
    default boolean saveRecord(String id, Callback cb) { return false; }
    default void onDialResult(boolean ok, boolean exit, Exception e) { }
    default void onUrlResult(boolean ok, boolean exit, Exception e) { }
    default void onVisibility(boolean visible) { }
    default void onShow() { }

    // log
    default void report(short level, short code) { report(level, code, null, 0); }
    default void report(short level, short code, String msg) { report(level, code, msg, 0); }
    /**
     * Every shorter report overload, and reportError, logError and logEvent, ends here; for
     * example report(2, 24, null, 7) prints "app 2/24 7", the message being left out when null.
     */
    default void report(short level, short code, String msg, long value)
    {
        System.out.println("app " + level + "/" + code + (msg == null ? "" : " " + msg) + " " + value);
    }
    /**
     * Always reported at level 1, with the throwable's toString joined to the message by a space.
     */
    default void reportError(short code, String msg, Throwable e) { report((short) 1, code, msg + " " + e); }
    default void logError(short code, String msg, Throwable e) { reportError(code, msg, e); }
    default void logEvent(short level, short code, String msg) { report(level, code, msg); }

    // memory
    default long freeMemory() { return Runtime.getRuntime().freeMemory(); }
    /**
     * With no finer measure, the largest free block is taken to be all free memory.
     */
    default long maxFreeBlock() { return freeMemory(); }
    default void setReserve(long nbytes) { }
    default byte[] allocate(int n)
    {
        // A failed allocation returns null instead of throwing, so every caller must check the
        // result for null.
        try { return new byte[n]; } catch(OutOfMemoryError e) { return null; }
    }

    // outbox (Connection2)
    default void beginMessage(byte type, Callback buf) { }
    default Callback getOutbox() { return this; }
    default void enqueue(Callback buf) { }
    default void reportTiming(byte kind, int mid, int millis, boolean cached) { }

    // handler of received frames (CacheManager)
    default void handleMessage(int code, Callback buf) { }

    // remote store (Handshake)
    default void fetch(long seq, int mid) { }
    default void markCached(int mid) { }
    default void update(long seq, int mid, byte type) { }
    default void sync() { }
    default void restart() { }
    default void shutdown() { }

    // peer (GameCanvas2)
    default void onEntryLoaded(int mid) { }
    default void onChunk(int mid, Chunk chunk, boolean wait, boolean touchable) { }
    default void onChunkData(int mid, Callback buf) { }
    default void onChunkUpdated(int mid) { }
    default void onAssetsChanged() { }

    // loaded entry (CacheEntry)
    default byte[] getData() { return null; }
    default int dataCapacity() { return 0; }
    default int getOriginX() { return 0; }
    default int getOriginY() { return 0; }

    // buffer (PacketBuffer)
    default byte[] getBuffer() { return null; }
    default int getOffset() { return 0; }
    default int getLength() { return 0; }
    default void seek(int pos) { }
    default byte readByte() { return 0; }
    /**
     * Masking undoes the sign extension of byte, so a byte of -1 gives 255 and the result stays in
     * 0..255.
     */
    default int readUnsignedByte() { return readByte() & 0xff; }
    default boolean readBoolean() { return readByte() != 0; }
    /**
     * Big-endian: the first byte read is the high one, so bytes 0x01, 0x02 give 258.
     */
    default int readUnsignedShort() { return readUnsignedByte() << 8 | readUnsignedByte(); }
    default int readSize() { return readUnsignedShort(); }
    default int readInt() { return readUnsignedShort() << 16 | readUnsignedShort(); }
    /**
     * The low int is masked to 32 bits; unmasked, a negative low half such as -1 would sign-extend
     * and set all 32 high bits of the long.
     */
    default long readLong() { return (long) readInt() << 32 | readInt() & 0xffffffffL; }
    default void readBytes(byte[] b, int off, int len) { for(int i = 0; i < len; i++) b[off + i] = readByte(); }
    default void writeByte(byte b) { }
    /**
     * High byte first; each cast to byte keeps only the low 8 bits.
     */
    default void writeShort(short s) { writeByte((byte) (s >> 8)); writeByte((byte) s); }
    default void writeInt(int i) { writeShort((short) (i >> 16)); writeShort((short) i); }
    default void writeLong(long l) { writeInt((int) (l >> 32)); writeInt((int) l); }
    default void writeString(String s)
    {
        // The prefix counts encoded bytes in the platform default encoding, not characters,
        // written as a big-endian short.
        byte b[] = s.getBytes();
        writeShort((short) b.length);
        for(int i = 0; i < b.length; i++) writeByte(b[i]);
    }
    default byte[] toByteArray() { return null; }

    // timer (GameEngine) and its target (ConnectThread)
    default int schedule(Callback target, long delay) { return 0; }
    default void cancel(int id) { }
    default void onClose(int id) { }

    // transport (GameEngine)
    /** Opens a socket and returns its handle; a failure throws unchecked, as the connect thread expects. */
    default int open(String host, int port, int mode) { throw new IllegalStateException(); }
    /**
     * Without a transport, asking for either stream of a handle fails with IOException.
     */
    default DataInputStream openInputStream(int handle) throws IOException { throw new IOException(); }
    default OutputStream openOutputStream(int handle) throws IOException { throw new IOException(); }
    default void close(int handle) { }

    // connection observer (GameEngine)
    default void onConnecting() { }
    default void onConnected() { }
    default void onDisconnected(boolean retry, int status) { }
    default void onPermissionDenied() { }
}
