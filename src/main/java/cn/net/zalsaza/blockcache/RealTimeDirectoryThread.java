/*
 * Schedules and cancels the periodic background work for one real-time directory: doclist flush
 * checks, buffer commits, RAM-to-disk commits and off-hours merges. Every scheduled task is kept
 * in tasks so that cancelTasks can cancel it and then purge the shared timers. setForWrite cancels
 * and restarts all the tasks, while setForRead and setForClose only cancel them. The tasks reach
 * the directory through the counters, params, mergeHandler and flushHandler fields.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDirectoryThread {
	static public Logger logger = LoggerFactory
			.getLogger("RealTimeDirectoryThread");

	final RealTimeCounters counters;
	final RealTimeDirectoryParams params;
	final DiskDirectory mergeHandler;
	final RealTimeLockPair locks;
	final RealTimeDirectory flushHandler;


	public RealTimeDirectoryThread(RealTimeCounters counters,
			RealTimeDirectoryParams params, DiskDirectory mergeHandler,
			RealTimeLockPair locks, RealTimeDirectory flushHandler) {
		super();
		this.counters = counters;
		this.params = params;
		this.mergeHandler = mergeHandler;
		this.locks = locks;
		this.flushHandler = flushHandler;
	}


	ArrayList<TimerTask> tasks = new ArrayList<TimerTask>();
	TimerTask mergeTimerTask = null;

	private void scheduleDocListFlush() {		
		{
			FlushTimer ram2diskTaskParams = new FlushTimer(params.description);
			long ram2diskMs = ram2diskTaskParams.intervalMs;
			// Intervals under one second are raised to 1000 ms, so a zero or negative configured
			// interval never becomes the timer period.
			if (ram2diskMs < 1000) {
				ram2diskMs = 1000;
			}
			MaybeFlushTask doclist2bufferTask = new MaybeFlushTask(this,
					ram2diskTaskParams);
			tasks.add(doclist2bufferTask);
			RealTimeDirectorUtils.getQuickPool().schedule(doclist2bufferTask,
					ram2diskMs, ram2diskMs);
		}
	}
	
	/**
	 * Counts merger-one runs in progress across all directories; starting at -1 makes the first
	 * run see 0. MergerOneRunnable increments and decrements it.
	 */
	static AtomicLong mergerOneRunning = new AtomicLong(-1);
	private void scheduleMergerOne() {		
		// First run after about one hour, then hourly; the random part of up to 300 ms staggers
		// directories that start together.
		long delayMs = 3600 * 1000 + (long) (300.0 * Math.random());
		long waitMs = 1000L * UniqConfig.INSTANCE().RealTimeMergerOneTimelen();
		
		MergerOneTask m1Task = new MergerOneTask(this,
				waitMs);
		tasks.add(m1Task);
		RealTimeDirectorUtils.getHdfsPool().schedule(m1Task,
				delayMs, delayMs);
	}
	
	private void scheduleCommitDisk() {
		{
			// Commits RAM to disk every five minutes, after an initial five-minute delay.
			long commitMs = 1000 * 60 * 5;
			CommitDiskTask task = new CommitDiskTask(this);
			tasks.add(task);
			RealTimeDirectorUtils.getSlowPool().schedule(task, commitMs,
					commitMs);
		}
	}

	private void scheduleBufferFlush() {
		{
			long bufferMs = 1000L * UniqConfig.INSTANCE().RealTimeBufferFlushSecsThread(params.description);
			// The same one-second floor as the doclist flush interval.
			bufferMs = Math.max(bufferMs, 1000);
			CommitJob task = new CommitJob(this);
			tasks.add(task);
			RealTimeDirectorUtils.getQuickPool().schedule(task, bufferMs,
					bufferMs);
		}
	}

	public void startTasks() {		
		scheduleDocListFlush();
		scheduleBufferFlush();		
		scheduleCommitDisk();
		scheduleMergerOne();						
	}

	public void setForWrite() {
		// Cancelling first means repeated setForWrite calls do not leave duplicate tasks
		// scheduled.
		cancelTasks(false);			
		startTasks();
		logger.info("setForWrite," + params.describe());
	}	

	public void setForRead() {
		setForClose();
		logger.info("setForRead," + params.describe());
	}

	public void setForClose() {
		cancelTasks(true);
	}

	public void cancelTasks(boolean shutDownPool) {
		for (TimerTask task : tasks) {
			task.cancel();
		}				
		if (null != mergeTimerTask) {
			mergeTimerTask.cancel();
		}
		RealTimeDirectorUtils.getDeletePool().purge();
		RealTimeDirectorUtils.getCleanPool().purge();
		RealTimeDirectorUtils.getSlowPool().purge();
		RealTimeDirectorUtils.getQuickPool().purge();
		RealTimeDirectorUtils.getHdfsPool().purge();
		tasks.clear();
	}

	/**
	 * If garbage collection finalizes this object, its tasks are cancelled as well.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		setForClose();
	}
}
