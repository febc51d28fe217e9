/*
 * Hive input format that plans splits and chooses a record reader for each one. getSplits
 * configures the job and assigns a SQL id. It then picks a planner: executor-based for internal
 * table names, file locality when a schema property is set, and otherwise the default YDB planner.
 * getRecordReader prepares the split. For internal tables it starts the real-time worker and
 * returns a SplitRecordReader. Otherwise it reads in-process when the split's executor, process,
 * host and IP all match this JVM and socket debugging is off, and over a socket when they do not.
 * Any failure is reported to the heartbeat exception log and rethrown as IOException.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.ColsInfo;
import cn.net.zalsaza.blockcache.RealTimeWorker;
import cn.net.zalsaza.blockcache.Ya100InputSplit;
import cn.net.zalsaza.blockcache.Ya100SocketRecordReader;
import cn.net.zalsaza.blockcache.SqlQueryParser;
import cn.net.zalsaza.blockcache.InputFormatInit;
import cn.net.zalsaza.blockcache.SparkHelper;
import cn.net.zalsaza.blockcache.SplitRecordReader;
import cn.net.zalsaza.blockcache.SplitPlanner;
import cn.net.zalsaza.blockcache.Ya100InputSplit2;
import cn.net.zalsaza.blockcache.YdbRecordReader2;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;
import org.apache.spark.SparkEnv;

@SuppressWarnings("deprecation")
public class Ya100HiveTableInputFormat implements InputFormat<LongWritable, Ya100WriteableBase>
{
	private static Logger LOG = Logger.getLogger("Ya100HiveTableInputFormat");
    
	/**
	 * Reads the id from the Spark environment, logs it, and maps "driver" to "1" through
	 * toExecutorId.
	 */
	public static String executorId() {
		SparkEnv env = SparkHelper.getSparkEnv();
		LOG.info("env.executorId():" + env.executorId());
		return toExecutorId(env.executorId());
	}

	/** In local mode the driver runs the tasks: it stands as executor 1. */
	public static String toExecutorId(String executorId) {
		return "driver".equals(executorId) ? "1" : executorId;
	}
	
	public void startRealTimeWork(Ya100InputSplit2 ydbSplit2,ColsInfo info,String index) {
		// Starts the worker only on the executor whose id equals the split's table value; any
		// other executor just logs the mismatch.
		if(ydbSplit2.table.equals(executorId())) {
			LOG.info("startRealTimeWork succ " + ydbSplit2.table + "==" + executorId());
			RealTimeWorker.getInstance(info.getNumExecuter(),info.getCores(),index,"RecordReader");
		}else {
			LOG.info("startRealTimeWork fail " + ydbSplit2.table + "!=" + executorId());
		}
	}
	
	public RecordReader<LongWritable, Ya100WriteableBase> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
		      throws IOException {
		// Preparation runs for every split type, before any branch.
		InputFormatInit.prepareRecordReader(split,job,reporter);
		if(split instanceof Ya100InputSplit2) {
			Ya100InputSplit2 ydbSplit2 = (Ya100InputSplit2)split;
			String ydbTb = job.get(Ya100StorageHandler.YA100_TABLE);			
			// indexOf makes this a substring match, so any table name that contains the internal
			// name takes this branch.
			if(ydbTb.indexOf(Ya100StorageHandler.YDB_INTERNAL_TABLENAME) >= 0) {
				LOG.info("getRecordReader heartbeat :" + split);
				startRealTimeWork(ydbSplit2,ydbSplit2.info,ydbSplit2.getIndex());
				// Internal-table splits end here and never reach the local or socket readers.
				return new SplitRecordReader(ydbSplit2);
			}
			// Other tables start the worker only when the split requests it, and then go on to
			// normal reader selection.
			if(ydbSplit2.info.isNeedYdbHb) {
				LOG.info("getRecordReader isNeedYdbHb :" + split);
				startRealTimeWork(ydbSplit2,ydbSplit2.info,ydbSplit2.getIndex());
			}
		}
		boolean ydbDebug = UniqConfig.INSTANCE().ya100SocketDebug();
		if(split instanceof Ya100InputSplit2) {
			LOG.info("getRecordReader ya100 Ya100FileRecordReader:" + split);
			Ya100InputSplit2 ydbSplit2 = (Ya100InputSplit2)split;
			// Local reading needs all four to match: the split's table value against the executor
			// id, cluster against process id, host, and IP.
			boolean islocal =  ((ydbSplit2.table.equals(executorId()))
					&& ydbSplit2.cluster.equals(YdbWorkInfo.pid())
					&& ydbSplit2.host.equals(YdbWorkInfo.hostname())
					&& ydbSplit2.ip.equals(YdbWorkInfo.localIp()));
			// The debug flag forces the socket reader even when every field matches; the other
			// branch folds the same check into islocal.
			if(islocal && !ydbDebug) {
				LOG.info("ya100 local Ya100FileRecordReader:" + split);
				try {
					return new YdbRecordReader2(ydbSplit2);
				}catch(Throwable ex) {
					LOG.info("ya100 local error " + split,ex);
					HeartBeatRunTimeSqlWarnExceptions.reportException("Ya100LocalRecordReader", ex);
					throw new IOException(ex);
				}
			}else {
				LOG.info("ya100 socket Ya100FileRecordReader:" + split);
				try {
					return new Ya100SocketRecordReader(ydbSplit2);
				}catch(Throwable ex) {
					LOG.info("ya100 error " + split,ex);
					HeartBeatRunTimeSqlWarnExceptions.reportException("Ya100SocketRecordReader", ex);
					throw new IOException(ex);
				}
			}
		}else {
			// Any split that is not a Ya100InputSplit2 must be a Ya100InputSplit, or this cast
			// throws ClassCastException.
			Ya100InputSplit ydbSplit = (Ya100InputSplit) split;
			boolean islocal =  !ydbDebug
					&& ydbSplit.execId.equals(executorId())
					&& ydbSplit.processId.equals(YdbWorkInfo.pid())
					&& ydbSplit.host.equals(YdbWorkInfo.hostname())
					&& ydbSplit.ip.equals(YdbWorkInfo.localIp());
			if(islocal) {
				LOG.info("ydb local Ya100FileRecordReader:" + split);
				try {
					return new YdbRecordReader2(ydbSplit);
				}catch(Throwable ex) {
					LOG.info("ydb error " + split,ex);
					HeartBeatRunTimeSqlWarnExceptions.reportException("Ya100LocalRecordReader", ex);
					throw new IOException(ex);
				}
			}else {
				LOG.info("ydb socket Ya100RecordReader:" + split);
				try {
					return new Ya100SocketRecordReader(ydbSplit);
				}catch(Throwable ex) {
					LOG.info("ydb local error " + split,ex);
					HeartBeatRunTimeSqlWarnExceptions.reportException("Ya100SocketRecordReader", ex);
					throw new IOException(ex);
				}
			}
		}
	}

	public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
		try {
			// Job setup and the SQL id are assigned before the table property is read and before
			// any planner runs.
			InputFormatInit.configureJob(job, numSplits);
			SqlQueryParser.initSqlId(job);
			String ydbTb = job.get(Ya100StorageHandler.YA100_TABLE);
			// The order sets precedence: an internal name wins even when a schema is also set.
			if(ydbTb.indexOf(Ya100StorageHandler.YDB_INTERNAL_TABLENAME) >= 0) {
				return SplitPlanner.getSplitsOnExecutors(job,numSplits);
			}
			String newTb = job.get(Ya100StorageHandler.YA100_SCHEMA);
			if(newTb != null) {
				return SplitPlanner.getSplitsByFileLocality(job,numSplits);
			}
			return SplitPlanner.getSplitsByYdb(job,numSplits);
		}catch(Throwable ex) {
			HeartBeatRunTimeSqlWarnExceptions.reportException("getSplits", ex);
		    throw new IOException(ex);
		}
	}
}
