/*
 * String-keyed cache of TrackedReader values built on ExpiringCache, with its backing map from
 * createMap. createMap sizes a ConcurrentLinkedHashMap by maximum weighted capacity: maxsize is
 * divided by weightDivisor, then by createDivisor, each result kept at least 1. Entries are
 * weighed by EntryWeigher and evictions are logged by EvictionLogger.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Map;

import org.apache.log4j.Logger;

public class TimeCacheMapWeight extends ExpiringCache<String, TrackedReader>
{

    private static final long serialVersionUID = 1L;

    static Logger LOG = Logger.getLogger("TimeCacheMapWeight");

    public TimeCacheMapWeight(long maxsize, TimerPools pool, int remixes)
    {
	super(maxsize, pool, remixes, createDivisor, null, null);
    }

    public static int createDivisor = 2;

    /**
     * Also read by EntryWeigher, so changing it rescales both the capacity and each entry's
     * weight.
     */
    public static int weightDivisor = 16;

    public long computeCapacity(long maxsize)
    {
	long risSize = Math.max(maxsize / createDivisor, 1);
	LOG.info("createMap " + maxsize + "," + risSize);
	return risSize;
    }

    @Override
    public Map<String, TrackedReader> createMap(long maxsize)
    {
	// E.g. maxsize 1,048,576 gives 65,536, then a capacity of 32,768 weight units.
	long cacheSize = computeCapacity(Math.max(maxsize / weightDivisor, 1));
	return new ConcurrentLinkedHashMap.Builder<String, TrackedReader>().maximumWeightedCapacity(cacheSize)
			.listener(new EvictionLogger(this)).weigher(new EntryWeigher()).build();
    }

}
