/*
 * Counts block-cache access events and logs their rates from a daemon thread. submit increments a
 * total and passes the scope's time value to TimeConstants.addTask as a priority, which counts it
 * and applies the merger bandwidth limit. The thread started in the constructor logs every 15
 * seconds the counts since the last hourly baseline, alongside the running totals.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleJob extends BlockCacheManager implements Runnable {

	public static Logger LOG = LoggerFactory.getLogger("ScheduleJobImpl");

	private final AtomicLong eventCount = new AtomicLong(0);
	private final TimeConstants queue = new TimeConstants();

	/**
	 * The thread is started in the constructor as a daemon, so it does not keep the JVM alive.
	 */
	private final Thread thread = new Thread(this, "ScheduleJobPool");;

	public ScheduleJob() {
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public final void submit(CacheScope context) {
		eventCount.incrementAndGet();
		// This runs on the caller's thread, so any wait inside the merger limit delays the read
		// that triggered it.
		queue.addTask(context.getTime());
	}

	@Override
	public void run() {
		long lastStat = MillisecondClock.CLOCK.now();
		long statIntervel = 60 * 60 * 1000;
		long lastEvents = 0;
		long lastRam = 0;
		long lastDisk = 0;
		long lastTimer = 0;
		long lastVip = 0;
		while (true) {
			long diff = MillisecondClock.CLOCK.now() - lastStat;
			// Once diff passes an hour, the baselines are reset and a snapshot of the per-priority
			// counts is taken. Each logged delta therefore covers roughly the past hour at most.
			if (diff > statIntervel) {
				lastStat = MillisecondClock.CLOCK.now();
				lastEvents = eventCount.get();
				lastRam = queue.ramCount.get();
				lastDisk = queue.diskCount.get();
				lastTimer = MillisecondClock.sleepTimes.get();
				lastVip = queue.vipCount.get();
				queue.takeSnapshot();
			}

			// Each field is logged as delta@total. For example, tasks:40@1000 means 40 events
			// since the last baseline out of 1000 overall.
			LOG.info("scheduletask:," + "diff:" + (diff / 1000) + ","
					+ "tasks:" + (eventCount.get() - lastEvents) + "@"
					+ eventCount.get() + "," + "vip:"
					+ (queue.vipCount.get() - lastVip) + "@"
					+ queue.vipCount.get() + "," + "ram:"
					+ (queue.ramCount.get() - lastRam) + "@"
					+ queue.ramCount.get() + "," + "disk:"
					+ (queue.diskCount.get() - lastDisk) + "@"
					+ queue.diskCount.get() + "," + "timer:"
					+ (MillisecondClock.sleepTimes.get() - lastTimer) + "@"
					+ MillisecondClock.sleepTimes.get());
			LOG.info("recentstat:" + queue.describeCounts());
			LOG.info("allstat:" + queue.describeCounts());
			try {
				Thread.sleep(15000);
			} catch (InterruptedException e) {
			}

		}
	}

}
