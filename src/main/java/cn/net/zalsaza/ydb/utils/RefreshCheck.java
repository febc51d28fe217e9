/*
 * Tracks whether a fixed period has elapsed. A repeating timer task sets the shared flag every
 * secs seconds, and check() reports the flag and clears it. Tasks run either on a TimerPools
 * passed by the caller or on one pool that is created on first use and shared by all other
 * instances.
 */
package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class RefreshCheck {
	/**
	 * Written by the timer task and read and reset by check, so it is an AtomicBoolean.
	 */
	AtomicBoolean isExpires = new AtomicBoolean(false);

	/**
	 * Used only when no pool was passed in. getTimer creates it once under TIMER_LOCK.
	 */
	private static TimerPools TIMER = null;
	private static Object TIMER_LOCK = new Object();

	PoolTask task = null;

	private long secs = 60;
	private TimerPools TIMER_prv= null;

	public RefreshCheck(TimerPools r, long secs) {
		// Assigned before init, so getTimer returns this pool and the task is scheduled on it
		// rather than on the shared one.
		this.TIMER_prv = r;
		init(secs);
	}

	public RefreshCheck(long secs) {
		init(secs);
	}

	public void init(long secs) {
		this.secs = secs;
	
		task = newTask(isExpires);
		// The first run and the period are both secs converted to milliseconds. For example, secs
		// 60 gives a first run at 60000 ms and then every 60000 ms.
		getTimer().schedule(task, this.secs * 1000l, this.secs * 1000l);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		task.cancel();
		task = null;
		getTimer().purge();
	}

	private static PoolTask newTask(final AtomicBoolean flag) {
		return new PoolTask() {

			@Override
			public void execute() {
				flag.set(true);
			}

			public String logMsg() {
				return "RefreshCheck";
			}
		};
	}

	public TimerPools getTimer() {
		synchronized (TIMER_LOCK) {
			if (TIMER_prv != null)
				return TIMER_prv;
			if (TIMER == null) {
				TIMER = new TimerPools("RefreshCheck");
			}
			return TIMER;
		}
	}

	/**
	 * The flag is reset after a true is read, so several ticks between two calls still produce a
	 * single true.
	 */
	public boolean  check() {
		boolean del = isExpires.get();
		if( del ){
			isExpires.set(false);
		}
		return del;
	}
}
