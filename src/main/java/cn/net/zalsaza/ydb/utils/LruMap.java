package cn.net.zalsaza.ydb.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes access-ordered LinkedHashMaps that drop the least recently used entry beyond max entries.
 */
public class LruMap<K, V> {
	public LinkedHashMap<K, V> create(final int max) {
		// accessOrder true makes get() count as a use, so eviction follows use, not insertion. The
		// map is not synchronized.
		return new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > max;
			}
		};
	}
}
