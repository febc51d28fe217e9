/*
 * Visitor that copies each visited cache entry into a target map. Keys must be Long and values
 * HashMap, or the casts throw.
 */
package cn.net.zalsaza.blockcache;

import java.util.HashMap;

final class StatusCollector implements PairVisitor {
	final HashMap target;

	StatusCollector(HashMap ht) {
		target = ht;
	}

	public void put(Long k, HashMap<String, Object[]> v) {
		target.put(k, v);
	}

	@Override
	public void each(Object k, Object v) {
		put((Long) k, (HashMap<String, Object[]>) v);
	}
}
