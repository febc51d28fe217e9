/*
 * Drives one task's heartbeat. Each heartBeat call takes one table partition from a work deque,
 * gets its document count and on-disk size, stores them in a per-table map, and sends that table's
 * whole map to the cluster. The deque is refilled in two stages: first a list of (table, day)
 * pairs built from the schema directory, then the partitions each pair selects from the index
 * directory. Table lists, partition lists, counts and du sizes all go through AsyncGet caches with
 * randomized spans. Counting and du are also throttled by timestamps, and a throttled count puts
 * its partition back at the head of the deque.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.AsyncGet.CachePoolTimer;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.LruMap;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.write.FileJournalManager;
import cn.net.zalsaza.blockcache.IndexPaths;
import cn.net.zalsaza.blockcache.IndexSearcherHandle;
import cn.net.zalsaza.blockcache.SchemaPaths;
import cn.net.zalsaza.blockcache.YdbApi;
import cn.net.zalsaza.blockcache.YdbWorkerServer;

import com.alipay.bluewhale.core.cluster.YdbTaskInfo;
import com.alipay.bluewhale.core.cluster.YdbTaskInfo.ShardCount;
import com.alipay.bluewhale.core.cluster.YdbTaskInfo.ShardStat;

import backtype.storm.utils.Storm_Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskHeatbeat {
	public static Logger LOG = LoggerFactory.getLogger("TaskHeatbeat");
	int taskId;
	/**
	 * Construction time, sent unchanged in every YdbTaskInfo this instance builds.
	 */
	private long startTs=System.currentTimeMillis();
	TaskHeatbeatCheck hbcheck = null;

	public TaskHeatbeat(int id, TaskHeatbeatCheck hbcheck) {
		this.taskId = id;
		this.hbcheck = hbcheck;
	}
	/**
	 * The deque that heartBeat passes to hb.
	 */
	private LinkedBlockingDeque<TablePartionInfo> queueRecent = new LinkedBlockingDeque<TablePartionInfo>();

	/**
	 * Builds the refill list for TableDayList. Every table is paired with day 0 first, then with
	 * 7, 14 and maxHeartBeat, so day-0 pairs (partitions with pending edit logs in recentpartions)
	 * come before the newest-partition groups. For tables a and b the list holds a0 and b0 ahead
	 * of a7 and b7, and so on.
	 */
	final PullQueue.AsyncGet<tableDays> getTableDaysQueue() {
		return new PullQueue.AsyncGet<tableDays>() {
			@Override
			public ArrayList<tableDays> get() {
				ArrayList<tableDays> rst = new ArrayList<tableDays>();
				ArrayList<tableDays> logrst = new ArrayList<tableDays>();
				Set<String> tlist = getTableList();
				int n = 0;
				for (Integer day : new Integer[] { 0, 7, 14, UniqConfig.INSTANCE().maxHeartBeat() }) {
					for (String tn : tlist) {
						tableDays tm = new tableDays(tn, day);
						// Only the first 64 pairs go into the log line, which keeps it bounded;
						// rst still receives every pair.
						if (n++ < 64) {
							logrst.add(tm);
						}
						rst.add(tm);
					}
				}
				LOG.info("getTableDaysQueue:" + taskId + "," + rst.size() + "," + logrst.toString());
				return rst;
			}

		};
	}

	/**
	 * (table, day) pairs still to be expanded into partitions; refilled from getTableDaysQueue.
	 */
	LinkedBlockingDeque<tableDays> TableDayList = new LinkedBlockingDeque<tableDays>();

	/**
	 * Takes the next partition from PartitionList. The AsyncGet handed to PullQueue.pollGet builds
	 * new entries by taking one (table, day) pair from TableDayList and listing that pair's
	 * partitions, so each refill covers a single pair. hb treats a null result as nothing to do.
	 */
	public TablePartionInfo pollQueue(LinkedBlockingDeque<TablePartionInfo> PartitionList) {
		return PullQueue.pollGet(PartitionList, new PullQueue.AsyncGet<TablePartionInfo>() {
			@Override
			public ArrayList<TablePartionInfo> get() throws IOException {
				tableDays table = PullQueue.pollGet(TableDayList, getTableDaysQueue());
				ArrayList<TablePartionInfo> rst = new ArrayList<TablePartionInfo>();
				ArrayList<TablePartionInfo> logrst = new ArrayList<TablePartionInfo>();
				// A null pair yields an empty list, and only the log line is written.
				if (table != null) {
					ArrayList<String> partlist = recentpartions(table.day, table.table);
					int n = 0;
					for (String part : partlist) {
						TablePartionInfo tm = new TablePartionInfo(table.table, part, taskId, table.day);
						if (n++ < 64) {
							logrst.add(tm);
						}
						rst.add(tm);
					}
				}
				LOG.info("pollQueue:" + String.valueOf(table) + "," + rst.size() + "," + logrst.toString());
				return rst;
			}

		});
	}

	public void heartBeat() {
		hb(queueRecent);
	}

	/**
	 * Handles one partition per call. The ShardCount built below is stored only when a real count
	 * was taken (isSet). Either way the heartbeat carries the table's whole partition map, so
	 * partitions counted on earlier calls are reported again. Any Throwable, checked ones
	 * included, leaves through sneakyThrow unchanged.
	 */
	public void hb(LinkedBlockingDeque<TablePartionInfo> PartitionList) {
		try {
			TablePartionInfo tp = pollQueue(PartitionList);
			if (tp == null) {
				return;
			}
			boolean isOutFirst = false;
			CountStat countStat = getTaskCount(tp.tableName, tp.partionName, tp.taskId);
			if (!countStat.isSet && countStat.ts == 0) {
				// A partition whose count is throttled goes back to the head of the deque, so
				// the next heartbeat retries it before any other partition. A failed count is
				// not requeued and comes back with the next refill.
				PartitionList.putFirst(tp);
				isOutFirst = true;
			}
			/* 同步状态 */

			LinkedHashMap<String, ShardCount> shardlist = Cache.get(tp.tableName);
			if (shardlist == null) {
				shardlist = new LruMap<String, ShardCount>().create(UniqConfig.INSTANCE().maxHeartBeat());
				Cache.put(tp.tableName, shardlist);

			}
			ShardCount sc = new ShardCount(countStat.count, countStat.ts);

			ShardCount oldsc = shardlist.get(tp.partionName);

			boolean isPut = false;
			boolean isPutSize= false;
			if (countStat.isSet) {
				// duSize returns 0 while its 30 s throttle is active. So a non-positive size is
				// replaced by the size last stored for this partition, when one exists.
				if (sc.cnt.shardSize <= 0 && oldsc != null) {
					sc.cnt.shardSize = oldsc.cnt.shardSize;
					isPutSize=true;
				}
				isPut = true;
				shardlist.put(tp.partionName, sc);
			}
			LOG.info("hb:isoutfirst:" + isOutFirst + ",isPut:" + isPut + ",isPutSize:"
					+ isPutSize + "," + tp.toString() + "," + sc.toString()
					);
			// A HashMap copy of shardlist is sent, so later puts into the cached map do not alter
			// the info already handed to the cluster.
			YdbTaskInfo info = new YdbTaskInfo(this.taskId, YdbWorkerServer.getInstance().getTaskPort(), new HashMap<String, ShardCount>(shardlist),startTs);
			UniqConfig.getCluster().higo_heartbeat(tp.tableName, this.taskId, info);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/* tablename -> partition -> current count */
	LinkedHashMap<String, LinkedHashMap<String, ShardCount>> Cache = new LruMap<String, LinkedHashMap<String, ShardCount>>()
			.create(1024);

	/**
	 * Returns the names of the entries directly under SchemaBasePath, cached per task for a random
	 * 120 to 240 s (1000 * (120 + 120 * random) ms). A missing directory gives an empty set, and
	 * so does any failure, which is only logged.
	 */
	public Set<String> getTableList() {
		final List<Serializable> parms = Arrays.asList(taskId, "getTableList");
		try {
			return (Set<String>) AsyncGet.async(LAZYgetTaskCount, parms, new Callable<AsyncValue>() {
				@Override
				public AsyncValue call() throws Exception {
					FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
					Set<String> alllist = new HashSet<String>();

					Path schemadir = new Path(UniqConfig.INSTANCE().SchemaBasePath());
					if (fs.exists(schemadir)) {
						FileStatus[] fstk = fs.listStatus(schemadir);
						for (FileStatus fst : fstk) {
							alllist.add(fst.getPath().getName());
						}
					}
					LOG.info("getTableList" + alllist.toString());
					return new AsyncValue(alllist, (long) (1000 * (2 * 60 + 2 * 60.0 * Math.random())));
				}
			});
		} catch (Throwable e) {
			LOG.error("getTableList" + parms.toString(), e);
		}
		return new HashSet<String>();

	}

	/**
	 * Lists partition directory names under the table's index path, sorted with
	 * ComparatorFileStatusDesc. recent == 0 keeps only partitions where hasLog2Recover finds an
	 * edit log for this task. Any other value keeps the first recent + 1 names: for recent 7, n =
	 * 0..7 are added and n = 8 breaks. Results are cached for 600 to 1200 s; failures give an
	 * empty list.
	 */
	public ArrayList<String> recentpartions(final int recent, final String tablename) throws IOException {
		final List<Serializable> parms = Arrays.asList(taskId, "recentpartions", tablename, recent);
		try {
			return (ArrayList<String>) AsyncGet.async(LAZYgetTaskCount, parms, new Callable<AsyncValue>() {
				@Override
				public AsyncValue call() throws Exception {
					FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
					ArrayList<String> alllist = new ArrayList<String>();
					ArrayList<String> loglist = new ArrayList<String>();

					Path indexDir = new Path(IndexPaths.indexPathOf(tablename));
					if (fs.exists(indexDir)) {
						FileStatus[] fstk = fs.listStatus(indexDir);
						Arrays.sort(fstk, Storm_Utils.ComparatorFileStatusDesc());
						int n = 0;
						for (FileStatus fst : fstk) {
							String name = fst.getPath().getName();
							if (recent == 0) {
								if (!hasLog2Recover(tablename, name, taskId)) {
									continue;
								}
							} else {
								if (n++ > recent) {
									break;
								}
							}
							alllist.add(name);
							// The modification time is only formatted for the log; an error here
							// does not drop the name already added to alllist.
							try {
								Date d = new Date(Storm_Utils.getModificationTime(fst));
								loglist.add(name + "=" + DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(d));
							} catch (Throwable e) {
								//ignore
							}
						}
					}
					LOG.info("recentpartions:" + parms.toString() + "," + loglist);
					return new AsyncValue(alllist, (long) (1000 * (10 * 60 + 10 * 60.0 * Math.random())));
				}
			});
		} catch (Throwable e) {
			LOG.error("getCount" + parms.toString(), e);
		}
		return new ArrayList<String>();

	}

	/**
	 * Static pool shared by every instance for table lists, partition lists and counts. Every key
	 * begins with the taskId, so tasks in one process keep separate entries.
	 */
	private static CachePoolTimer LAZYgetTaskCount = new CachePoolTimer(4, 10240, 60 * 60 * 24, 60 * 20,
			"TaskHeatbeat");

	/**
	 * Class-load time, passed to hbintervel when the count throttle is computed.
	 */
	static long START_TIME = System.currentTimeMillis();

	/**
	 * True when part is among the partitions recentpartions selects for recent. The answer comes
	 * from the same cached lists that feed the queue.
	 */
	private boolean isRecent(String tablename, String part, final int recent) {
		try {
			ArrayList<String> all = recentpartions(recent, tablename);
			return all.contains(part);
		} catch (IOException ioe) {
			LOG.error("getTaskCount", ioe);
		}
		return false;
	}

	/**
	 * duPool and lastts are static, so the 30 s du throttle is shared across every path and every
	 * instance.
	 */
	private static CachePoolTimer duPool = new CachePoolTimer(4, 10240, 60 * 60 * 24, 60 * 60, "TaskHeatbeat_du");
	static AtomicLong lastts = new AtomicLong(System.currentTimeMillis());

	/**
	 * A real du result is cached per path for 2 to 4 hours. If any du ran in the last 30 s, 0 is
	 * returned and cached for only 30 to 120 s (30000 + 90000 * random ms), so the path is retried
	 * soon; hb then keeps the last known size.
	 */
	public synchronized static Long duSize(final FileSystem fs, final Path f) {
		final List<String> parms = Arrays.asList("du", Utils.pathToString(f));
		return (Long) AsyncGet.async(duPool, parms, new Callable<AsyncValue>() {
			@Override
			public AsyncValue call() throws Exception {
				final long timeout = 1000 * 30;
				if (System.currentTimeMillis() - lastts.get() > timeout) {
					lastts.set(System.currentTimeMillis());
					Long rst = HadoopUtil.duSize(fs, f);
					return new AsyncValue(rst, (long) (1000 * (2 * 60 * 60 + 2 * 60 * 60.0 * Math.random())));
				} else {
					return new AsyncValue(new Long(0), (long) (timeout + timeout * 3 * Math.random()));
				}
			}
		});
	}

	/**
	 * True only when the partition's edit-log directory for taskid exists and holds at least one
	 * file whose name starts with EDITS_FILE_NAME_PRIFIX. A missing directory or a null listing
	 * gives false.
	 */
	static boolean hasLog2Recover(String tablename, String partname, int taskid) throws IOException {
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		Path EditLogPath = new Path(IndexPaths.partPath(tablename, partname, taskid), FileJournalManager.EDITS_DIR_NAME);
		if (!fs.exists(EditLogPath)) {
			return false;
		}
		FileStatus[] fstk = fs.listStatus(EditLogPath);
		if (fstk == null) {
			return false;
		}
		for (FileStatus fst : fstk) {
			if (fst.getPath().getName().startsWith(FileJournalManager.EDITS_FILE_NAME_PRIFIX)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Per-instance throttle for real counts, shared by all partitions of this task.
	 */
	AtomicLong lasttsGetCount = new AtomicLong(System.currentTimeMillis());

	/**
	 * Returns a cached CountStat for the partition. When the callable runs less than hbintervel
	 * seconds after this task's last real count, it caches ts 0 with isSet false for 10 s, which
	 * hb reads as throttled. Otherwise it opens the partition and counts its documents.
	 */
	public CountStat getTaskCount(final String tablename, final String part, final int taskid) {
		// These recency checks run before the cached call, since they only pick how long a real
		// count stays cached. Recent 15 covers the first 16 names, recent 7 the first 8, and
		// recent 0 the partitions with a pending edit log.
		final boolean isrecent1 = isRecent(tablename, part, 15);
		final boolean isrecent2 = isRecent(tablename, part, 7);
		final boolean isrecent3 = isRecent(tablename, part, 0);

		final List<Serializable> parms = Arrays.asList(taskid, "getcount", tablename, part);
		try {
			return (CountStat) AsyncGet.async(LAZYgetTaskCount, parms, new Callable<AsyncValue>() {
				@Override
				public AsyncValue call() throws Exception {

					ShardStat rs = new ShardStat();
					long currenttime = System.currentTimeMillis();
					long timeout = 1000L * UniqConfig.INSTANCE().hbintervel(START_TIME);

					// The timestamp is updated before the slow index work, so calls made while a
					// count is running already see the throttle.
					if (currenttime - lasttsGetCount.get() > timeout) {
						lasttsGetCount.set(currenttime);
						SolrCoreCache cache = SolrCoreCache.INSTANCE();
						String partpath = IndexPaths.partPath(tablename, part, taskid);
						FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
						// If the partition path or its schema is missing, the ShardStat stays
						// empty, yet the result is still cached with isSet true.
						if (YdbApi.ensurePath(partpath)
								&& IndexSchema.exists(SchemaPaths.pathPairForPaths(tablename, part))) {
							IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairForPaths(tablename, part));
							cache.getRealTime(partpath, schema, OPENTYPE.mustExists_forread);
							IndexSearcherHandle[] indexSearcher = cache.getIndexSearch(partpath, schema, false);
							YdbLeafReader readers[] = YdbLeafReader.ydbReder(indexSearcher, partpath, true);
							// shardcount is the number of leaf readers, and cnt sums Lucene
							// numDocs over them, so deleted documents are not counted.
							rs.shardcount = (long) readers.length;
							rs.shardSize = duSize(fs, new Path(partpath));
							for (YdbLeafReader r : readers) {
								rs.cnt += r.contex.reader().numDocs();
							}
						}
						currenttime = System.currentTimeMillis();

						LOG.info("getCount " + parms + "=" + rs + "," + partpath + "," + timeout);
						// The pending-edit-log case is tested first and gets the shortest span,
						// 600 to 900 s. The first 8 partitions get 1200 to 1800 s, the first 16
						// get 2400 to 3600 s, and the rest get 3600 to 6000 s.
						if (isrecent3) {
							return new AsyncValue(new CountStat(tablename, part, taskid, currenttime, true, rs),
									(long) (1000 * (10 * 60 + 5 * 60.0 * Math.random())));
						} else if (isrecent2) {
							return new AsyncValue(new CountStat(tablename, part, taskid, currenttime, true, rs),
									(long) (1000 * (20 * 60 + 10 * 60.0 * Math.random())));
						} else if (isrecent1) {
							return new AsyncValue(new CountStat(tablename, part, taskid, currenttime, true, rs),
									(long) (1000 * (40 * 60 + 20 * 60.0 * Math.random())));
						} else {
							return new AsyncValue(new CountStat(tablename, part, taskid, currenttime, true, rs),
									(long) (1000 * (60 * 60 + 40 * 60.0 * Math.random())));
						}
					} else {
						LOG.info("getCount untimeout " + parms + "," + timeout);
						return new AsyncValue(new CountStat(tablename, part, taskid, 0, false, rs), 10000);
					}
				}
			});
		} catch (

		Throwable e)

		{
			LOG.error("getCount" + parms.toString(), e);
		}
		// Reached only after an exception. The result has isSet=false and a nonzero ts, so hb
		// does not requeue the partition, and it carries an empty ShardStat.
		return new CountStat(tablename, part, taskid, System.currentTimeMillis(), false, new ShardStat());

	}

	/* rethrows any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Result of one count. ts 0 with isSet false marks a throttled call; a nonzero ts with isSet
	 * false marks a failed one.
	 */
	public static class CountStat {
		public String tableName;
		public String partionName;
		public int taskId;
		public long ts = 0;
		public boolean isSet = false;
		public ShardStat count = new ShardStat();

		@Override
		public String toString() {
			return "CountStat [tableName=" + tableName + ", partionName=" + partionName + ", taskId=" + taskId + ", ts="
					+ ts + ", isSet=" + isSet + ", count=" + count + "]";
		}

		public CountStat(String tableName, String partionName, int taskId, long ts, boolean isSet, ShardStat count) {
			this.tableName = tableName;
			this.partionName = partionName;
			this.taskId = taskId;
			this.ts = ts;
			this.isSet = isSet;
			this.count = count;
		}

	}

	/**
	 * Queue entry whose equality uses all four fields, so the same partition queued under two day
	 * groups gives two unequal entries.
	 */
	public static class TablePartionInfo {
		String tableName;
		String partionName;
		int taskId;
		int day;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + day;
			result = prime * result + ((partionName == null) ? 0 : partionName.hashCode());
			result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
			result = prime * result + taskId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TablePartionInfo other = (TablePartionInfo) obj;
			if (day != other.day)
				return false;
			if (partionName == null) {
				if (other.partionName != null)
					return false;
			} else if (!partionName.equals(other.partionName))
				return false;
			if (tableName == null) {
				if (other.tableName != null)
					return false;
			} else if (!tableName.equals(other.tableName))
				return false;
			if (taskId != other.taskId)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "TablePartionInfo [tableName=" + tableName + ", partionName=" + partionName + ", taskId=" + taskId
					+ ", day=" + day + "]";
		}

		public TablePartionInfo(String tableName, String partionName, int taskId, int day) {
			this.tableName = tableName;
			this.partionName = partionName;
			this.taskId = taskId;
			this.day = day;
		}

	}

	/**
	 * One (table, day) pair; day is the recent argument later passed to recentpartions.
	 */
	public static class tableDays {
		String table;
		int day;

		public tableDays(String tableName, int day) {
			this.table = tableName;
			this.day = day;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + day;
			result = prime * result + ((table == null) ? 0 : table.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			tableDays other = (tableDays) obj;
			if (day != other.day)
				return false;
			if (table == null) {
				if (other.table != null)
					return false;
			} else if (!table.equals(other.table))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return " [table=" + table + ", day=" + day + "]";
		}


	}
}
