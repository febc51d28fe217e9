package cn.net.zalsaza.ydb.utils;

/**
 * Log throttle: allowlog() is true for at most maxPerWindow calls in each window of windowSecs
 * seconds.
 */
public class LogRate {
	final int maxPerWindow;
	final long windowMs;
	/**
	 * 0 makes the first call open a window.
	 */
	long windowStart = 0;
	int count = 0;

	public LogRate(int maxPerWindow) {
		this(maxPerWindow, 10);
	}

	public LogRate(int maxPerWindow, int windowSecs) {
		this.maxPerWindow = maxPerWindow;
		this.windowMs = windowSecs * 1000L;
	}

	public synchronized boolean allowlog() {
		long now = MillisecondClock.CLOCK.now();
		// Windows are fixed, not sliding, so up to twice maxPerWindow lines can pass around a
		// boundary. The clock used is only accurate to about 10 ms.
		if (now - windowStart >= windowMs) {
			windowStart = now;
			count = 0;
		}
		if (count < maxPerWindow) {
			count++;
			return true;
		}
		return false;
	}
}
