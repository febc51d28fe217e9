/*
 * Keeps a per-priority event counter, sorts each event into one of three bands, and charges RAM
 * and disk band events to the matching merger limiter. addTask bumps the counter, then compares
 * the priority with the configured thresholds. For the RAM and disk bands it charges one
 * CacheBase.blockSize to the limiter from MergerRegistry. The describe methods turn the live
 * counters, or the last snapshot, into sorted name:count strings, with names from the configured
 * priority map.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Counts scheduled tasks per priority and throttles the merger bandwidth.
 */
public class TimeConstants {

	private static Logger LOG = Logger.getLogger("ScheduleTaskListQueue");
	public final ConcurrentHashMap<Long, AtomicLong> countsByPriority = new ConcurrentHashMap<Long, AtomicLong>();
	/**
	 * takeSnapshot replaces this map and fills it under lock, and describeSnapshot reads it under
	 * the same lock, so it never sees a half-filled copy.
	 */
	public ConcurrentHashMap<Long, Long> snapshot = new ConcurrentHashMap<Long, Long>();

	/**
	 * Added to a priority that has no name, to look up its base entry; a match is shown with a
	 * _merger suffix.
	 */
	public static long mergerKeyOffset = 500;

	public HashMap<Long, String> priorityNames;

	public final long nonSchedulePriority;
	public final long ramSchedulePriority;

	public TimeConstants() {
		priorityNames = UniqConfig.INSTANCE().getProrityMap();
		nonSchedulePriority = UniqConfig.INSTANCE().getNonSchedulePrority();
		ramSchedulePriority = UniqConfig.INSTANCE().getRamSchedulePrority();
	}

	private final Object lock = new Object();

	public void addTask(long p) {
		// Double-checked creation: the unlocked get serves the common case, and the second get
		// under lock stops two threads from installing separate counters for a new priority.
		AtomicLong counter = countsByPriority.get(p);
		if (counter == null) {
			synchronized (lock) {
				counter = countsByPriority.get(p);
				if (counter == null) {
					counter = new AtomicLong(0);
					countsByPriority.put(p, counter);
				}
			}
		}
		counter.incrementAndGet();
		// Banding by threshold: p <= nonSchedulePriority counts as vip with no throttling, p <=
		// ramSchedulePriority counts as ram, and anything higher counts as disk. For example, with
		// thresholds 10 and 20, priority 15 is ram.
		if (p <= nonSchedulePriority) {
			vipCount.incrementAndGet();
		} else if (p <= ramSchedulePriority) {
			ramCount.incrementAndGet();
			// merger 流量控制
			try {
				MergerRegistry.getInstance().ramMerger
						.limitNextBytes(CacheBase.blockSize);
			} catch (Throwable e) {
				LOG.error("limit err", e);
			}
		} else {
			diskCount.incrementAndGet();
			// merger 流量控制
			try {
				MergerRegistry.getInstance().diskMerger
						.limitNextBytes(CacheBase.blockSize);
			} catch (Throwable e) {
				LOG.error("limit err", e);
			}
		}
	}

	public static void main(String[] args) {
		System.out.println(2);
	}

	public void takeSnapshot() {
		synchronized (lock) {
			snapshot = new ConcurrentHashMap<Long, Long>();
			for (Map.Entry<Long, AtomicLong> entry : countsByPriority.entrySet()) {
				snapshot.put(entry.getKey(), entry.getValue().get());
			}
		}
	}

	public ArrayList<String> describeCounts() {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (lock) {
			for (Map.Entry<Long, AtomicLong> entry : countsByPriority.entrySet()) {
				// Name lookup tries the priority itself, then priority + 500 with _merger
				// appended, then falls back to priority@-. For example, an unnamed 7 with 507
				// named q gives q_merger:count.
				String key = priorityNames.get(entry.getKey());
				if (key == null) {
					key = priorityNames.get(entry.getKey() + mergerKeyOffset);
					if (key != null)
						key = key + "_merger";
				}
				if (key == null)
					key = entry.getKey() + "@" + "-";
				list.add(key + ":" + entry.getValue().get());
			}
		}
		// The sort compares whole strings, so entries order alphabetically by name, not by
		// priority.
		Collections.sort(list);
		return list;
	}

	public ArrayList<String> describeSnapshot() {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (lock) {
			for (Map.Entry<Long, Long> entry : snapshot.entrySet()) {
				String key = priorityNames.get(entry.getKey());
				if (key == null) {
					key = priorityNames.get(entry.getKey() + mergerKeyOffset);
					if (key != null)
						key = key + "_merger";
				}
				if (key == null)
					key = entry.getKey() + "@" + "-";
				list.add(key + ":" + entry.getValue());
			}
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Band totals, fed by addTask and read by ScheduleJob for its delta logs.
	 */
	public AtomicLong ramCount = new AtomicLong(0);
	public AtomicLong diskCount = new AtomicLong(0);
	public AtomicLong vipCount = new AtomicLong(0);


}
