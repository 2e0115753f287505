/*
 * Linked node for the cache manager's eviction chain; links start null.
 */
package app;

public class CacheNode extends CacheBase {
	
	CacheNode next, prev;

	public CacheNode() {
		next = prev = null;
	}
}
