package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.EvictionListener;

/**
 * Eviction listener for the TimeCacheMapWeight map that logs each evicted key through
 * TimeCacheMapWeight.LOG and does nothing else with the evicted reader.
 */
class EvictionLogger implements EvictionListener<String,TrackedReader>
{
	final TimeCacheMapWeight owner;
	EvictionLogger(TimeCacheMapWeight owner)
	{
		this.owner=owner;
	}
	
	
	public void logEviction(String key,TrackedReader entry)
	{
		TimeCacheMapWeight.LOG.info("onEviction "+key);
	}

	@Override
	public void onEviction(String key, TrackedReader entry)
	{
	    logEviction(key, entry);
		
	}
}
