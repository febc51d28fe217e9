/*
 * Gives Hive a record writer for a table output path, after loading settings from the job
 * configuration and making sure the singleton worker server and its reporting thread are running.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

public class Ya100WriterFactory {
	private static Logger LOG = Logger.getLogger("Ya100Writer");

	public static FileSinkOperator.RecordWriter getRecordWriter(
			JobConf jc,
			Path finalOutPath,
			Properties tableProperties, Progressable progress) {
		
		UniqConfig.initByHadoopConf(jc);
		
		Ya100WorkerServer
				.getInstance();
		
		return new Ya100RecordWriter(jc, finalOutPath, tableProperties, progress);
	}
}
