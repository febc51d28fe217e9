/*
 * A lazily made singleton wraps one SolrCoreCacheDirectory and four atomic counters.
 * getIndexSearch opens the directory for reading through getRealTime and asks it for searchers, so
 * each search also counts as a real-time open. purger removes a path from the directory. getStat
 * reports the counters as an array or as map entries; getStatCache passes the directory's own
 * figures through.
 */
package org.apache.solr.core;

import cn.net.zalsaza.blockcache.IndexSearcherHandle;
import cn.net.zalsaza.blockcache.RealTimeDirectory;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide front of SolrCoreCacheDirectory: opens real-time directories by path and hands
 * out their searchers, counting what it serves.
 */
public class SolrCoreCache {
	public static Logger log = LoggerFactory.getLogger(SolrCoreCache.class);

	private static SolrCoreCache INSTANCE = null;

	/**
	 * Synchronized so concurrent first callers get the same instance.
	 */
	public static synchronized SolrCoreCache INSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new SolrCoreCache();
		}
		return INSTANCE;
	}

	/**
	 * Order matches getStat: searches, searchers handed out, real-time opens, purges.
	 */
	public static String PrintStat(int stats[]) {
		return "search:" + stats[0] + ",searchers:" + stats[1] + ",realtime:" + stats[2]
				+ ",purge:" + stats[3];
	}

	private final SolrCoreCacheDirectory dir = new SolrCoreCacheDirectory();
	private final AtomicInteger searchCount = new AtomicInteger(0);
	private final AtomicInteger searcherCount = new AtomicInteger(0);
	private final AtomicInteger realTimeCount = new AtomicInteger(0);
	private final AtomicInteger purgeCount = new AtomicInteger(0);

	private SolrCoreCache() {
	}

	/**
	 * The store type is left to SolrCoreCacheDirectory.getType, which decides it by the path.
	 */
	public RealTimeDirectory getRealTime(String path, final IndexSchema schema, OPENTYPE type) {
		// Counted before the open, so an open that fails still counts.
		realTimeCount.incrementAndGet();
		// The wrapper returns the schema passed in on every call.
		return dir.getRealTime(path, new SolrCoreCacheDirectory.RequestSchema() {
			@Override
			public IndexSchema get() {
				return schema;
			}
		}, type, null);
	}

	public IndexSearcherHandle[] getIndexSearch(String path, IndexSchema schema, boolean block) {
		searchCount.incrementAndGet();
		RealTimeDirectory realTime = getRealTime(path, schema, OPENTYPE.forread);
		IndexSearcherHandle[] searchers = realTime.getForSearch(block);
		// Counts handles, not calls: a search returning three searchers adds three here and one to
		// searchCount.
		searcherCount.addAndGet(searchers.length);
		return searchers;
	}

	public void purger(String path) {
		purgeCount.incrementAndGet();
		log.info("purger " + path);
		// The counters keep their values; only the directory entry for the path is removed.
		dir.remove(path);
	}

	public int[] getStat() {
		return new int[] { searchCount.get(), searcherCount.get(), realTimeCount.get(), purgeCount.get() };
	}

	/**
	 * The same four counters as the array form, written into the caller's map under fixed keys.
	 */
	public void getStat(Map<String, String> out_vars) {
		out_vars.put("core_search_lyn", String.valueOf(searchCount.get()));
		out_vars.put("core_searchers_lyn", String.valueOf(searcherCount.get()));
		out_vars.put("core_realtime_lyn", String.valueOf(realTimeCount.get()));
		out_vars.put("core_purge_lyn", String.valueOf(purgeCount.get()));
	}

	public int[] getStatCache() {
		return dir.getStat();
	}

	public void getStatCache(Map<String, String> out_vars) {
		dir.getStat(out_vars);
	}
}
