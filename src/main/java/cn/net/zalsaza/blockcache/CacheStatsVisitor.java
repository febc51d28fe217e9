/*
 * Appends a size summary of a visited cache map to a shared StringBuffer: the entry count, then
 * the weighted size scaled back up by TimeCacheMapWeight.weightDivisor.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Map;

class CacheStatsVisitor implements StatsVisitor<String,TrackedReader> {
  final StringBuffer builder;
  final ReaderCache owner;
  CacheStatsVisitor(ReaderCache readerCache, StringBuffer result) {
    owner = readerCache;
    builder = result;
  }
  @Override
  public void visit(Map<String, TrackedReader> cacheMap) {
    // Maps of any other type add nothing, because only ConcurrentLinkedHashMap offers weightedSize
    // here.
    if (cacheMap instanceof ConcurrentLinkedHashMap) {
      ConcurrentLinkedHashMap<String, TrackedReader> clhmap =
          (ConcurrentLinkedHashMap<String, TrackedReader>) cacheMap;
      // Each map adds "count:scaled " with a trailing space; for example, 3 entries of weighted
      // size 5 give "3:" followed by 5 times the divisor and a space.
      builder.append(clhmap.size()).append(":").append(
          clhmap.weightedSize() * TimeCacheMapWeight.weightDivisor).append(" ");
    }
  }
  
}
