/*
 * A Hive record writer that turns rows into Lucene fields, buffers them and passes batches to an
 * index writer. On close it moves the built index into a partition directory on the Hadoop file
 * system and posts a commit to a master over HTTP. The constructor reads the SQL, ids, columns and
 * table from the JobConf and, unless the table is "ydbpartion", initializes the registry at once.
 * In that dynamic mode the registry is initialized by the first row that names a table, and values
 * come from a JSON column. write flushes when a row or size limit is reached; close flushes the
 * rest, then commits.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100StorageHandler;
import cn.net.zalsaza.ydb.handle.Ya100WriteableObject;
import cn.net.zalsaza.ydb.handle.YdbHttpMaster;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import org.json.JSONException;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.SchemaField;

public class Ya100RecordWriter implements FileSinkOperator.RecordWriter
{
	/**
	 * Gates the per-row info and warning logs; a message is written only when allowlog returns
	 * true.
	 */
	final LogRate rateLimiter = new LogRate(1);
	/**
	 * Buffered row count that triggers a flush in write.
	 */
	final int bufferSize = UniqConfig.INSTANCE().RealTimeDoclistBufferSZ();
	/**
	 * Parallel arrays indexed like columns. In static mode, special columns are read for metadata
	 * but not indexed as fields.
	 */
	final boolean[] jsonColumnFlags, specialColumnFlags, partitionColumnFlags,
			tableNameColumnFlags, pipeColumnFlags;
	/**
	 * Initial capacity of a row's field list: room for two fields per column plus the six system
	 * fields appended in write.
	 */
	final int columnBufferSize;
	final String[] columns;
	/**
	 * Rows waiting for the next flush; after each handoff the list is replaced by a new one rather
	 * than cleared.
	 */
	ArrayList<ArrayList<IndexableField>> bufferedRows = new ArrayList<>();

	/**
	 * Running sum of the string lengths of buffered values, in characters, compared as-is against
	 * maxBufferBytes.
	 */
	Integer bufferedBytes = 0;
	Integer bufferedRowCount = 0;
	final long maxBufferBytes = UniqConfig.INSTANCE()
			.RealTimeDoclistBufferMB();
	String master;
	String tableName = "";
	String tmpPath;
	JobConf jobConf;
	/**
	 * committerId and jobId are digit strings from jobIdFromParts; taskId is the task number
	 * without leading zeros.
	 */
	String committerId, jobId, taskId, sql;

	/**
	 * Starts at the last path component and walks up through its parents, returning the first id
	 * any component yields, or null. For example, /out/job_1_2/x gives "12" from the job_1_2
	 * component.
	 */
	public static String jobIdFromPath(String pathStr)
	{
		Path path = new Path(pathStr);
		while (path != null)
		{
			String part = path.getName();
			String ret = jobIdFromParts(new String[]
			{ part });
			if (ret != null)
			{
				return ret;
			}
			path = path.getParent();
		}
		return null;
	}

	/**
	 * Same upward walk as jobIdFromPath, yielding a task number instead.
	 */
	public static String taskIdFromPath(String pathStr)
	{
		Path path = new Path(pathStr);
		while (path != null)
		{
			String part = path.getName();
			String ret = taskIdFromParts(new String[]
			{ part });
			if (ret != null)
			{
				return ret;
			}
			path = path.getParent();
		}
		return null;
	}

	/**
	 * For each part in order, tries the job_, task_ and attempt_ forms and returns the two digit
	 * groups joined; the first match wins. For example, "job_1500_0007" gives "15000007". find
	 * lets ids inside longer strings match, and since \d* may be empty, "job__" yields "".
	 */
	public static String jobIdFromParts(String[] parts)
	{
		for (String part : parts)
		{
			Matcher matcher = Pattern.compile("job_(\\d*)_(\\d*)").matcher(
					String.valueOf(part));
			if (matcher.find())
			{
				return matcher.group(1) + matcher.group(2);
			}
			matcher = Pattern.compile("task_(\\d*)_(\\d*)_[^_]*_\\d+").matcher(
					String.valueOf(part));
			if (matcher.find())
			{
				return matcher.group(1) + matcher.group(2);
			}

			matcher = Pattern.compile(
					"attempt_(\\d*)_(\\d*)_[^_]*_\\d+_\\d+").matcher(
					String.valueOf(part));
			if (matcher.find())
			{
				return matcher.group(1) + matcher.group(2);
			}
		}
		return null;
	}

	/**
	 * null means nothing matched. An all-zero number stripped to "" becomes "0": "part-00000"
	 * gives "0", while "part-00012" gives "12".
	 */
	public static String taskIdFromParts(String[] parts)
	{
		String taskId = taskIdRawFromParts(parts);
		if (taskId == null)
		{
			return null;
		} else if (taskId.isEmpty())
		{
			return "0";
		} else
		{
			return taskId;
		}
	}

	/**
	 * Each pattern captures the digits after the last separator reached by backtracking, then
	 * strips leading zeros. For example, "attempt_1_2_m_000003_0" gives "3".
	 */
	private static String taskIdRawFromParts(String[] parts)
	{
		for (String part : parts)
		{
			Matcher matcher = Pattern.compile("part[-_]*.*[-_](\\d*)").matcher(
					String.valueOf(part));
			if (matcher.find())
			{
				return matcher.group(1).trim().replaceAll("^0*", "");
			}
			matcher = Pattern.compile("task_\\d+_\\d+_[^_]*_(\\d*)").matcher(
					String.valueOf(part));
			if (matcher.find())
			{
				return matcher.group(1).trim().replaceAll("^0*", "");
			}
			matcher = Pattern.compile(
					"attempt_\\d+_\\d+[-_]*.*[-_](\\d*)_\\d*").matcher(
					String.valueOf(part));
			if (matcher.find())
			{
				return matcher.group(1).trim().replaceAll("^0*", "");
			}
		}
		return null;
	}

	boolean truncateFlag = false;
	boolean dynamicPartitionMode = false;

	private IndexWriterConfig2 registry = new IndexWriterConfig2();

	long startTime = MillisecondClock.CLOCK.now();

	public Ya100RecordWriter(JobConf jobConf, Path outPutpath,
			Properties properties, Progressable progressable)
	{
		startTime = MillisecondClock.CLOCK.now();
		try
		{
			sql = jobConf.get("ya100.output.sql", "");
			// True when the lowercased SQL is an INSERT OVERWRITE TABLE statement; it is sent as
			// ydb_truncate on commit. DOTALL lets the statement span lines.
			truncateFlag = Pattern
					.compile("\\s*insert\\s+overwrite\\s+table\\s*.+",
							Pattern.DOTALL)
					.matcher(sql.toLowerCase()).matches();
			// Prefers ya100.committer.id, then the job and task ids, since the first match wins.
			// The "empty" defaults never match, so null means none was set.
			committerId = jobIdFromParts(new String[]
			{
					jobConf.get("ya100.committer.id", "empty"),
					jobConf.get("mapreduce.job.id", "empty"),
					jobConf.get("mapred.job.id", "empty"),
					jobConf.get("mapreduce.task.id", "empty") });
			jobId = jobIdFromParts(new String[]
			{ jobConf.get("mapreduce.job.id", "empty"),
					jobConf.get("mapred.job.id", "empty"),
					jobConf.get("mapreduce.task.id", "empty") });
			// Falls back to an id found in the output path.
			if (committerId == null)
			{
				committerId = jobIdFromPath(Utils.pathToString(outPutpath));
			}
			taskId = taskIdFromParts(new String[]
			{ jobConf.get("mapreduce.task.id", "empty") });
			if (taskId == null)
			{
				taskId = taskIdFromPath(Utils.pathToString(outPutpath));
			}
			this.jobConf = jobConf;

			String[] cols = null;
			// realcolumns is only logged. Column names come from the schema property, or from the
			// table mapping when no schema is set.
			String realcolumns = jobConf.get("columns",
					properties.getProperty("columns"));
			cols = YdbSqlUtils.splitColumnNames(jobConf.get(
					Ya100StorageHandler.YA100_SCHEMA,
					jobConf.get(Ya100StorageHandler.YA100_TABLEMAPPING)));
			LOG.info(Arrays.toString(cols) + ",\r\n" + realcolumns);

			String schemaString = jobConf.get(Ya100StorageHandler.YA100_SCHEMA,
					properties.getProperty(Ya100StorageHandler.YA100_SCHEMA));
			master = jobConf.get(Ya100StorageHandler.YA100_MASTER,
					properties.getProperty(Ya100StorageHandler.YA100_MASTER));
			tableName = jobConf.get(Ya100StorageHandler.YA100_TABLE,
					properties.getProperty(Ya100StorageHandler.YA100_TABLE));
			// With no columns, every flag array below is empty.
			cols = (cols == null || cols.length == 0) ? new String[]
			{} : cols;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			// Temporary index directory under the output path, named with a second-resolution
			// timestamp and StormUtils.uuidLong(); close renames it into the partition.
			tmpPath = Utils.pathToString(new Path(outPutpath, "ya100_"
					+ sdf.format(new Date(MillisecondClock.CLOCK.now())) + "_"
					+ StormUtils.uuidLong()));

			columns = cols;
			columnBufferSize = cols.length * 2 + 6;
			tableNameColumnFlags = new boolean[columns.length];
			specialColumnFlags = new boolean[columns.length];
			partitionColumnFlags = new boolean[columns.length];
			pipeColumnFlags = new boolean[columns.length];
			jsonColumnFlags = new boolean[columns.length];
			// ydbpartion, ya100_pipe and ydb_insert_json_s are special. ydbtablename is flagged
			// but not special, so in static mode its value is also indexed.
			for (int ii = 0; ii < columns.length; ii++)
			{
				boolean special = false;
				partitionColumnFlags[ii] = columns[ii]
						.equals("ydbpartion");
				pipeColumnFlags[ii] = columns[ii].equals("ya100_pipe");
				jsonColumnFlags[ii] = columns[ii].equals("ydb_insert_json_s");
				tableNameColumnFlags[ii] = columns[ii]
						.equals("ydbtablename");
				if (columns[ii].equals("ydbpartion"))
				{
					special = true;
				}
				if (columns[ii].equals("ya100_pipe"))
				{
					special = true;
				}
				if (columns[ii].equals("ydb_insert_json_s"))
				{
					special = true;
				}
				specialColumnFlags[ii] = special;
			}

			// Table name "ydbpartion" selects dynamic mode, which leaves the registry
			// uninitialized until write sees a row naming the real table.
			if ("ydbpartion".equals(tableName))
			{
				dynamicPartitionMode = true;
			} else
			{
				dynamicPartitionMode = false;
				registry.init(master, tableName, schemaString, tmpPath,
						columns, specialColumnFlags);
			}
		} catch (Throwable e)
		{
			// Reported, then rethrown unchanged.
			HeartBeatRunTimeSqlWarnExceptions.reportException(
					"Ya100RecordWriter_init", e);
			throw e;
		}
	}

	/**
	 * Counts every non-null row given to write, including rows later dropped; close commits only
	 * when it is positive.
	 */
	AtomicLong recordCounter = new AtomicLong(0);
	/**
	 * partition and deleteQuery keep the last non-null value seen in their columns. In dynamic
	 * mode they are read only while the registry is uninitialized.
	 */
	String partition = "ydb_default_partion";
	String deleteQuery = null;
	/**
	 * End time of the previous flush, used for the intervals logged at each flush.
	 */
	long lastFlushTime = MillisecondClock.CLOCK.now();

	@Override
	public void write(Writable w) throws IOException
	{
		try
		{
			// Null rows are neither counted nor buffered.
			if (w == null)
			{
				return;
			}
			recordCounter.incrementAndGet();
			Object[] values = ((Ya100WriteableObject) w).getCols();

			int lengthCount = 0;
			ArrayList<IndexableField> fields = null;
			// While the registry is uninitialized, each row is scanned for partition, pipe query
			// and a non-blank table name. The first such name initializes the registry with an
			// empty schema string. Rows that leave fields null are dropped by the check below.
			if (dynamicPartitionMode)
			{
				if (registry.isInitialized() == false)
				{
					for (int ii = 0; ii < values.length
							&& ii < columns.length; ii++)
					{
						if (partitionColumnFlags[ii] && values[ii] != null)
						{
							partition = String.valueOf(values[ii]);
						}
						if (pipeColumnFlags[ii] && values[ii] != null)
						{
							deleteQuery = String.valueOf(values[ii]);
						}
						if (tableNameColumnFlags[ii] && values[ii] != null)
						{
							String tableNameT = String.valueOf(values[ii])
									.trim();
							if (tableNameT.length() > 0)
							{
								registry.init(master, tableNameT, "", tmpPath,
										columns, specialColumnFlags);
							}
						}
					}
				}
				// Each non-null JSON column adds fields for every key the registry resolves.
				// Unknown keys and per-key failures are only reported and logged under the rate
				// limiter, so one bad key does not fail the row. Invalid JSON text itself still
				// throws.
				if (registry.isInitialized())
				{
					for (int ii = 0; ii < values.length
							&& ii < columns.length; ii++)
					{
						if (jsonColumnFlags[ii] && values[ii] != null)
						{
							String vi = String.valueOf(values[ii]);
							JSONObject json = new JSONObject(vi);

							// Sized to the first JSON column's key count. A row with no non-null
							// JSON column keeps fields null.
							if (fields == null)
							{
								fields = new ArrayList<IndexableField>(
										json.length());
							}

							for (Iterator<String> keys = json.keys(); keys
									.hasNext();)
							{
								String keyi = keys.next();
								try
								{
									SchemaField field = registry.getField(keyi);
									if (field != null)
									{
										fields.addAll(field.createFields(
												json.getString(keyi), 1.0f));
									} else if (rateLimiter.allowlog())
									{
										HeartBeatRunTimeSqlWarnExceptions
												.reportException(
														"Ya100RecordWriter",
														"Ya100RecordWriter "
																+ keyi
																+ " is null");
										LOG.info("createFields  " + keyi
												+ " is null");
									}
								} catch (Throwable t)
								{
									if (rateLimiter.allowlog())
									{
										HeartBeatRunTimeSqlWarnExceptions
												.reportException(
														"Ya100RecordWriter", t);
										LOG.info("createFields  " + keyi, t);
									}
								}
							}
							// For JSON rows the size estimate is the length of the whole JSON
							// text, not of the extracted values.
							lengthCount += vi.length();
						}
					}
				}
			} else
			{
				// Each non-special, non-null value is indexed with the registry field at the same
				// index, so selectedFields must line up with columns.
				fields = new ArrayList<IndexableField>(columnBufferSize);
				for (int ii = 0; ii < values.length && ii < columns.length; ii++)
				{
					if (partitionColumnFlags[ii] && values[ii] != null)
					{
						partition = String.valueOf(values[ii]);
					}
					if (pipeColumnFlags[ii] && values[ii] != null)
					{
						deleteQuery = String.valueOf(values[ii]);
					}
					if (specialColumnFlags[ii] == false && values[ii] != null)
					{
						lengthCount += String.valueOf(values[ii]).length();
						fields.addAll(registry.selectedFields[ii].createFields(
								values[ii], 1.0f));
					}
				}
			}
			// Dropped rows leave bufferedBytes and bufferedRowCount unchanged.
			if (fields == null)
			{
				return;
			}
			this.bufferedBytes = this.bufferedBytes + lengthCount;

			// Appends six system fields to every row: a segment uuid, the current time as
			// yyyyMMddHHmmss, the debug ip, a pid-total-current string, the current worker index
			// and the row's character length.
			fields.addAll(registry.segUuidField.field.createFields(YdbImport.seg_uuid(), 1.0f));
			fields.addAll(registry.ydbTimeField.field
					.createFields(
							DateFormat.get_yyyyMMddHHmmss().format(
									new Date(MillisecondClock.CLOCK.now())), 1.0f));
			fields.addAll(registry.localIpField.field.createFields(
					Utils.getDebugIp(), 1.0f));

			fields.addAll(registry.localPidField.field.createFields(Utils.getPid()
					+ "-" + PartitionRegistry.getTotal() + "-"
					+ PartitionRegistry.getCurrent(), 1.0f));

			fields.addAll(registry.workerIndexField.field.createFields(
					PartitionRegistry.getCurrent(), 1.0f));

			fields.addAll(registry.ydbSizeField.field.createFields(lengthCount, 1.0f));

			if (rateLimiter.allowlog())
			{
				LOG.info("processItem  " + fields.toString());
			}

			this.bufferedRows.add(fields);
			this.bufferedRowCount = this.bufferedRowCount + 1;

			// Either limit triggers a flush. For example, with bufferSize 1000, the 1000th row
			// flushes even if bufferedBytes is small.
			if (this.bufferedRowCount >= bufferSize
					|| this.bufferedBytes >= maxBufferBytes)
			{
				long flushBegin = MillisecondClock.CLOCK.now();

				// Passes the whole batch and its size total to the index writer, together with a
				// FlushCallback.
				registry.writer.addIndexableDocs(
						this.bufferedRows, this.bufferedBytes,
						new FlushCallback(this));

				// The new list's capacity is the previous batch size, capped at bufferSize + 3.
				int initialSZ = Math.min(bufferedRows.size(), bufferSize + 3);
				bufferedRows = new ArrayList<ArrayList<IndexableField>>(
						initialSZ);

				long flushEnd = MillisecondClock.CLOCK.now();

				// diff runs from the previous flush end to this flush end, and diff2 to this flush
				// start, so diff - diff2 is the handoff time.
				long diff = flushEnd - lastFlushTime;
				long diff2 = flushBegin - lastFlushTime;
				LOG.info("ya100flush " + bufferedRowCount + "@" + bufferSize
						+ "," + bufferedBytes + "@" + maxBufferBytes
						+ ",diff:" + diff + "@" + diff2);
				lastFlushTime = flushEnd;
				this.bufferedBytes = 0;
				this.bufferedRowCount = 0;
			}
		} catch (Throwable e)
		{
			HeartBeatRunTimeSqlWarnExceptions.reportException(
					"Ya100RecordWriter_init", e);
			// Any failure, including a JSON parse error, is reported and rethrown as IOException.
			throw new IOException(e);
		}
	}

	public static String toCleanString(Object in)
	{
		// String.valueOf turns null into "null" before cleaning.
		return StringUtils.proximity_forbuild(String.valueOf(in));
	}

	@Override
	public void close(boolean abort) throws IOException
	{
		try
		{
			// An uninitialized registry means nothing was written, as in dynamic mode with no
			// table-name row, so nothing is committed.
			if (registry.isInitialized() == false)
			{
				return;
			}
			// Remaining rows go out as a final batch with a CloseCallback. The writer then waits
			// for pending work, flushes, syncs its log and closes before the index directory is
			// moved.
			if (this.bufferedRows.size() > 0)
			{
				{
					registry.writer.addIndexableDocs(
							this.bufferedRows, this.bufferedBytes,
							new CloseCallback(this));
				}
			}
			registry.writer.waitAllPending();
			registry.writer.flushBuffer();

			registry.writer.resetAndSyncLog();
			registry.writer.close();
			// An aborted task stops after closing the writer and leaves the temporary index
			// uncommitted.
			if (abort)
			{
				return;
			}

			// Timing record with the global request id and the milliseconds since construction.
			LinkedHashMap<String, String> extras = new LinkedHashMap<String, String>();
			extras.put("reqid_syn", jobConf.get(SqlQueryParser.globalIdKey, "0"));
			extras.put("timelen_lyn",
					String.valueOf(MillisecondClock.CLOCK.now() - startTime));

			SyslogDataReceiver.enqueue("SQL", "Ya100RecordWriter", "timelen",
					String.valueOf(sql), extras);
			// A null or blank master, or the text "null", means the index is built but never
			// committed.
			if (master == null || master.trim().length() <= 0
					|| master.trim().toLowerCase().equals("null"))
			{
				return;
			}

			if (recordCounter.get() > 0)
			{
				// A blank partition falls back to the default name.
				if (partition == null || partition.trim().isEmpty())
				{
					partition = "ydb_default_partion";
				}
				FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE()
						.getConfCache());
				fs.mkdirs(new Path(IndexPaths.tablePath(registry.schemaPath,
						partition)));
				// The part index is taken modulo executorNum times executorCores, with cores
				// capped by configuration.
				int executorNum = SplitPlanner.getExecutorNum(jobConf);
				int executorCores = Math.min(
						SplitPlanner.getCoreNum(jobConf),
						UniqConfig.INSTANCE().Ya100ExecutorCoresMax());
				int totalExecutorCores = executorNum * executorCores;
				int index = computeIndex(taskId, committerId,
						totalExecutorCores);

				// The commit directory sits under the partition's part directory and is named from
				// the ids plus StormUtils.uuidLong(); the temporary index is renamed into it as
				// "index".
				Path indexPath = new Path(IndexPaths.partPath(
						registry.schemaPath, partition, index),
						RealTimeDirectory.tmpCommitDirPrefix + jobId + "_"
								+ committerId + "_" + taskId + "_"
								+ StormUtils.uuidLong());
				fs.mkdirs(indexPath);
				fs.rename(new Path(tmpPath), new Path(indexPath, "index"));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

				// init_ts records, through writeUTF, the time as yyyyMMddHHmmss.
				FSDataOutputStream writer = fs.create(new Path(indexPath,
						"init_ts"));
				writer.writeUTF(sdf.format(new Date(MillisecondClock.CLOCK
						.now())));

				writer.close();

				// Commit payload; ydb_uniqkey jobId_committerId_taskId identifies this task's
				// output. A JSONException is swallowed, so a partly filled payload is still sent.
				JSONObject jsc = new JSONObject();
				try

				{
					jsc.put("ydb_uniqkey", jobId + "_" + committerId + "_"
							+ taskId);
					jsc.put("ydb_tablename", registry.schemaPath);
					jsc.put("ydb_partion", partition);
					jsc.put("ydb_index", index);
					jsc.put("ydb_tmp", indexPath);
					jsc.put("ydb_truncate", truncateFlag);
					jsc.put("ydb_sql", sql);
					jsc.put("ydb_debug", executorNum + "@" + executorCores
							+ "@" + totalExecutorCores + "@" + committerId);

					jsc.put("ydb_delete_query", YdbSqlUtils
							.normalizeQuotes(deleteQuery == null ? ""
									: deleteQuery));
				} catch (JSONException e)
				{
				}

				// Up to 600 attempts, each followed by a 60-120 second random wait on failure; an
				// IOException is thrown after the last one fails.
				int tryNum = 600;
				boolean committed = false;

				// keep asking the master to commit until it reports success
				for (int ii = 0; ii < tryNum; ii++)
				{
					// Re-read on each attempt through YdbHttpMaster.get(); this local shadows the
					// master field checked above.
					String master = YdbHttpMaster.get();

					String result = YdbSqlUtils.sendPost(
							"http://" + master + "/ydbcommit",
							"json="
									+ URLEncoder.encode(jsc.toString(), "utf-8")
									+ "&jobid=" + committerId + "&taskid="
									+ taskId + "&ydbindex=" + index).trim();
					LOG.info("addindeSql:" + result + "@" + result);
					LOG.info("http://"
							+ master
							+ "/ydbcommit?json="
							+ URLEncoder.encode(jsc.toString(), "utf-8")
							+ "&jobid=" + committerId + "&taskid=" + taskId
							+ "&ydbindex=" + index);
					// Any response containing "success" counts as a commit.
					if (result.indexOf("success") >= 0)
					{
						committed = true;
						break;
					} else
					{
						try
						{
							// An interrupt is ignored and the retries continue.
							Thread.sleep((long) (60000 + Math.random() * 60000));
						} catch (InterruptedException e)
						{
						}
					}
				}
				if (!committed)
				{
					throw new IOException("ydbcommit failed after " + tryNum
							+ " attempts");
				}

			} else
			{
				// With zero rows nothing is committed; the empty run is only reported.
				HeartBeatRunTimeSqlWarnExceptions.reportException(
						"Ya100RecordWriter_linesCount", "linesCount=0 " + sql);
			}
		} catch (Throwable e)
		{
			HeartBeatRunTimeSqlWarnExceptions.reportException(
					"Ya100RecordWriter_init", e);
			throw e;
		}
	}

	/**
	 * Parses both ids with Utils.parseLong, adds them, reduces modulo num and takes the absolute
	 * value, so num must be nonzero. For example, committerId "15000007" and taskId "3" with num 8
	 * give 15000010 % 8 = 2.
	 */
	public static int computeIndex(String taskId, String jobIdcommitkey,
			int num)
	{
		return (int) Math.abs((Utils.parseLong(jobIdcommitkey) + Utils
				.parseLong(taskId)) % num);
	}

	private static Logger LOG = Logger.getLogger("Ya100RecordWriter");

};
