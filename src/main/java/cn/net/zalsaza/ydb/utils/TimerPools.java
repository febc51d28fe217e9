package cn.net.zalsaza.ydb.utils;

import java.util.Timer;

/**
 * A named daemon timer; PoolTask jobs are scheduled on it and it also ticks the ExpiringCache
 * buckets.
 */
public class TimerPools extends Timer {
	public TimerPools(String name) {
		// true makes the timer thread a daemon. All jobs share that one thread and run one after
		// another.
		super(name, true);
	}
}
