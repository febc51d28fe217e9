/*
 * Runs one periodic off-hours merge for a real-time directory. It returns early when the owner is
 * locked, when the current hour is outside the configured window, or when a write happened within
 * the task's interval. A static counter of concurrent runs makes each extra run wait longer, which
 * spreads the merges out. After a merge the last write time is reset, so the next merge waits a
 * full interval. Errors are reported and logged, not thrown.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

class MergerOneRunnable extends NamedThreadPool.RunWithName {
	AtomicLong  startTime = new AtomicLong(-1);
	@Override
	public long getStartTs() {
		if(startTime.get()>0) {
			return startTime.get();
		}
		return MillisecondClock.CLOCK.now();		
	}
	
	final MergerOneTask task;

	MergerOneRunnable(MergerOneTask task) {
		super();
		this.task = task;
	}
	
	@Override
	public int warntimetout() {
		return 3600;
	}

	@Override
	public void run() {
		startTime.set(MillisecondClock.CLOCK.now());
		if (task.owner.flushHandler.isLockedSkipLog()) {			
			return;
		}
		try {
			long now = MillisecondClock.CLOCK.now();		
			int currentHh= Integer.parseInt(DateFormat.get_H().format(new Date(now)));

			long idletime = now - task.owner.counters.lastWriteTime.get();
			// The hour window is inclusive: with begin 1 and end 5, hours 1 through 5 pass.
			if (UniqConfig.INSTANCE().RealTimeMergerOnehourend() < currentHh)
			{
				return;
			}
			if (currentHh < UniqConfig.INSTANCE().RealTimeMergerOnehourbegin()) {
				return;
			}
			if (idletime < task.intervalMs) {
				return;
			}

			// mergerOneRunning starts at -1, so the first concurrent run gets 0 and waits 0
			// seconds, the second waits 600 seconds, and so on.
			long currentV= RealTimeDirectoryThread.mergerOneRunning.incrementAndGet();
			try {
				// Above 36 the counter is reset to -1; the decrement in finally still runs
				// afterwards.
				if (currentV > 36) {
					RealTimeDirectoryThread.mergerOneRunning.set(-1);
				}
				if (currentV<1) {
					currentV=0;
				}
				long waitSecs = 10 * 60 * currentV;
				// At currentV 6 the wait is exactly 3600 seconds and is kept; at 7 it would be
				// 4200 and is replaced by a random wait under one hour.
				if (waitSecs > 3600)
					waitSecs = (long) (3600.0 * Math.random());
				task.owner.flushHandler.mergeAndWait(1000* waitSecs);
				task.owner.counters.lastWriteTime.set(
						MillisecondClock.CLOCK.now());
				long taketime = MillisecondClock.CLOCK.now() - now;
				RealTimeDirectoryThread.logger.info(
						"mergerOne timetake:" + idletime + "," + taketime + ",sleep time:" + waitSecs);
			}finally {
				RealTimeDirectoryThread.mergerOneRunning.decrementAndGet();
			}	
		} catch (Throwable ex) {
			HeartBeatRunTimeWarnExceptions.reportException("mergerOne", ex);
			RealTimeDirectoryThread.logger.error("mergerOne", ex);
		}
	}

	@Override
	public String debugmsg() {
		return "mergerone," + task.owner.params.describe();
	}

	@Override
	public int timetout() {
		return 3600 * 24 * 7;// no timeout
	}

	@Override
	public int MaxQueue() {
		return 6;
	}
}
