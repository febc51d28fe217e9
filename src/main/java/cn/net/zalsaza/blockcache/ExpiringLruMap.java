/*
 * LinkedHashMap capped at maxSize entries. After an insertion pushes the size past maxSize, the
 * eldest entry is dropped; that is the least recently accessed entry when accessOrder is true. If
 * the owner has a store, that entry is first expired there and the store committed.
 */
package cn.net.zalsaza.blockcache;

import java.util.LinkedHashMap;
import java.util.Map;

class ExpiringLruMap extends LinkedHashMap
{

    final ExpiringStore owner;
    final long maxSize;

    ExpiringLruMap(ExpiringStore owner, int initialCapacity, float loadFactor, boolean accessOrder, long maxSize)
    {
	super(initialCapacity, loadFactor, accessOrder);
	this.owner = owner;
	this.maxSize = maxSize;

    }

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest)
    {
	// 超出容量时，把最旧的条目交给存储做过期处理
	boolean toremove = ((long) size() > maxSize);
	if (toremove && this.owner.store != null)
	{
	    // Holding the store's monitor keeps expire and commit together with respect to other code
	    // synchronizing on the same store.
	    synchronized (this.owner.store)
	    {
		ExpiringStore.logger.info("expire " + eldest.getKey() + "," + owner.store.getClass().getName());
		owner.store.expire(eldest.getKey(), eldest.getValue());
		owner.store.commit();
	    }
	}
	return toremove;
    }
}
