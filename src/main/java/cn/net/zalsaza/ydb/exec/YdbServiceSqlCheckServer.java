/*
 * Checks in the background whether SQL heartbeats have stopped, and can end the process when they
 * have. SQLCheck submits a task to a two-thread named pool, and the task's run calls check. check
 * acts at most once per 20 minutes, guarded by lck_lastCheckTS. Under lck it measures how long ago
 * YdbSqlHeartBeat.LAST_SUCCESS_HB_TS was set and compares that with SQLCheckDieSecs. When the gap
 * is too large it logs an error and, if isCheckSqlMiss is on, exits the JVM.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class YdbServiceSqlCheckServer {
    static Logger                                   LOG                = Logger.getLogger("YdbServiceSqlCheckServer");
    private static AtomicLong                       lastCheckTS        = new AtomicLong(0);
    private static Object                           lck                = new Object();
    private static Object                           lck_lastCheckTS    = new Object();
    private static AutoShutdownPool                 POOL               = null;

    /**
     * Synchronized so that concurrent first callers create only one pool; later calls reuse it.
     */
    public synchronized static AutoShutdownPool getPool() {
        if(POOL==null)
        POOL = NamedThreadPool.createWithNameLowPoolFix(2, "YdbServiceSqlCheckServer");
        return POOL;
    }

    public static void SQLCheck() {
        getPool().execute(new RunWithName() {
            // Stays -1 until run starts, so getStartTs reports the current time for a task still
            // waiting in the queue.
            AtomicLong ts         = new AtomicLong(-1);

            @Override
            public long getStartTs() {
                if (ts.get() > 0) {
                    return ts.get();
                }
                return System.currentTimeMillis();
            }

            @Override
            public void run() {
                ts.set(System.currentTimeMillis());
                try {
                    check();
                } catch (Throwable e) {
                    LOG.error("check", e);
                }
            }

            @Override
            public String debugmsg() {
                return "YdbServiceShardCheckServer,";
            }

            @Override
            public int timetout() {
                return 1 * 60 * 10;
            }

            @Override
            public int MaxQueue() {
                return 128;
            }
        });
    }

    static void check() {
        // The read and the update of lastCheckTS share one lock, so only one of several concurrent
        // callers gets through per window. With the last check at T, a call at T+19min returns at
        // once.
        synchronized (lck_lastCheckTS) {
            if (System.currentTimeMillis() - lastCheckTS.get() < 20 * 60 * 1000)
                return;
            lastCheckTS.set(System.currentTimeMillis());
        }
        synchronized (lck) {
            try {
                long diff = System.currentTimeMillis() - YdbSqlHeartBeat.LAST_SUCCESS_HB_TS.get();
                // The threshold is in milliseconds. With SQLCheckDieSecs=300 it is 300000, so a
                // heartbeat last seen 400000 ms ago gives result=true.
                boolean result = System.currentTimeMillis() - YdbSqlHeartBeat.LAST_SUCCESS_HB_TS.get() > (1000L * (long) UniqConfig.INSTANCE().SQLCheckDieSecs());
                LOG.info("servicecheck " + "sql" + " diff:" + diff + ",result:" + result);
                if (result) {
                    LOG.error(" servicecheck " + "sql" + " exit " + " diff:" + diff + ",result:" + result);
                    if (UniqConfig.INSTANCE().isCheckSqlMiss()) {
                        System.exit(0);
                    }
                } else {
                    LOG.error(" servicecheck " + "sql" + " succ " + " diff:" + diff + ",result:" + result);
                }
            } finally {
                // Resetting the timestamp after the check starts the 20-minute window from when
                // the check ended, not from when it began.
                lastCheckTS.set(System.currentTimeMillis());
            }
        }
    }
}
