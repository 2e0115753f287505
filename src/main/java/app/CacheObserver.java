package app;

/**
 * Told when an entry leaves the cache.
 */
public interface CacheObserver
{
    /**
     * Called with the id of the entry that left; the canvas repaints.
     */
    void onEntryRemoved(int mid);
}
