/*
 * Reads query results for one input split from a remote worker over a socket. The constructor
 * turns the split into request parameters. The first read connects, sends the serialized
 * parameters and reads an optional row-count header, and each read takes one batch from a
 * MultiLineReader over the same streams. A failed connect is retried against hosts returned by
 * SocketHandleWork.getSplits. When failFast is off, failures end the stream with false instead of
 * throwing.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100WriteableBase;
import cn.net.zalsaza.ydb.handle.Ya100WriteableObject;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;

public class YdbSocketRecordReader implements Serializable, RecordReader<LongWritable, Ya100WriteableBase> {

    private static final long serialVersionUID = 1L;
    private static Logger log = Logger
            .getLogger("YdbMapSocketRecordReader");
    private Socket socket = null;
    private DataOutputStream out = null;
    private DataInputStream input = null;
    private AtomicLong pos = new AtomicLong(0);
    String debugInfo = "";
    public MultiLineReader session = null;
    /**
     * True when YdbworkFailCount is zero or less.
     */
    boolean failFast = UniqConfig.INSTANCE().YdbworkFailCount() <= 0;
    String host;
    String port;
    ModifiableSolrParams params = null;

    /**
     * connected is set before the first attempt, so a failed connect is not tried again by later
     * calls.
     */
    public synchronized void connect() throws IOException {
        if (this.connected) {
            return;
        }
        byte[] bytes = Utils.serialize(params.getMap());
        String[] rets = new String[0];
        this.connected = true;
        try {
            socket = new Socket(host, Integer.parseInt(port));
            // requestTimeout is multiplied by 1000 for setSoTimeout's milliseconds; for example,
            // 30 gives 30000, so a stalled read throws after that long.
            socket.setSoTimeout(UniqConfig.INSTANCE().requestTimeout() * 1000);
            out = newDataOutput(socket);
            input = newDataInput(socket);
            SocketHandleWork.send(bytes, this.request, out, input);
        } catch (Throwable e) {
            log.info(this.uuid + " #####Ya100RecordReader local to  socket  " + debugInfo, e);
            int ok = 0;
            // Each retry closes the previous streams, waits ten seconds and asks getSplits for a
            // new host in rets[0] and port in rets[1]; the first successful send ends the loop.
            // With 3 retries the reader waits at least 30 seconds before giving up.
            int retry = UniqConfig.INSTANCE().requestTimeoutRetries();
            for (int i = 0; i < retry; i++) {
                this.closeStreams();
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e1) {

                }
                try {
                    rets = SocketHandleWork.getSplits(this.request);
                    socket = new Socket(rets[0], Integer.parseInt(rets[1]));
                    socket.setSoTimeout(UniqConfig.INSTANCE().requestTimeout() * 1000);
                    out = newDataOutput(socket);
                    input = newDataInput(socket);
                    SocketHandleWork.send(bytes, this.request, out, input);
                    log.info(this.uuid + " #####" + i + "###sockethandle ok " + this.request.sql);
                    ok = 1;
                    break;
                } catch (Throwable ex) {
                    log.info(this.uuid + " #####" + i + "###sockethandle Ya100RecordReader local to  socket  " + debugInfo + "\t" + Arrays.toString(rets), ex);
                }
            }
            if (ok == 0) {
                if (failFast) {
                    // The thrown exception carries the first connect failure; the retry failures
                    // are only logged.
                    throw new IOException(this.host + "," + Integer.parseInt(this.port) + "," + Arrays.toString(rets), e);
                } else {
                    this.finished = true;
                }
            }

        }
        // This block also runs after a failed connect when failFast is off; any error here leaves
        // finished set.
        try {
            int rq = input.readInt();
            // The row count follows only when the first int is STREAM_START; otherwise that int is
            // consumed and total keeps Integer.MAX_VALUE.
            if (SelectTopNExporter.STREAM_START == rq) {
                this.total = input.readLong();
            }
            session = new MultiLineReader(out, input);
        } catch (Throwable e) {
            if (failFast) {
                throw new IOException(this.host + "," + Integer.parseInt(this.port), e);
            } else {
                this.finished = true;
            }
        }
        log.info(this.uuid + " #####Ya100RecordReader local to  socket  lazy subimit" + debugInfo);
    }

    boolean connected = false;
    public String uuid = UUID.randomUUID().toString();

    /**
     * Unlike YdbRecordReader, the SQL and global id go into the same params that are sent over the
     * socket, and the parser is used only to get the column alias names.
     */
    public YdbSocketRecordReader(Ya100InputSplit request) {
        this.request = request;
        this.columnCount = request.info.colsAll.length;
        this.host = request.ip;
        this.port = request.port;
        this.params = new ModifiableSolrParams();
        this.params.set("export.path", "socket");
        if (!request.partition.isEmpty()) {
            this.params.set("ydb.partions.overwirte", request.partition);
        }
        if (!request.task.isEmpty()) {
            this.params.set("ydb.choose.shards", request.task);
        }
        this.params.set("export.socket.sql", request.sql);
        this.params.set(SqlQueryParser.globalIdKey, String.valueOf(request.info.sqlGid));
        this.debugInfo = request.toString() + "\t" + params.toString();
        log.info(this.uuid + " Ya100RecordReader socket  " + debugInfo);
        SqlQueryParser parser = new SqlQueryParser(true);
        parser.parseSql(request.sql, request.info.sqlGid);
        ModifiableSolrParams tmpParams = parser.toSolrParams();
        this.colsAliasNames = StringUtils.join(tmpParams.getParams("ydb.parser.colsaliasnames"), ",");
    }
    int columnCount = 0;
    final Ya100InputSplit request;
    String colsAliasNames = "";
    boolean finished = false;
    long total = Integer.MAX_VALUE;

    public long getTotal() {
        return total;
    }
    StringBuffer buffer = new StringBuffer();
    ObjectArrayHolder rowState = new ObjectArrayHolder();

    /**
     * Each close is guarded separately so one failure does not leave the others open; nulling the
     * fields makes repeated calls skip the closed streams.
     */
    private void closeStreams() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Throwable e) {
            // ignore this exception;
        }
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Throwable e) {
            // ignore this exception;
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void close() {
        this.closeStreams();
    }

    public LongWritable newKey() {
        return new LongWritable();
    }

    public Ya100WriteableBase newValue() {
        return new Ya100WriteableObject(new Object[columnCount]);
    }

    @Override
    public long getPos() {
        return this.pos.get();
    }

    @Override
    public float getProgress() {
        // total comes from the stream header when one is sent; for example, pos 50 and total 99
        // give 50 / 100 = 0.5.
        return 1f * this.pos.get() / (total + 1);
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
        // Once finished, every call closes the streams again and returns false.
        if (finished) {
            closeStreams();
            return false;
        }
        Ya100WriteableObject tmp = (Ya100WriteableObject) val;
        connect();
        try {
            // The key is the 1-based read count, incremented before the read, so the read that
            // hits the end also advances pos.
            key.set(pos.incrementAndGet());
            Object[] row = tmp.getCols();
            // readBatch fills rowState; false means the stream has no more rows.
            if (!session.readBatch(rowState)) {
                finished = true;
                closeStreams();
                return false;
            }
            Object[] cols = Utils.FormatToString(rowState.values, colsAliasNames);
            for (int i = 0; i < row.length; i++) {
                row[i] = cols;
            }
            return true;
        } catch (Throwable e) {
            if (failFast) {
                throw new java.io.IOException(debugInfo, e);
            } else {
                finished = true;
                return false;
            }
        }
    }

    private static DataOutputStream newDataOutput(final Socket s)
            throws IOException {
        OutputStream out = s.getOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        return dataOut;
    }

    private static DataInputStream newDataInput(final Socket s)
            throws IOException {
        InputStream in = s.getInputStream();
        DataInputStream dataIn = new DataInputStream(in);
        return dataIn;
    }
}
