/*
 * Drives CacheManager through handleMessage with hand-built packets and checks what it keeps, what
 * it sends and what it tells its observer. Rec plays every collaborator: its beginMessage writes
 * the type byte and enqueue keeps each finished buffer as bytes, so a sent frame reads
 * [type][fields] and can be compared with bytes(...). entry and block build entry data with a
 * trailer and cut it into 14000-byte blocks, the form message 21 takes. Two tests use the emulated
 * MainMidlet from Emu instead and wait for frames at the AppServer.
 */
package app;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class CacheManagerTest
{
    /** Outbox, memory, peer, remote and observer of a cache, recording what it is told and sends. */
    static final class Rec implements Callback, CacheObserver
    {
        /**
         * Each callback appends a short text such as "chunk 4 true true", so comparing the whole
         * list with Arrays.asList checks both which calls came and their order.
         */
        final Vector events = new Vector();
        /**
         * Every frame handed to enqueue, as bytes; sent.lastElement() is the latest one.
         */
        final Vector sent = new Vector();
        /**
         * What freeMemory reports; lowering it makes reserveMemory fail and evict.
         */
        long free = Long.MAX_VALUE;

        /**
         * Writing the type first makes each sent frame start with its message code, so it matches
         * frames built with bytes((byte) code, ...).
         */
        public void beginMessage(byte type, Callback buf) { buf.writeByte(type); }
        public void enqueue(Callback buf) { sent.addElement(buf.toByteArray()); }
        public long freeMemory() { return free; }
        public void onEntryLoaded(int mid) { events.addElement("loaded " + mid); }
        public void onChunk(int mid, Chunk c, boolean wait, boolean touchable) { events.addElement("chunk " + mid + " " + wait + " " + touchable); }
        public void onChunkData(int mid, Callback buf) { events.addElement("data " + mid); }
        public void onChunkUpdated(int mid) { events.addElement("updated " + mid); }
        public void onAssetsChanged() { events.addElement("assets"); }
        public void fetch(long seq, int mid) { events.addElement("fetch " + seq + " " + mid); }
        public void markCached(int mid) { events.addElement("cached " + mid); }
        public void update(long seq, int mid, byte type) { events.addElement("update " + seq + " " + mid + " " + type); }
        public void sync() { events.addElement("sync"); }
        public void restart() { events.addElement("restart"); }
        public void shutdown() { events.addElement("shutdown"); }
        public void onEntryRemoved(int mid) { events.addElement("removed " + mid); }
    }

    /** A buffer of these fields: Integer, Byte, Short, Long, Boolean or byte[]. */
    static PacketBuffer data(Object... fields)
    {
        PacketBuffer b = new PacketBuffer(16);
        // A field of any type other than the five listed is cast to byte[], so a Character or
        // String would throw ClassCastException; characters go in as (short) or (int).
        for(Object f : fields)
            if(f instanceof Integer) b.writeInt((Integer) f);
            else if(f instanceof Byte) b.writeByte((Byte) f);
            else if(f instanceof Short) b.writeShort((Short) f);
            else if(f instanceof Long) b.writeLong((Long) f);
            else if(f instanceof Boolean) b.writeByte((byte) ((Boolean) f ? 1 : 0));
            else for(byte x : (byte[]) f) b.writeByte(x);
        return b;
    }

    static byte[] bytes(Object... fields)
    {
        return data(fields).toByteArray();
    }

    /**
     * Uses r as every collaborator and as peer; null as remote gives a cache without one.
     */
    static CacheManager cache(Rec r, Callback remote)
    {
        CacheManager c = new CacheManager(r, r, r, r);
        c.setRemote(remote);
        c.peer = r;
        return c;
    }

    /** Entry data of this size ending with the trailer (depth 3, 7x8 at 9,10) and a spare byte. */
    static byte[] entry(int size)
    {
        // The trailer is 18 bytes: a depth byte, four ints (width, height, x and y origin, as the
        // getters read them back) and the spare byte, so size must be at least 18.
        byte d[] = new byte[size];
        System.arraycopy(bytes((byte) 3, 7, 8, 9, 10, (byte) 0), 0, d, size - 18, 18);
        return d;
    }

    static PacketBuffer block(int mid, int index, byte d[], int flags)
    {
        // Blocks are 14000 bytes with a shorter last one: for 28010 bytes, index 0 and 1 carry
        // 14000 and index 2 carries 10. The header is mid, index, total length, block length and a
        // flags byte.
        int len = Math.min(14000, d.length - index * 14000);
        return data(mid, index, d.length, len, (byte) flags, Arrays.copyOfRange(d, index * 14000, index * 14000 + len));
    }

    /** Waits for the server to receive this frame ([code][payload]). */
    static void arrives(byte frame[]) throws InterruptedException
    {
        byte r[];
        while((r = Emu.server.next(frame[0], 5000)) != null && !Arrays.equals(frame, r));
        assertNotNull(r);
    }

    @Test
    public void entriesAndRequestsGoThroughTheServer() throws Exception
    {
        MainMidlet m = Emu.midlet();
        CacheManager cache = m.engine.cache;
        // Polled under the cache's monitor until both server images have become entries 1 and 2.
        Emu.await(() -> { synchronized(cache) { return cache.requestEntry(1) != null && cache.requestEntry(2) != null; } });
        byte image[] = Files.readAllBytes(Emu.images[0].toPath());
        // Over 28000 bytes, the first image needs at least three 14000-byte blocks.
        assertTrue(image.length > 28000);
        CacheEntry e = (CacheEntry) cache.requestEntry(1);
        // The data array may be longer than the image, so only its first dataCapacity bytes are
        // compared.
        assertArrayEquals(image, Arrays.copyOf(e.getData(), e.dataCapacity()));
        assertEquals(1, e.getDepth());
        assertEquals(100, e.getWidth());
        assertEquals(100, e.getHeight());
        assertEquals(0, e.getOriginX());
        assertEquals(100, ((CacheEntry) cache.requestEntry(2)).getOriginX());
        arrives(bytes((byte) 44, (short) 1, (short) 1, (short) 6, 0, 0, 0, m.engine.canvas.getWidth(), m.engine.canvas.getHeight(), 0));
        // After the first of three blocks the cache sends 9 [mid][2], as the blocks test below
        // also shows for mid 5.
        arrives(bytes((byte) 9, 1, 2));

        // requests sent through the engine's connection arrive framed
        Rec rec = new Rec();
        // The engine's connection takes the outbox role here, so these messages reach the
        // AppServer framed instead of landing in rec.sent.
        CacheManager c = new CacheManager(rec, m.engine.connection, rec, m);
        c.setRemote(rec);
        c.onAck(5, (byte) 1);
        c.onRelease(9L, 5, (byte) 1);
        c.onStore(9L, 5, (byte) 1);
        c.onTouch(9L, 5, (byte) 1);
        c.sendSync(3);
        c.sendFlush();
        c.sendReset();
        // The 48 frames share the prefix (short) 1 and a sub-code byte, and arrive in the order of
        // the calls above.
        arrives(bytes((byte) 48, (short) 1, (byte) 2, (byte) 1, 5));
        arrives(bytes((byte) 9, 5, 0));
        arrives(bytes((byte) 48, (short) 1, (byte) 5, (byte) 1, 5));
        arrives(bytes((byte) 48, (short) 1, (byte) 6, (byte) 1, 5, 9L));
        arrives(bytes((byte) 48, (short) 1, (byte) 7, (byte) 1, 5));
        arrives(bytes((byte) 48, (short) 1, (byte) 8, 3));
        arrives(bytes((byte) 48, (short) 1, (byte) 3));
        arrives(bytes((byte) 48, (short) 1, (byte) 4));
        // One of these calls reaches rec's shutdown, which rec only records.
        assertTrue(rec.events.contains("shutdown"));
    }

    @Test
    public void blocksAssembleAnEntryAndBadBlocksAreRefused()
    {
        Rec r = new Rec();
        CacheManager c = cache(r, null);
        byte d[] = entry(28010);
        c.handleMessage(21, block(5, 0, d, 0));
        // The request frame goes out as soon as the first block is in.
        assertArrayEquals(bytes((byte) 9, 5, 2), (byte[]) r.sent.lastElement());
        // Claiming 14011 bytes is more than both the 14000 block size and the 14010 bytes left;
        // this block is dropped without spoiling the entry in progress, which still completes
        // below.
        c.handleMessage(21, data(5, 1, 28010, 14011, (byte) 0, new byte[14011]));
        // Block 1 of mid 6, whose block 0 never came, leaves no entry.
        c.handleMessage(21, block(6, 1, entry(28010), 0));
        assertNull(c.getEntryData(6, (byte) 1));
        c.handleMessage(21, block(5, 1, d, 0));
        // Two of three blocks are not enough for requestEntry to return the entry.
        assertNull(c.requestEntry(5));
        c.handleMessage(21, block(5, 2, d, 0));
        CacheEntry e = (CacheEntry) c.requestEntry(5);
        // Exactly one event: the refused blocks told the observer nothing.
        assertEquals(Arrays.asList("loaded 5"), r.events);
        assertArrayEquals(d, Arrays.copyOf(e.getData(), 28010));
        // These five values come from the trailer that entry put in the last 18 bytes.
        assertEquals(3, e.getDepth());
        assertEquals(7, e.getWidth());
        assertEquals(8, e.getHeight());
        assertEquals(9, e.getOriginX());
        assertEquals(10, e.getOriginY());
    }

    @Test
    public void chunksAreKeptAppendedUpdatedAndAskedFor()
    {
        Rec r = new Rec();
        CacheManager c = cache(r, null);
        // Message 11 carries mid, a mode byte (0 starts the chunk, 1 appends to it), the wait
        // flag, an int of flags, a short count and that many ids.
        c.handleMessage(11, data(4, (byte) 0, true, 8 | 0x10, (short) 2, 10, 11));
        // Appending raises no event: only the start and the update show up in the list below.
        c.handleMessage(11, data(4, (byte) 1, false, 0, (short) 1, 12));
        Chunk chunk = c.findChunk(4, false);
        assertEquals(3, chunk.ids.size());
        assertEquals(12, chunk.ids.get(2));
        // Message 42 replaces the chunk's ids with the single id 20 and raises the updated event.
        c.handleMessage(42, data(4, 20));
        assertEquals(1, chunk.ids.size());
        // An append for chunk 9, never started, creates nothing; instead the cache reports data 9
        // and sends 3 [9].
        c.handleMessage(11, data(9, (byte) 1, false, 0, (short) 1, 12));
        assertNull(c.findChunk(9, true));
        assertEquals(Arrays.asList("chunk 4 true true", "updated 4", "data 9"), r.events);
        assertArrayEquals(bytes((byte) 3, 9), (byte[]) r.sent.lastElement());
    }

    @Test
    public void chunkUpdatesAndPartsNeedNoPeer()
    {
        CacheManager c = cache(new Rec(), null);
        // Without a peer the update and the orphan append must still work without throwing.
        c.peer = null;
        c.handleMessage(11, data(4, (byte) 0, false, 8, (short) 1, 10));
        c.handleMessage(42, data(4, 20));
        assertEquals(20, c.findChunk(4, false).ids.get(0));
        c.handleMessage(11, data(9, (byte) 1, false, 0, (short) 1, 12));
        assertNull(c.findChunk(9, false));
    }

    @Test
    public void assetsFromResourcesAndServerAndGlyphRequests() throws Exception
    {
        Rec r = new Rec();
        CacheManager c = new CacheManager(r, r, r, Emu.midlet());
        c.peer = r;
        // Before loadAll there is no asset at all, not even through the fallback to set 1 checked
        // at the end.
        assertNull(c.getAsset(7));
        c.loadAll();
        assertNotNull(c.getAsset(0));
        assertNotNull(c.getAsset(1));
        // Set 0 comes from the suite's resources; its space glyph is 8 bytes.
        assertEquals(8, c.getCharData(0, ' ').length);
        // Message 15: set byte, short count, then per glyph a short char, a length byte and that
        // many bytes.
        c.handleMessage(15, data((byte) 2, (short) 1, (short) 'A', (byte) 3, new byte[] { 1, 2, 3 }));
        assertEquals(Arrays.asList("assets"), r.events);
        assertArrayEquals(new byte[] { 1, 2, 3 }, c.getCharData(2, 'A'));
        // The first lookup of a missing glyph returns null and sends 36 [set][char as int].
        assertNull(c.getCharData(0, 'B'));
        assertArrayEquals(bytes((byte) 36, 0, (int) 'B'), (byte[]) r.sent.lastElement());
        // until the glyph comes, the set's space stands in
        assertEquals(8, c.getCharData(0, 'B').length);
        // once loaded, an unknown set falls back to set 1
        assertSame(c.getAsset(1), c.getAsset(7));
    }

    @Test
    public void resetReleaseAndEviction()
    {
        Rec r = new Rec();
        CacheManager c = cache(r, null);
        // Message 19 releases chunk 4: it is dropped and 8 [(short) 1][4][(byte) 0] goes out.
        c.handleMessage(11, data(4, (byte) 0, false, 0, (short) 1, 10));
        c.handleMessage(19, data(4));
        assertNull(c.findChunk(4, false));
        assertArrayEquals(bytes((byte) 8, (short) 1, 4, (byte) 0), (byte[]) r.sent.lastElement());
        c.handleMessage(21, block(5, 0, entry(100), 0));
        // Message 23 with an empty payload clears the loaded entries.
        c.handleMessage(23, data());
        assertNull(c.getEntryData(5, (byte) 1));

        c.handleMessage(21, block(5, 0, entry(100), 0));
        c.handleMessage(11, data(4, (byte) 0, false, 8, (short) 1, 10));
        c.handleMessage(11, data(3, (byte) 0, false, 8, (short) 1, 10));
        c.findChunk(3, false).inUse = true;
        // Entry 6 is made locally through createEntry, not from blocks.
        c.createEntry(6, new byte[10], 1, 1);
        r.free = 10;
        // With 10 bytes free, reserving 1000 fails even after evicting: entry 5 and chunk 4 go,
        // the in-use chunk 3 and entry 6 stay, and chunk 4's eviction sends the same 8 frame as a
        // release.
        assertFalse(c.reserveMemory(1000));
        assertNull(c.getEntryData(5, (byte) 1));
        assertNull(c.findChunk(4, false));
        assertNotNull(c.findChunk(3, false));
        assertNotNull(c.getEntryData(6, (byte) 1));
        assertArrayEquals(bytes((byte) 8, (short) 1, 4, (byte) 0), (byte[]) r.sent.lastElement());
    }

    @Test
    public void timestampsAndBatchesNeedARemote()
    {
        Rec r = new Rec();
        CacheManager c = cache(r, null);
        // Without a remote, a timestamp (49) and a batch (47) are each answered with 48 [(short)
        // 1][4].
        c.handleMessage(49, data((short) 1, -2000, 77L));
        assertArrayEquals(bytes((byte) 48, (short) 1, (byte) 4), (byte[]) r.sent.lastElement());
        // Cleared so the next assertion proves the batch sent its own frame.
        r.sent.clear();
        c.handleMessage(47, data((byte) 1, (byte) 3));
        assertArrayEquals(bytes((byte) 48, (short) 1, (byte) 4), (byte[]) r.sent.lastElement());

        // The same rec is outbox, remote and now observer, so remote calls and cache events land
        // in one list.
        c = cache(r, r);
        c.setObserver(r);
        c.handleMessage(49, data((short) 1, -2000, 77L));
        // The timestamp makes requestEntry call the remote's fetch with 77 and return null.
        assertNull(c.requestEntry(-2000));
        c.handleMessage(47, data((byte) 4, (byte) 1, (byte) 1, -2000, 78L, true, (byte) 3, (byte) 9, (byte) 5));
        // The batch yields removed, update, sync and restart in this order and leaves no entry for
        // -2000.
        assertEquals(Arrays.asList("fetch 77 -2000", "removed -2000", "update 77 -2000 1", "sync", "restart"), r.events);
        assertNull(c.getEntryData(-2000, (byte) 1));
    }

    @Test
    public void ordinaryIdsAreKeptAndFetchedByTheRemote()
    {
        Rec r = new Rec();
        CacheManager c = cache(r, r);
        c.handleMessage(21, block(5, 0, entry(100), 1));
        c.handleMessage(21, block(-5, 0, entry(100), 1));
        c.handleMessage(49, data((short) 1, 6, 77L));
        assertNull(c.requestEntry(6));
        // With flag 1 both blocks complete, but only mid 5 reaches markCached; mid 6, known only
        // by its timestamp, goes to the remote's fetch.
        assertEquals(Arrays.asList("loaded 5", "cached 5", "loaded -5", "fetch 77 6"), r.events);
    }

    @Test
    public void theRemoteStoreKeepsCachedEntries() throws Exception
    {
        MainMidlet m = Emu.midlet();
        Rec r = new Rec();
        CacheManager c = new CacheManager(r, r, r, m);
        // The remote is MainMidlet's handshake, which sends its 48 frames through r.
        c.setRemote(m.createHandshake(m, r, c));
        c.peer = r;
        byte d[] = entry(100);
        c.handleMessage(21, block(-2000, 0, d, 1));
        PacketBuffer stored = new PacketBuffer((byte[]) r.sent.lastElement());
        // The store frame is 48, short 1, sub-code 6, byte 1 and the int -2000, 9 bytes in all, so
        // the sequence long starts at offset 9.
        stored.seek(9);
        long seq = stored.readLong();
        assertArrayEquals(bytes((byte) 48, (short) 1, (byte) 6, (byte) 1, -2000, seq), stored.toByteArray());

        // after a reset the entry comes from the store while the timestamp matches
        c.handleMessage(23, data());
        // After the reset requestEntry returns null and sends 48/7, and the entry is then there
        // from the store, so loaded is reported twice.
        assertNull(c.requestEntry(-2000));
        assertArrayEquals(bytes((byte) 48, (short) 1, (byte) 7, (byte) 1, -2000), (byte[]) r.sent.lastElement());
        assertArrayEquals(d, Arrays.copyOf(c.getEntryData(-2000, (byte) 1), 100));
        assertEquals(Arrays.asList("loaded -2000", "loaded -2000"), r.events);

        // a newer timestamp drops the stored copy and asks the server
        c.handleMessage(49, data((short) 1, -2000, seq + 1));
        c.handleMessage(23, data());
        r.sent.clear();
        assertNull(c.requestEntry(-2000));
        // With a newer timestamp the cache sends 48/2, asks the server with 9 [-2000][0], sends
        // 48/5, and the stored record e-2000 is gone.
        assertArrayEquals(bytes((byte) 48, (short) 1, (byte) 2, (byte) 1, -2000), (byte[]) r.sent.elementAt(0));
        assertArrayEquals(bytes((byte) 9, -2000, 0), (byte[]) r.sent.elementAt(1));
        assertArrayEquals(bytes((byte) 48, (short) 1, (byte) 5, (byte) 1, -2000), (byte[]) r.sent.elementAt(2));
        assertNull(m.loadRecord("e-2000"));
    }
}
