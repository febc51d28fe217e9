/*
 * Hive output format whose record writer accepts rows and discards them, and does nothing on
 * close. Hive writes through it succeed, but the writer itself produces no output.
 */
package cn.net.zalsaza.ydb.handle;

import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator.RecordWriter;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Progressable;

public class PagingOutputFormat<K extends WritableComparable, V extends Class<? extends Writable>> extends TextOutputFormat<K, V> implements HiveOutputFormat<K, V> {

    @Override
    public RecordWriter getHiveRecordWriter(JobConf conf, Path path, Class<? extends Writable> valueClass, boolean isCompressed, Properties properties, Progressable progress) {
        // The anonymous writer keeps no state and ignores every parameter passed to this method.
        RecordWriter writer = new RecordWriter() {

            @Override
            public void write(Writable writable) {

            }

            @Override
            public void close(boolean abort) {

            }
        };
        return writer;
    }

}
