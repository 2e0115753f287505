/*
 * Keeps the entries the server marks cacheable, each in its own record store named "e" plus the
 * entry id and holding an 8-byte long stamp followed by the entry's data. fetch offers a kept
 * entry back to the cache only when its stamp equals the sequence asked for, and otherwise tells
 * the cache to release it. markCached stamps and saves an entry, update deletes its record and
 * acknowledges, and sync, restart and shutdown count or delete all kept records.
 */
package app;

import javax.microedition.rms.RecordStore;

/**
 * The cache's remote store: entries the server marks cacheable are kept in record stores
 * ("e" + id, holding [long seq][data]) and offered again while the server's timestamp matches.
 */
public final class Handshake implements Callback
{
    private final Callback log;
    private final Callback platform;
    private final CacheManager cache;

    public Handshake(Callback log, Callback platform, StoreHelper store, CacheObserver observer, Callback cache)
    {
        this.log = log;
        this.platform = platform;
        this.cache = (CacheManager) cache;
        this.cache.setObserver(observer);
    }

    public final void fetch(long seq, int mid)
    {
        byte r[] = platform.loadRecord("e" + mid);
        // A missing record, or one whose leading long differs from seq, counts as stale and goes
        // to onRelease instead.
        if(r != null && new PacketBuffer(r).readLong() == seq)
        {
            // The data is everything after the 8-byte stamp.
            byte data[] = new byte[r.length - 8];
            System.arraycopy(r, 8, data, 0, data.length);
            cache.onBlockData(seq, data, mid, (byte)1);
            // The data is handed over first and the entry is then touched, both with type 1.
            cache.onTouch(seq, mid, (byte)1);
        } else
        {
            cache.onRelease(seq, mid, (byte)1);
        }
    }

    public final void markCached(int mid)
    {
        byte data[] = cache.getEntryData(mid, (byte)1);
        // The current time becomes the stamp that a later fetch must see again.
        long seq = System.currentTimeMillis();
        PacketBuffer b = new PacketBuffer(8 + data.length);
        b.writeLong(seq);
        // The data is copied straight into the backing array after the 8 bytes writeLong wrote,
        // then advance counts it so the saved length is 8 plus the data.
        System.arraycopy(data, 0, b.buf, 8, data.length);
        b.advance(data.length);
        if(platform.saveRecord("e" + mid, b))
            cache.onStore(seq, mid, (byte)1);
    }

    public final void update(long seq, int mid, byte type)
    {
        // The stale record is deleted before the cache is told, whether or not the delete
        // succeeds.
        StoreHelper.deleteStore("e" + mid);
        cache.onAck(mid, type);
    }

    public final void sync()
    {
        cache.sendSync(stored().length);
    }

    public final void restart()
    {
        shutdown();
        cache.sendFlush();
    }

    public final void shutdown()
    {
        String names[] = stored();
        for(int i = 0; i < names.length; i++)
            if(!StoreHelper.deleteStore(names[i]))
                log.report((short)3, (short)38, names[i]);
    }

    /**
     * Names (without the 'a' prefix) of the entries kept.
     */
    private static String[] stored()
    {
        // listRecordStores returns null when the MIDlet has no record stores, hence the null check
        // below.
        String all[] = RecordStore.listRecordStores();
        int n = 0;
        // Only stores named "ae..." are kept, with the leading 'a' stripped in place within the
        // same array, so the names match what deleteStore prefixes again.
        for(int i = 0; all != null && i < all.length; i++)
            if(all[i].startsWith("ae"))
                all[n++] = all[i].substring(1);
        String names[] = new String[n];
        if(n > 0)
            System.arraycopy(all, 0, names, 0, n);
        return names;
    }
}
