package cn.net.zalsaza.ydb.utils;

/**
 * Hands out independent log throttles with the default rate: 6 lines per 10 seconds.
 */
public class LogRatePool {
	public static LogRate get() {
		// Each call returns a new LogRate; callers who must share a limit must share one instance.
		return new LogRate(6, 10);
	}
}
