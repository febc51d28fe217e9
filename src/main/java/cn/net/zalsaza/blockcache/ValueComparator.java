/*
 * Narrows Comparator to GroupByTermValue so MultiKeyComparator can hold per-term comparators in
 * one array.
 */
package cn.net.zalsaza.blockcache;

import java.util.Comparator;

public interface ValueComparator extends Comparator<GroupByTermValue>{
	
}
