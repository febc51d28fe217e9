/*
 * Pool task that runs the worker request for one YdbRecordReader. It passes the reader's queue
 * parameters, stream context and schema to WorkerRequestHandler.preprocess, hands any failure to
 * the reader's errors queue, and calls finish on the context afterwards.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

class YdbSubmitTask extends RunWithName {
    AtomicLong startTime = new AtomicLong(-1);

    /**
     * Until run starts, the current time is returned, so a time measured from it is zero for a
     * task still waiting in the queue.
     */
    @Override
    public long getStartTs() {
        if (this.startTime.get() > 0) {
            return this.startTime.get();
        } else {
            return MillisecondClock.CLOCK.now();
        }
    }

    final ModifiableSolrParams params;
    final IndexSchema schema;
    final YdbRecordReader reader;

    YdbSubmitTask(YdbRecordReader reader, ModifiableSolrParams params,
            IndexSchema schema) {
        this.reader = reader;
        this.params = params;
        this.schema = schema;
    }

    @Override
    public void run() {
        this.startTime.set(MillisecondClock.CLOCK.now());
        try {
            WorkerRequestHandler.preprocess(this.params, reader.handler, this.schema);
            YdbRecordReader.log.info("handleYa100 finish " + reader.uuid + " readeruuid YdbRecordReader ya100  lazysubmit" + reader.debugInfo);
        } catch (Throwable e) {
            reader.errors.offer(e);
            YdbRecordReader.log.error("handleYa100 ", e);
        } finally {
            try {
                YdbRecordReader.log.info("queue taskFinish " + reader.uuid + " readeruuid YdbRecordReader ya100  lazysubmit" + reader.debugInfo);
                // handler is null once the reader has stopped; otherwise it is finished whether
                // preprocess returned or threw.
                if (reader.handler != null) {
                    reader.handler.finish();
                }
            } catch (Throwable e) {
                YdbRecordReader.log.error("handleYa100 taskFinish  ", e);
            }
        }
    }

    @Override
    public int timetout() {
        return 3600 * 12;
    }

    @Override
    public String debugmsg() {
        return "getPoolYa100Segments";
    }
}
