package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Expiring store without a timer: its owner calls maintain(), which drops the oldest
 * ExpiringLruMap bucket once a bucket interval has passed. Entries leaving by age or by a full
 * bucket go to store.expire, each followed by commit.
 */
public class ExpiringStore<K, V> {
	public static Logger logger = Logger.getLogger("ExpiringStore");

	final CacheEvictionCallback<K, V> store;

	private final LinkedList<ExpiringLruMap> buckets = new LinkedList<ExpiringLruMap>();

	final int maxSize;

	final long rotateMs;

	long lastRotate = MillisecondClock.CLOCK.now();

	public ExpiringStore(int maxSize, int timeoutSecs, int numBuckets, CacheEvictionCallback<K, V> store) {
		if (numBuckets < 2) {
			throw new IllegalArgumentException("numBuckets must be >= 2");
		}
		this.maxSize = maxSize;
		this.store = store;
		// Example: 60 seconds over 4 buckets gives 20000 ms. The floor of 1 keeps maintain from
		// dividing by zero when timeoutSecs is 0.
		this.rotateMs = Math.max(1L, timeoutSecs * 1000L / (numBuckets - 1));
		for (int i = 0; i < numBuckets; i++) {
			buckets.add(newBucket());
		}
	}

	private ExpiringLruMap newBucket() {
		return new ExpiringLruMap(this, 16, 0.75f, true, maxSize);
	}

	@SuppressWarnings("unchecked")
	public synchronized void put(K key, V value) {
		// Removing the key from older buckets leaves one copy, so an old value is never expired
		// after a newer put.
		buckets.getFirst().put(key, value);
		for (int i = 1; i < buckets.size(); i++) {
			buckets.get(i).remove(key);
		}
	}

	public synchronized int size() {
		int size = 0;
		for (ExpiringLruMap bucket : buckets) {
			size += bucket.size();
		}
		return size;
	}

	/**
	 * Rotates once per interval passed since the last rotation (at most once per bucket).
	 */
	@SuppressWarnings("unchecked")
	public synchronized void maintain() {
		long now = MillisecondClock.CLOCK.now();
		if (now - lastRotate < rotateMs) {
			return;
		}
		// Example: with rotateMs 20000, 70000 ms since the last rotation gives 3 rotations. The
		// cap means a long pause empties each bucket at most once.
		long rotations = Math.min((now - lastRotate) / rotateMs, buckets.size());
		// Set to now, so the part of an interval past the last whole rotation is not carried over.
		lastRotate = now;
		for (long i = 0; i < rotations; i++) {
			ExpiringLruMap dead = buckets.removeLast();
			buckets.addFirst(newBucket());
			if (store != null && !dead.isEmpty()) {
				// Taken while this store is locked, so any code that locks both must take them in
				// this order.
				synchronized (store) {
					for (Object o : dead.entrySet()) {
						Map.Entry<K, V> entry = (Map.Entry<K, V>) o;
						store.expire(entry.getKey(), entry.getValue());
						store.commit();
					}
				}
			}
		}
	}
}
