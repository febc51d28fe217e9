/*
 * Hive output format whose record writer comes from Ya100WriterFactory, built from the job, output
 * path, table properties and progress callback. valueClass and isCompressed are not passed on.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.blockcache.YdbSqlUtils;
import cn.net.zalsaza.blockcache.Ya100WriterFactory;

import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Progressable;

public class Ya100HiveOutputFormat<K extends WritableComparable, V extends Class<? extends Writable>>
extends TextOutputFormat<K, V> implements HiveOutputFormat<K, V>{

	@Override
  public FileSinkOperator.RecordWriter getHiveRecordWriter(
      JobConf job,
      Path finalOutPath,
      Class<? extends Writable> valueClass,
      boolean isCompressed,
      Properties tableProperties,
      Progressable progress) {
	  // Runs before the factory call, so the writer is built from the job configuration as
	  // initJobConf leaves it.
	  YdbSqlUtils.initJobConf(job);
	  return Ya100WriterFactory.getRecordWriter(job, finalOutPath,tableProperties,progress);
  }
}
