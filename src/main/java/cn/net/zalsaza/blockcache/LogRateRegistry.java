/*
 * Holds one lazily created, process-wide set of three LogRate objects, which throttle the separate
 * log lines of the term join. getInstance creates the set once under a static lock.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.LogRatePool;

public class LogRateRegistry {
	public LogRate termLog = LogRatePool.get();
	public LogRate matchLog = LogRatePool.get();
	public LogRate emptyLog = LogRatePool.get();
	private static Object lock = new Object();
	private static LogRateRegistry instance = null;
	
	
	public static LogRateRegistry getInstance() {
		synchronized(lock) {
			if (instance == null) {
				instance = new LogRateRegistry();
			}
			return instance;
		}
	}
}
