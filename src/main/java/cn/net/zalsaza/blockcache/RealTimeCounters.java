/*
 * Shared atomic read and write counts and last-access times for one real-time directory; both
 * times start at construction, so idle checks count from creation.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.concurrent.atomic.AtomicLong;

public class RealTimeCounters {
	public AtomicLong writeCount = new AtomicLong(0l);
	public AtomicLong readCount = new AtomicLong(0l);
	public AtomicLong lastWriteTime = new AtomicLong(MillisecondClock.CLOCK.now());
	public AtomicLong lastReadTime = new AtomicLong(MillisecondClock.CLOCK.now());
}
