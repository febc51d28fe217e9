/*
 * Lazily creates one shared holder for a LogRate from the pool, which is used to throttle repeated
 * log messages.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.LogRatePool;

public class LogRateHolder2 {
    public LogRate logRate = null;
    public LogRateHolder2(){
        logRate = LogRatePool.get();
    }
    private static Object lock ;
    private static LogRateHolder2 instance;
    static {
        lock = new Object();
        instance = null;
    }

    /**
     * The lock makes the first creation happen only once when several threads call this at the
     * same time.
     */
    public static LogRateHolder2 getInstance() {
        synchronized( lock ) {
            if (instance == null) {
                instance = new LogRateHolder2();
            }
            return instance;
        }
    }
}
