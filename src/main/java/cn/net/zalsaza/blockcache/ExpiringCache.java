package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Map whose entries expire after about expirationSecs: they sit in time buckets that a TimerPools
 * tick rotates every expirationSecs/(buckets-1). Entries leaving by age, by flush or by the
 * capacity of a bucket go to callback.expire, each followed by commit.
 */
public class ExpiringCache<K, V> {
	public static Logger logger = Logger.getLogger("ExpiringCache");

	private static final int DEFAULT_NUM_BUCKETS = 3;

	private final LinkedList<Map<K, V>> buckets = new LinkedList<Map<K, V>>();

	private final Object lock = new Object();

	final long maxSize;

	public CacheEvictionCallback<K, V> callback;

	final CacheClearer<K, V> clearer;

	final EvictionHandler handler;

	public ExpiringCache(TimerPools pool, int expirationSecs, CacheEvictionCallback<K, V> callback) {
		// Integer.MAX_VALUE leaves each bucket effectively unbounded, so entries leave by age or
		// flush rather than by capacity.
		this(Integer.MAX_VALUE, pool, expirationSecs, DEFAULT_NUM_BUCKETS, callback, null);
	}

	public ExpiringCache(TimerPools pool, int expirationSecs, CacheEvictionCallback<K, V> callback,
			CacheClearer<K, V> clearer) {
		this(Integer.MAX_VALUE, pool, expirationSecs, DEFAULT_NUM_BUCKETS, callback, clearer);
	}

	public ExpiringCache(long maxSize, TimerPools pool, int expirationSecs, CacheEvictionCallback<K, V> callback,
			CacheClearer<K, V> clearer) {
		this(maxSize, pool, expirationSecs, DEFAULT_NUM_BUCKETS, callback, clearer);
	}

	/**
	 * maxSize bounds each bucket; without a timer pool a daemon CleanerThread ticks the buckets.
	 */
	public ExpiringCache(long maxSize, TimerPools pool, int expirationSecs, int numBuckets,
			CacheEvictionCallback<K, V> callback, CacheClearer<K, V> clearer) {
		// At least two buckets keeps the divisor numBuckets - 1 below from being zero.
		if (numBuckets < 2) {
			throw new IllegalArgumentException("numBuckets must be >= 2");
		}
		this.maxSize = maxSize;
		this.callback = callback;
		this.clearer = clearer == null ? new CacheClearer<K, V>() : clearer;
		this.handler = new EvictionHandler(this);
		for (int i = 0; i < numBuckets; i++) {
			buckets.add(createMap(maxSize));
		}
		// An entry lasts from numBuckets-1 to numBuckets ticks. With 60 seconds and 3 buckets a
		// tick comes every 30000 ms, and an entry lasts 60 to 90 seconds. The long multiply keeps
		// a large expirationSecs from overflowing int.
		long sleepMs = expirationSecs * 1000L / (numBuckets - 1);
		if (pool != null) {
			pool.schedule(new CleanerTask(this), sleepMs, sleepMs);
		} else {
			Thread cleaner = new Thread(new CleanerThread(this, sleepMs), "ExpiringCache_cleaner");
			cleaner.setDaemon(true);
			cleaner.start();
		}
	}

	@SuppressWarnings("unchecked")
	public Map<K, V> createMap(long maxSize) {
		// Capacity is per bucket, so the whole cache can hold up to numBuckets times maxSize.
		// Entries pushed out by capacity also reach handler.
		return new ConcurrentLinkedHashMap.Builder<K, V>().maximumWeightedCapacity(maxSize).listener(handler)
				.build();
	}

	/**
	 * Drops the oldest bucket and hands its entries to the callback.
	 */
	public void cleanup() {
		Map<K, V> dead;
		// Only the list swap runs under the lock. The dead bucket is expired after the lock is
		// released, so callbacks do not hold up readers and writers.
		synchronized (lock) {
			dead = buckets.removeLast();
			buckets.addFirst(createMap(maxSize));
		}
		expire(dead);
	}

	/**
	 * Expires every entry now.
	 */
	public void flush() {
		Map<K, V> all = new LinkedHashMap<K, V>();
		synchronized (lock) {
			// Oldest bucket first, so if a key sat in more than one bucket the newest value wins.
			for (Iterator<Map<K, V>> it = buckets.descendingIterator(); it.hasNext();) {
				all.putAll(it.next());
			}
			clearer.clear(this);
		}
		expire(all);
	}

	private void expire(Map<K, V> dead) {
		for (Map.Entry<K, V> entry : dead.entrySet()) {
			handler.onEviction(entry.getKey(), entry.getValue());
		}
	}

	public boolean containsKey(K key) {
		synchronized (lock) {
			for (Map<K, V> bucket : buckets) {
				if (bucket.containsKey(key)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Looks up without touching the entry's age.
	 */
	public V get(K key) {
		synchronized (lock) {
			for (Map<K, V> bucket : buckets) {
				V value = bucket.get(key);
				if (value != null) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * Looks up and moves a hit to the newest bucket, so its expiry starts over.
	 */
	public V peekOrGet(K key) {
		synchronized (lock) {
			Iterator<Map<K, V>> it = buckets.iterator();
			// The list is never empty: the constructor makes at least two buckets, and rotation
			// keeps the count.
			Map<K, V> head = it.next();
			V value = head.get(key);
			if (value != null) {
				return value;
			}
			while (it.hasNext()) {
				// The hit is moved, not copied, so the older bucket cannot expire it on a later
				// rotation.
				value = it.next().remove(key);
				if (value != null) {
					head.put(key, value);
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * The bucket maps hold no null, so putting null removes the key.
	 */
	public void put(K key, V value) {
		synchronized (lock) {
			if (value == null) {
				// The lock is reentrant, so remove can take it again here.
				remove(key);
				return;
			}
			Iterator<Map<K, V>> it = buckets.iterator();
			it.next().put(key, value);
			// Clearing the older buckets leaves one copy per key, so size counts it once and a
			// stale value is never expired later.
			while (it.hasNext()) {
				it.next().remove(key);
			}
		}
	}

	public V remove(K key) {
		synchronized (lock) {
			V found = null;
			for (Map<K, V> bucket : buckets) {
				V value = bucket.remove(key);
				// Returns the newest bucket's value, but removes the key from every bucket.
				if (found == null) {
					found = value;
				}
			}
			return found;
		}
	}

	public int size() {
		synchronized (lock) {
			int size = 0;
			for (Map<K, V> bucket : buckets) {
				size += bucket.size();
			}
			return size;
		}
	}

	/**
	 * Drops every entry without calling the callback.
	 */
	public void clear() {
		synchronized (lock) {
			for (Map<K, V> bucket : buckets) {
				bucket.clear();
			}
		}
	}

	public void forEach(PairVisitor<K, V> visitor) {
		for (Map<K, V> bucket : snapshot()) {
			for (Map.Entry<K, V> entry : bucket.entrySet()) {
				visitor.each(entry.getKey(), entry.getValue());
			}
		}
	}

	public void visitMaps(StatsVisitor<K, V> visitor) {
		for (Map<K, V> bucket : snapshot()) {
			visitor.visit(bucket);
		}
	}

	/**
	 * Copies only the bucket list. Visitors run without the lock and may see entries change as
	 * they go.
	 */
	private ArrayList<Map<K, V>> snapshot() {
		synchronized (lock) {
			return new ArrayList<Map<K, V>>(buckets);
		}
	}

	private static NamedThreadPool.AutoShutdownPool pool = null;
	private static Object poolLock = new Object();

	/**
	 * Shared pool for work that callbacks hand off from the timer thread.
	 */
	public static NamedThreadPool.AutoShutdownPool getPool() {
		// Created on first use and shared by every cache. The thread count is read only at that
		// point.
		synchronized (poolLock) {
			if (pool == null) {
				pool = NamedThreadPool.createWithNamePoolFix(UniqConfig.INSTANCE().getTimeCacheThreads(),
						"ExpiringCache_pool");
			}
			return pool;
		}
	}
}
