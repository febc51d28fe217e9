/*
 * Reads query results for one input split through an in-process stream. The constructor parses the
 * split's SQL and resolves shard paths and schema into queue parameters. The first read submits a
 * YdbSubmitTask to a thread pool that fills the shared StreamContext, and readRecord then pulls
 * rows from that context until it returns null. Errors raised by the task arrive through the
 * errors queue and are rethrown as IOException on the next read that checks them. stop and close
 * end the stream context and cancel the task if it is still running.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100WriteableBase;
import cn.net.zalsaza.ydb.handle.Ya100WriteableObject;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

public class YdbRecordReader implements Serializable, RecordReader<LongWritable, Ya100WriteableBase> {

    private static final long serialVersionUID = 1L;
    static Logger log = Logger.getLogger("YdbMapLocalRecordReader");
    private long pos = 0;
    String debugInfo = "";
    /**
     * volatile because the submit task reads it from a pool thread while stop may set it to null
     * from the reading thread.
     */
    public volatile StreamContext handler = new StreamContext();
    public String uuid = UUID.randomUUID().toString();
    /**
     * True when YdbworkFailCount is zero or less; then any read failure is thrown. Otherwise the
     * reader ends quietly unless the task has queued an error.
     */
    boolean failFast = UniqConfig.INSTANCE().YdbworkFailCount() <= 0;

    /**
     * The params built here serve only to derive colsAliasNames, the partitions and the
     * ShardPartitions; the task receives queueParams instead.
     */
    public YdbRecordReader(Ya100InputSplit request) {
        ModifiableSolrParams params = new ModifiableSolrParams();
        this.columnCount = request.info.colsAll.length;
        params.set("export.path", "socket");

        if (!request.partition.isEmpty()) {
            params.set("ydb.partions.overwirte", request.partition);
        }

        if (!request.task.isEmpty()) {
            params.set("ydb.choose.shards", request.task);
        }
        {
            SqlQueryParser parser = new SqlQueryParser(true);
            parser.parseSql(request.sql, request.info.sqlGid);
            ModifiableSolrParams tmpParams = parser.toSolrParams();
            params.add(tmpParams);
            this.colsAliasNames = StringUtils.join(tmpParams.getParams("ydb.parser.colsaliasnames"), ",");
            String nullstr = params.get("ydb.request.nullstr", "null");
            params.set("ydb.request.nullstr", nullstr);
        }
        // Reads back the overwrite value set above plus any that the parsed SQL added, and turns
        // them into ydb.partions before ShardPartitions reads the params.
        String[] partions = params.getParams("ydb.partions.overwirte");
        if (partions != null && partions.length > 0) {
            params.set("ydb.partions", YdbUniqPartions.getPartions(partions));
        }
        ShardPartitions partition = ShardPartitions.fromParams(params);
        queueParams = new ModifiableSolrParams();
        queueParams.set("export.path", "queue");
        queueParams.add("ydb.ya100.path", partition.paths);
        queueParams.set("export.socket.sql", request.sql);
        queueParams.set(SqlQueryParser.globalIdKey, String.valueOf(request.info.sqlGid));
        this.debugInfo = request.toString() + "\t" + queueParams.toString();
        log.info(uuid + " readeruuid YdbRecordReader ya100 local " + debugInfo);
        this.schema = partition.schema;
    }

    final ModifiableSolrParams queueParams;
    IndexSchema schema;
    private boolean started = false;

    /**
     * Synchronized with the started flag so the task is submitted at most once, even when several
     * threads call this.
     */
    public synchronized void startAsync() {
        if (this.started) {
            return;
        }
        this.started = true;

        this.task = ExportThreadPools.requestPool().submit(new YdbSubmitTask(this, queueParams, this.schema));
        log.info(uuid + " readeruuid YdbRecordReader ya100  lazysubmit" + debugInfo);
    }
    int columnCount = 0;
    final LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue();
    String colsAliasNames = "";

    public long getTotal() {
        return total;
    }
    Future<?> task = null;
    boolean finished = false;
    /**
     * Starts at Integer.MAX_VALUE, so getProgress stays near zero unless total is set lower.
     */
    long total = Integer.MAX_VALUE;
    StringBuffer buffer = new StringBuffer();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Each step swallows its own errors, so close and finalize never throw from here. The task is
     * cancelled with interruption only when it is not yet done, and the field is cleared either
     * way.
     */
    public void stop(String trace) {
        try {
            log.info(uuid + "," + trace + " readeruuid set stop true lazy");
            if (handler != null) {
                handler.stop();
                handler.logFinish("close");
                handler = null;
            }
        } catch (Throwable e) {
        }

        try {
            if (this.task != null) {
                if (!this.task.isDone()) {
                    this.task.cancel(true);
                    this.task = null;
                }
            }
        } catch (Throwable e) {
        } finally {
            this.task = null;
        }

    }

    @Override
    public void close() {
        stop("byclose");
    }

    public LongWritable newKey() {
        return new LongWritable();
    }

    public Ya100WriteableBase newValue() {
        return new Ya100WriteableObject(new Object[columnCount]);
    }

    @Override
    public long getPos() {
        return this.pos;
    }

    @Override
    public float getProgress() {
        // Adding one keeps the divisor non-zero; for example, pos 50 and total 99 give 0.5.
        return 1f * this.pos / (total + 1);
    }

    @Override
    public Ya100WriteableBase createValue() {
        return newValue();
    }

    @Override
    public LongWritable createKey() {
        return newKey();
    }

    @Override
    public boolean next(LongWritable key, Ya100WriteableBase value) throws IOException {
        return readRecord(key, value);
    }

    public boolean readRecord(LongWritable key, Ya100WriteableBase val) throws IOException {
        // After the end, the first queued task error takes priority over a normal false.
        if (this.finished) {
            if (errors.size() > 0) {
                throw new IOException(debugInfo, errors.peek());
            }
            stop("isfinish");
            return false;
        }
        startAsync();
        Ya100WriteableObject tmp = (Ya100WriteableObject) val;
        try {
            Object[] row = tmp.getCols();
            // pos counts read attempts, including the final one that finds no row.
            this.pos++;
            Object[] cols = Utils.FormatToString(handler.read(), colsAliasNames);
            // A null result marks the end; finished is set first so later calls take the early
            // branch.
            if (cols == null) {
                this.finished = true;
                if (errors.size() > 0) {
                    throw new IOException(debugInfo, errors.peek());
                }
                stop("bynext");
                return false;
            }
            for (int i = 0; i < row.length; i++) {
                row[i] = cols;
            }
            return true;
        } catch (Throwable e) {
            log.info(debugInfo, e);
            if (failFast) {
                throw new IOException(debugInfo, e);
            }
            // Without fail-fast the reader is marked finished and returns false, but a queued task
            // error is still thrown.
            this.finished = true;
            if (errors.size() > 0) {
                throw new IOException(debugInfo, errors.peek());
            }
            return false;
        }
    }
}
