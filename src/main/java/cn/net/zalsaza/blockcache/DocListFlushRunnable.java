/*
 * Runs one periodic check of whether a real-time directory's buffered documents should be flushed,
 * and flushes them when they are due. It first syncs the log, then returns if the owner is locked,
 * then compares the FlushTimer deadlines with the current time. A failure is reported and logged
 * rather than thrown, so later runs of the periodic task still happen.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

class DocListFlushRunnable extends NamedThreadPool.RunWithName {
	AtomicLong  startTime = new AtomicLong(-1);
	@Override
	public long getStartTs() {
		// Until run starts, startTime holds -1 and the current time is reported instead, so a
		// queued instance looks as if it had just started.
		if(startTime.get()>0) {
			return startTime.get();
		}
		return MillisecondClock.CLOCK.now();		
	}
	
	final MaybeFlushTask task;

	DocListFlushRunnable(MaybeFlushTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		startTime.set(MillisecondClock.CLOCK.now());
		task.owner.flushHandler.syncLogPeriodically();			
		if (task.owner.flushHandler.isLockedSkipLog()) {			
			return;
		}
		boolean buffertodiskHasData = task.owner.mergeHandler.isOversize();
		boolean diskHasData = task.owner.mergeHandler.hasDiskData();
		try {
			long timeSlow = MillisecondClock.CLOCK.now();

			long needtobuffer = task.taskParams.deadline();
			// needCommitRam ends up true if either the timer's own deadline or the deadline
			// counted from the last write has already passed.
			boolean needCommitRam = needtobuffer < timeSlow;
			needtobuffer = task.taskParams
					.deadlineFrom(task.owner.counters.lastWriteTime.get());
			needCommitRam |= needtobuffer < timeSlow;
			long canMerger = task.taskParams
					.deadlineFrom(task.owner.counters.lastReadTime.get());
			boolean needRam2disk = canMerger < timeSlow;
			// Flushes when the merge buffer is oversize, or when there is no disk data and both
			// the commit deadline and the read-idle deadline have passed; for example, with no
			// disk data and a recent read, nothing is flushed.
			if (buffertodiskHasData
					|| (!diskHasData && needCommitRam && needRam2disk)) {
				task.owner.flushHandler.flushDocs();
				task.taskParams.startTime = MillisecondClock.CLOCK.now();
				long taketime = task.taskParams.startTime - timeSlow;
				RealTimeDirectoryThread.logger.info("flushDocList timetake:"
						+ taketime
						+ ",addDocumentCount:"
						+ task.owner.counters.writeCount.get()
						+ ",oversize:"
						+ buffertodiskHasData
						+ "@"
						+ needCommitRam
						+ "@"
						+ needRam2disk
						+ ","
						+ task.owner.params
								.describe());
			}
		} catch (Throwable ex) {
			HeartBeatRunTimeWarnExceptions.reportException("flushDocList", ex);
			RealTimeDirectoryThread.logger.error("flushDocList", ex);
		}
	}

	@Override
	public String debugmsg() {
		return "doclistsync," + task.owner.params.describe();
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
