/*
 * Two-level cache of RealTimeDirectory values keyed by PartionKey. Expirations from the primary
 * ExpiringCache go to the caller's callback, while expirations from the secondary one are written
 * back into primary by EvictionWriter. Every public method holds the shared lock, so moves between
 * the two layers are atomic with respect to the other methods here. getOrLoad promotes a primary
 * entry to secondary on access, put keeps a key in secondary if it already lives there, and remove
 * drops the key from both layers.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;

import org.apache.solr.core.SolrCoreCacheDirectory.PartionKey;

public class PartitionCache {
	ExpiringCache<PartionKey, RealTimeDirectory> primary;
	ExpiringCache<PartionKey, RealTimeDirectory> secondary;

	public PartitionCache(int size, TimerPools pools, int timeout,
			CacheEvictionCallback<PartionKey, RealTimeDirectory> m) {
		primary = new ExpiringCache<PartionKey, RealTimeDirectory>(size, pools,
				timeout, m, null);
		// entries expiring from the secondary layer go back to the primary one
		secondary = new ExpiringCache<PartionKey, RealTimeDirectory>(size,
				pools, timeout, new EvictionWriter(this), null);
	}

	Object lock = new Object();

	public int size() {
		synchronized (lock) {
			return primary.size() + secondary.size();
		}
	}

	public int secondarySize() {
		synchronized (lock) {
			return secondary.size();
		}

	}

	/**
	 * Removes the key from both layers; if both held it, the secondary value is returned.
	 */
	public RealTimeDirectory remove(PartionKey key) {
		synchronized (lock) {
			RealTimeDirectory reader = secondary.remove(key);
			RealTimeDirectory no = primary.remove(key);
			if (reader == null) {
				if (no != null)
					return no;
			}

			return reader;
		}

	}

	public RealTimeDirectory getOrLoad(PartionKey path) {
		synchronized (lock) {
			RealTimeDirectory other = secondary.peekOrGet(path);
			// On a secondary miss, the primary entry, if any, moves into secondary before it is
			// returned, so a key is never left in both layers.
			if (other == null) {
				RealTimeDirectory no = primary.remove(path);
				if (no != null) {
					secondary.put(path, no);
				}
				return no;
			}
			return other;
		}
	}

	public RealTimeDirectory peek(PartionKey path) {
		synchronized (lock) {
			// Unlike getOrLoad, this checks primary first and moves nothing between layers.
			RealTimeDirectory reader = primary.get(path);
			if (reader == null) {
				return secondary.get(path);
			}
			return reader;
		}

	}

	public void put(PartionKey key, RealTimeDirectory reader) {
		synchronized (lock) {

			// A key already in secondary is updated there and removed from primary, so it stays in
			// one layer.
			if (secondary.containsKey(key)) {
				primary.remove(key);
				secondary.put(key, reader);
			} else {
				primary.put(key, reader);
			}

		}
	}

	public void putSecondary(PartionKey key, RealTimeDirectory reader) {
		synchronized (lock) {
			primary.remove(key);
			secondary.put(key, reader);
		}
	}
}
