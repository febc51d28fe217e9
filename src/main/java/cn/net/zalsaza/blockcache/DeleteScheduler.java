/*
 * Delays segment deletion through two process-wide expiring queues built once by init, one using
 * the RealTimeDelete setting and one using RealTimeDeleteForRam. addForDelete puts each segment
 * into both queues. When a queue calls back expire, its scheduler hands a DeleteTask to the
 * ExpiringCache pool. The RAM scheduler's task only deletes the segment, while the other one also
 * removes its directory.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteScheduler implements CacheEvictionCallback {
    public static Logger logger = LoggerFactory.getLogger("DEL_CLASS");

    private static ExpiringCache<Long, CommitState> deleteQueue = null;

    private static ExpiringCache<Long, CommitState> ramDeleteQueue = null;

    private static DeleteScheduler deleter = null;

    private static DeleteScheduler ramDeleter = null;

    private static Object lock = new Object();

    /**
     * Chooses the cleanup DeleteTask does; it is true only for the scheduler attached to
     * ramDeleteQueue.
     */
    boolean ram = false;

    /**
     * Only the first call builds the queues, and later calls do nothing. It must run before
     * addForDelete or flush, which use the queues directly.
     */
    public static void init(RealTimeDirectoryParams context) {
        synchronized (lock) {
            if (deleteQueue == null) {
                logger.info("create G_TODEL object:");
                deleter = new DeleteScheduler(false);
                ramDeleter = new DeleteScheduler(true);

                deleteQueue = new ExpiringCache<Long, CommitState>(RealTimeDirectorUtils.getDeletePool(), UniqConfig.INSTANCE()
                        .RealTimeDelete(), deleter);
                ramDeleteQueue = new ExpiringCache<Long, CommitState>(RealTimeDirectorUtils.getDeletePool(), UniqConfig.INSTANCE()
                        .RealTimeDeleteForRam(), ramDeleter);

            }
        }
    }

    /**
     * The same key and segment go into both queues, so each queue's expiry schedules its own task.
     */
    public static void addForDelete(Long k, CommitState val) {
        ramDeleteQueue.put(k, val);
        deleteQueue.put(k, val);
    }

    public static void flush() {
        deleteQueue.flush();
        ramDeleteQueue.flush();
    }

    private DeleteScheduler(boolean val) {
        ram = val;
    }

    @Override
    public void expire(Object k, Object val) {
        Long klong = (Long) k;
        CommitState bval = (CommitState) val;
        scheduleExpire(klong, bval);
    }

    @Override
    public void commit() {

    }

    public void scheduleExpire(Long key, CommitState val) {
        logger.info("create G_TODEL expire start:" + key + ",val:" + val.getDirectory().toString() + "," + ram);
        ExpiringCache.getPool().execute(new DeleteTask(this, val, key));
    }

}
