package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.Weigher;

/**
 * Weighs a TrackedReader for ConcurrentLinkedHashMap as its RAM in KB divided by
 * TimeCacheMapWeight.weightDivisor, never below 1; e.g. 100 KB over 16 gives 6.
 */
public class EntryWeigher implements Weigher<TrackedReader>
{

    /**
     * 通过判断内存占用多少 来确定多大
     *
     * @param v
     * @return
     */
    public int weigh(TrackedReader v)
    {
	int kb = v.computeRamKb();
	return Math.max(kb / TimeCacheMapWeight.weightDivisor, 1);
    }

    @Override
    public int weightOf(TrackedReader values)
    {
	return weigh(values);
    }
}
