/*
 * Lazily builds one process-wide TimerPools under a static lock; every BandwidthLimiter schedules
 * its configuration reload on it.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;

public class TimerPoolHolder {
	public TimerPools timerPools;
	
	public TimerPoolHolder() {
		super();
		this.timerPools = new TimerPools("BandwidthLimiter_timerPools");
	}
	
	private static Object lock = new Object();
	private static TimerPoolHolder instance = null;
	
	/**
	 * The null check runs inside the lock, so concurrent first callers never create two timer
	 * pools.
	 */
	public static TimerPoolHolder getInstance() {
		synchronized(lock) {
			if(TimerPoolHolder.instance == null) {
				TimerPoolHolder.instance = new TimerPoolHolder();
			}
			return TimerPoolHolder.instance;
		}
	}
}
