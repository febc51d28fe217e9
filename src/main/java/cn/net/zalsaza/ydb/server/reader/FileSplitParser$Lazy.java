package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.LogRatePool;

public class FileSplitParser$Lazy {
    /**
     * Separate limiters let null-partition, error and success messages be throttled independently.
     */
    LogRate logIntervelnull = LogRatePool.get();
    LogRate logIntervelNormal = LogRatePool.get();
    LogRate logIntervel = LogRatePool.get();

    private static Object LOCK = new Object();
    private static FileSplitParser$Lazy instance = null;

    /**
     * One shared set of log rate limiters for all parser instances, created on first use under the
     * lock.
     */
    public static FileSplitParser$Lazy LAZY() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new FileSplitParser$Lazy();
            }
            return instance;
        }
    }
}
