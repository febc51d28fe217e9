/*
 * Runs on a pool to clean up an expired segment. It first calls segment.delete, and unless its
 * scheduler is the RAM one it then removes the segment's directory. An error in either step is
 * logged and reported, and it does not stop the task.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;

import java.util.concurrent.atomic.AtomicLong;

class DeleteTask extends RunWithName {
    AtomicLong startTs = new AtomicLong(-1);
    final CommitState segment;
    final Long key;
    final DeleteScheduler owner;

    DeleteTask(DeleteScheduler owner, CommitState segment, Long key) {
        super();
        this.owner = owner;
        this.segment = segment;
        this.key = key;
    }

    /**
     * Before run starts, startTs is -1 and the current time is returned, so a queued task looks as
     * if it just began.
     */
    @Override
    public long getStartTs() {
        if (startTs.get() > 0) {
            return startTs.get();
        } else {
            return MillisecondClock.CLOCK.now();
        }
    }

    public void run() {

        startTs.set(MillisecondClock.CLOCK.now());

        try {
            segment.delete();
        } catch (Throwable thex) {
            DeleteScheduler.logger.error("deleteDirector", thex);
            HeartBeatRunTimeWarnExceptions.reportException("DEL_CLASS_purger", thex);
        }
        if (owner.ram == true) {
            return;
        }

        try {
            DeleteScheduler.logger.info("create G_TODEL expire:" + key + ",val:" + segment.getDirectory().toString() + "," + owner.ram);
            RealTimeDirectorUtils.deleteDirectory(segment);
        } catch (Throwable thex) {
            HeartBeatRunTimeWarnExceptions.reportException("DEL_CLASS_delete", thex);
            DeleteScheduler.logger.error("deleteDirector", thex);
        }
        DeleteScheduler.logger.info("create G_TODEL expire end:" + key + ",val:" + segment.getDirectory().toString());
    }

    /**
     * 7*24*60*60 = 604800, the number of seconds in one week.
     */
    public int timetout() {
        return 7 * 24 * 60 * 60;
    }

    @Override
    public String debugmsg() {
        return "DEL_CLASS_deleteDirector";
    }
}
