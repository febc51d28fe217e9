package org.apache.solr.request.mdrill;

import cn.net.zalsaza.blockcache.SelectTopNCache;

/**
 * Helpers of the cross (group-by and top-N) requests: which sort keys a segment can sort by
 * itself, and the size of the stage-1 crc cache.
 */
public class MdrillUtils {

	public static interface SizeOf {
		int f();
	}

	/**
	 * A plain column sorts inside a segment; an aggregate key such as sum(x) or countall(...) is
	 * only known after the groups are merged.
	 */
	public static boolean isNeedSortInsegment(String sortField) {
		// A '(' at index 0 does not count. "sum(x)" gives false, while "(x)" and "x" give true.
		return !(sortField.indexOf('(') > 0 && sortField.endsWith(")"));
	}

	/**
	 * The count of stage-1 reader sets kept under their crc key for stage 2.
	 */
	public static SizeOf CRC_CACHE_SIZEMap() {
		return new SizeOf() {
			@Override
			public int f() {
				// The size is read on each call of f(), not once when the SizeOf is made.
				return SelectTopNCache.getInstance().cache.size();
			}
		};
	}
}
