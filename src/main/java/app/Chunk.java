package app;

/**
 * A part of the scene sent by the server (code 11): the ids of the entries it shows, one int each.
 */
public final class Chunk
{
    IntList ids = new IntList();
    /** Set while the canvas shows this chunk; a chunk in use is not evicted. */
    boolean inUse;

    public Chunk(CacheObserver observer)
    {
    }

    public final void read(Callback buf)
    {
        // read replaces the ids and append adds to them.
        ids = new IntList();
        append(buf);
    }

    public final void append(Callback buf)
    {
        PacketBuffer b = (PacketBuffer) buf;
        // Reads whole ints only, and 1 to 3 trailing bytes are left unread.
        while(b.count - b.pos >= 4)
            ids.add(b.readInt());
    }

    public final void update(Callback buf)
    {
        read(buf);
    }

    public final boolean isInUse()
    {
        return inUse;
    }
}
