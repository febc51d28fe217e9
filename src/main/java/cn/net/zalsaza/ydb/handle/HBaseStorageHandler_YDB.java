/*
 * Hive HBase storage handler that replaces the output format with its own wrapper. The wrapper
 * creates Hive's HiveHBaseTableOutputFormat by reflection on first use and passes each call to it.
 * It also adapts the mapred RecordWriter that results to Hive's RecordWriter interface.
 */
package cn.net.zalsaza.ydb.handle;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.hbase.HBaseStorageHandler;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator.RecordWriter;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseStorageHandler_YDB extends HBaseStorageHandler {
    public static Logger LOG = LoggerFactory.getLogger("HBaseStorageHandler_YDB");

    /**
     * Hive asks the handler for its output format class, so writes to these tables go through the
     * nested wrapper below.
     */
    public Class<? extends OutputFormat> getOutputFormatClass() {
        return YDB_HiveHBaseTableOutputFormat.class;
    }

    public static class YDB_HiveHBaseTableOutputFormat implements HiveOutputFormat<Object, Object> {
        /**
         * Null until init succeeds. Each wrapper instance holds its own delegate.
         */
        OutputFormat                                   format = null;

        /**
         * Synchronized so that the delegate is created only once per instance. If loading fails,
         * the error is only logged and format stays null, so the next init call tries again.
         */
        public synchronized void init() {
            if (format == null) {
                try {
                    format = (OutputFormat) Class.forName("org.apache.hadoop.hive.hbase.HiveHBaseTableOutputFormat").newInstance();
                    LOG.info("format " + format.getClass().getName());
                } catch (Throwable e) {
                    LOG.error("YDB_HiveHBaseTableOutputFormat", e);
                }
            }
        }

        public org.apache.hadoop.mapred.RecordWriter<Object, Object> getRecordWriter(FileSystem ignored, JobConf job, String name, Progressable progress) throws IOException {
            init();
            return format.getRecordWriter(ignored, job, name, progress);
        }

        public void checkOutputSpecs(FileSystem ignored, JobConf job) throws IOException {
            init();
            format.checkOutputSpecs(ignored, job);
        }

        public RecordWriter getHiveRecordWriter(JobConf conf, Path finalOutPath, Class<? extends Writable> valueClass, boolean isCompressed, Properties tableProperties, Progressable progress) throws IOException {
            // The record name is the last component of the final output path, and the file system
            // comes from the job configuration.
            final org.apache.hadoop.mapred.RecordWriter<Object, Object> writer = getRecordWriter(FileSystem.get(conf), conf, finalOutPath.getName(), progress);
            return new RecordWriter() {
                public void write(Writable w) throws IOException {
                    // Only the value is written. The key passed to the delegate is always null.
                    writer.write(null, w);
                }

                public void close(boolean abort) throws IOException {
                    writer.close(null);
                }

            };
        }
    }

}
