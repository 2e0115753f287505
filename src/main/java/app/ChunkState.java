package app;

/**
 * The glyphs of one glyph set, kept as nodes of the cache's glyph table (key = set id << 16 | char)
 * so they age and are evicted with the other cache nodes.
 */
public final class ChunkState
{
    private final CacheManager cache;
    private final int id;
    private final IntSparseArray glyphs;

    public ChunkState(CacheManager cache, int id, IntSparseArray glyphs)
    {
        this.cache = cache;
        this.id = id;
        this.glyphs = glyphs;
    }

    public final byte[] getGlyph(char ch)
    {
        CacheNode n = (CacheNode) glyphs.lookup(id << 16 | ch);
        if(n == null)
            return null;
        // Each hit touches the node in the cache's order.
        cache.moveToFront(n);
        return (byte[]) n.value;
    }

    public final void putGlyph(char ch, byte data[])
    {
        // Example: set 3 and 'A' (65) give 3 << 16 | 65 = 196673.
        int key = id << 16 | ch;
        // Runs before put, while the key still maps to the old node.
        cache.releaseEntry(2, key);
        glyphs.put(key, data);
        cache.insert((CacheNode) glyphs.lookup(key), true);
    }
}
