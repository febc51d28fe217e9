package cn.net.zalsaza.blockcache;

import org.apache.solr.core.SolrCoreCacheDirectory.PartionKey;

/**
 * puts entries expired from the secondary layer back into the primary one
 */
class EvictionWriter implements CacheEvictionCallback<PartionKey, RealTimeDirectory> {
  /**
   * Cache whose primary tier receives the written-back entries.
   */
  final PartitionCache owner;
  EvictionWriter(PartitionCache reader) {
    owner = reader;
  }
  public void writeBack(PartionKey path, RealTimeDirectory reader) {
    owner.primary.put(path, reader);
  }
  /**
   * Nothing is buffered, so commit has no work.
   */
  public void commit() {}
@Override
public void expire(PartionKey path, RealTimeDirectory reader) {
	// An expired secondary entry becomes a primary entry again.
	writeBack(path, reader);
	
}

}
