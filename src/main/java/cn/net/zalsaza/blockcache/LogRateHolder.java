/*
 * Lazily creates one shared LogRates instance under a lock, so concurrent callers get the same
 * object.
 */
package cn.net.zalsaza.blockcache;

public class LogRateHolder {
	private static Object LOCK = new Object();
	private static LogRates instance = null;

	public static LogRates getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new LogRates();
			}
			return instance;
		}
	}
}
