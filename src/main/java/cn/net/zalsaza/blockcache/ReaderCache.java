/*
 * Holds TrackedReader instances by path in two layers. The first is a TimeCacheMapWeight with the
 * given ttl, for readers that report a positive RAM size. The second is an ExpiringCache sized
 * from UniqConfig, for all other readers, or for every reader when RAM sizing is switched off.
 * Lookups try the weighted layer first, and removal clears both.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class ReaderCache {
  final TimeCacheMapWeight primary;
  final ExpiringCache<String, TrackedReader> secondary;
  final long ttl;
  public ReaderCache(long ttl, TimerPools pool, int checkFrequency) {
    this.ttl = ttl;
    primary = new TimeCacheMapWeight(ttl, pool, checkFrequency);
    secondary = new ExpiringCache<String, TrackedReader>(UniqConfig.INSTANCE().IndexReaderCacheSize(),
        pool, checkFrequency, null, null);
  }
  /**
   * Read from UniqConfig once per instance; when true, every put goes to secondary.
   */
  private boolean ramSizeForbidden = UniqConfig.INSTANCE().IndexReaderCacheRamSizeIsForbid();
  public int size() {
    return primary.size() + secondary.size();
  }
  public int primarySize() {
    return primary.size();
  }

  /**
   * Builds "capacity:ttl(" followed by one "count:weight " group per visited map, then ")".
   */
  public String describe() {
    StringBuffer result = new StringBuffer();
    result.append(primary.computeCapacity(ttl)).append(":").append(ttl);
    result.append("(");
    primary.visitMaps(new CacheStatsVisitor(this, result));
    result.append(")");
    return result.toString();
  }

  public TrackedReader remove(String path) {
    // Both removes always run, so the path leaves each layer; the primary value is returned when
    // both had one.
    TrackedReader reader = primary.remove(path);
    TrackedReader other = secondary.remove(path);
    if (reader == null) {
      return other;
    } else {
      return reader;
    }
  }

  public TrackedReader get(String path) {
    TrackedReader reader = primary.get(path);
    if (reader == null) {
      return secondary.get(path);
    }
    return reader;
  }

  public void put(String path, TrackedReader reader) {
    // Removing first keeps a path in only one layer when its RAM size changes between puts, for
    // example when a reader moves from 0 KB to 512 KB.
    remove(path);
    if (ramSizeForbidden || reader.computeRamKb() <= 0) {
      secondary.put(path, reader);
    } else {
      primary.put(path, reader);
    }
  }
}
