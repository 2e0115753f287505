package app;

/**
 * What every cache node holds: its key and, for nodes an IntSparseArray makes itself, the value.
 */
public class CacheBase
{
    /**
     * The key the node is stored under; IntSparseArray.put sets it.
     */
    int id;
    Object value;
}
