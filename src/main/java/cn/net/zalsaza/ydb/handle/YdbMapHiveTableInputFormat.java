/*
 * Plans splits through SplitPlanner over HTTP and picks a record reader for each split.
 * getRecordReader uses an in-process YdbRecordReader only when socket debug is off and the split's
 * executor id, process id, host and ip all match the current worker. In every other case it uses a
 * YdbSocketRecordReader. Reader construction and split planning failures are reported to
 * HeartBeatRunTimeSqlWarnExceptions under a fixed label and rethrown wrapped in IOException.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.Ya100InputSplit;
import cn.net.zalsaza.blockcache.YdbRecordReader;
import cn.net.zalsaza.blockcache.YdbSocketRecordReader;
import cn.net.zalsaza.blockcache.SqlQueryParser;
import cn.net.zalsaza.blockcache.InputFormatInit;
import cn.net.zalsaza.blockcache.SplitPlanner;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class YdbMapHiveTableInputFormat
		implements
		InputFormat<LongWritable, Ya100WriteableBase> {
	private static Logger LOG = Logger.getLogger("YdbMapHiveTableInputFormat");

	@SuppressWarnings("unchecked")
	@Override
	public RecordReader<LongWritable, Ya100WriteableBase> getRecordReader(
			InputSplit split, JobConf job, Reporter reporter) {
		try {
			// Preparation runs before the cast and the reader choice, for both reader kinds.
			InputFormatInit.prepareRecordReader(split, job, reporter);
			boolean socketDebug = UniqConfig.INSTANCE().ya100SocketDebug();
			Ya100InputSplit inputSplit = (Ya100InputSplit) split;
			// All four identity fields must match the current process. Any mismatch, or socket
			// debug switched on, sends the split down the socket path even on the same host.
			if (!socketDebug
					&& inputSplit.execId
							.equals(Ya100HiveTableInputFormat.executorId())
					&& inputSplit.processId
							.equals(YdbWorkInfo.pid())
					&& inputSplit.host
							.equals(YdbWorkInfo.hostname())
					&& inputSplit.ip
							.equals(YdbWorkInfo.localIp())) {

				LOG.info("ydb local Ya100FileRecordReader:" + split);
				YdbRecordReader ret;
				try {
					ret = new YdbRecordReader(inputSplit);
				} catch (Throwable e) {
					LOG.info("ydb error " + split, e);
					// The label names the reader kind, so the local and socket failures can be
					// told apart in the report.
					HeartBeatRunTimeSqlWarnExceptions.reportException(
							"YdbMapLocalRecordReader", e);
					throw new IOException(e);
				}
				// The reader is cast unchecked to the declared key and value types.
				return (RecordReader<LongWritable, Ya100WriteableBase>) ret;
			} else {
				LOG.info("ydb socket Ya100RecordReader:" + split);
				YdbSocketRecordReader ret;
				try {
					ret = new YdbSocketRecordReader(inputSplit);
				} catch (Throwable e) {
					LOG.info("ydb local error " + split, e);
					HeartBeatRunTimeSqlWarnExceptions.reportException(
							"YdbMapSocketRecordReader", e);
					throw new IOException(e);

				}
				return (RecordReader<LongWritable, Ya100WriteableBase>) ret;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int i) {
		try {
			// Job configuration and SQL id setup must come before the HTTP split request. Only
			// failures of that request are reported under getSplits; earlier ones propagate
			// unreported.
			InputFormatInit.configureJob(jobConf, i);
			SqlQueryParser.initSqlId(jobConf);
			try {
				return SplitPlanner.getSplitsByHttp(jobConf, i);
			} catch (Throwable e) {
				HeartBeatRunTimeSqlWarnExceptions.reportException("getSplits",
						e);
				throw new IOException(e);
			}
		} catch (Throwable e) {
			// The IOException wrapper, or any other failure, leaves unchanged even though the
			// method declares no checked exceptions.
			throw sneakyThrow(e);
		}
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
