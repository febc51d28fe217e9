/*
 * Closes an IndexReader on a pool after its TrackedReader has been finalized, and reports and logs
 * any IOException.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.IndexReader;

class ReaderCloseTask extends RunWithName {
    AtomicLong startTs = new AtomicLong(-1);
    final IndexReader reader;

    final TrackedReader owner;

    ReaderCloseTask(TrackedReader owner, IndexReader reader) {
        super();
        this.owner = owner;
        this.reader = reader;
    }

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
        // A reference count of zero means the reader is already closed, so it is skipped.
        if (reader != null && reader.getRefCount() > 0) {
            try {
                reader.close();
            } catch (IOException e) {
                HeartBeatRunTimeWarnExceptions.reportException("autoclosereader", e);
                IndexSearcherHandle.logger.info("close ", e);
            }
        }
    }

    @Override
    public String debugmsg() {
        return "AutoCloseReader_finalize";
    }

    /**
     * 7*24*60*60 = 604800, the number of seconds in one week.
     */
    public int timetout() {
        return 7 * 24 * 60 * 60;
    }
}
