package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Coarse clock in epoch milliseconds: a daemon thread refreshes the cached time every few
 * milliseconds, so now() costs only a volatile read. sleepTimes counts the refreshes.
 */
public class MillisecondClock {
	public static AtomicLong sleepTimes = new AtomicLong(0);

	/**
	 * now() can lag the real time by about 10 ms, and by more when the ticker thread is starved.
	 */
	public static final MillisecondClock CLOCK = new MillisecondClock(10);

	private volatile long now;

	private MillisecondClock(final long precisionMs) {
		// Set before the thread starts, so now() is valid from construction on.
		this.now = System.currentTimeMillis();
		Thread ticker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					now = System.currentTimeMillis();
					sleepTimes.incrementAndGet();
					try {
						Thread.sleep(precisionMs);
					} catch (InterruptedException e) {
					}
				}
			}
		}, "MillisecondClock");
		ticker.setDaemon(true);
		ticker.start();
	}

	public long now() {
		return now;
	}
}
