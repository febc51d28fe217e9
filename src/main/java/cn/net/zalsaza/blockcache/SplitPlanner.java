/*
 * Builds input splits for a query over index data, using one of four entry points.
 * getSplitsOnExecutors makes one split per tracked executor, and getSplitsByFileLocality groups
 * index directories by a hashed executor slot. getSplitsByYdb and getSplitsByHttp build splits
 * from a worker list fetched over HTTP. Each entry point first gets a ParserResult: buildSqlParser
 * assembles a select statement from the job's read, combine and filter settings, while
 * buildDynamicParser takes SQL stored in the job. Both parsers write the executor and core counts
 * into static counters that getExecutorCount, getCoreCount and getTotalSlots read afterwards. The
 * lazily started HTTP server and its serverStarted flag are further static state shared by all
 * callers.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100StorageHandler;
import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.YdbHttpServer;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;
import org.mortbay.jetty.Server;

public class SplitPlanner {
  private static Logger logger = Logger.getLogger("Ya100InputFormatUtils");
  private static Server httpServer = null;
  /**
   * Monitor that makes the check-and-start of httpServer happen at most once across concurrent
   * callers.
   */
  private static Object lock = new Object();
  /**
   * Set once the HTTP server has started, and copied into every ColsInfo built by the parser
   * methods.
   */
  public static boolean serverStarted = false;

  /**
   * Makes one split per executor index that SparkExecutorTracker can resolve. Every split carries
   * the same generated SQL and only the first input path. numSplits is not read.
   */
  public static Ya100InputSplit2[] getSplitsOnExecutors(JobConf job, int numSplits) throws IOException {
    // This runs before the server start below, so on the first call the ColsInfo records
    // serverStarted as false.
    ParserResult result = buildSqlParser(job);

    int num_execs = result.info.getNumExecuter();
    int num_cores = result.info.getCores();

    int port = UniqConfig.INSTANCE().getInt("ydb.httpserver.port", 8080);
    try {
      synchronized (lock) {
        // Only the first caller starts the server and initialises the heartbeat singleton; later
        // callers skip straight to split building.
        if (httpServer == null) {
          logger.info("ya100  heartbeat StartByYa100 begin ");
          httpServer = YdbHttpServer.StartByYa100(port,
              UniqConfig.INSTANCE().getString("ydb.ya100.ui.tmpdir", null), true);
          serverStarted = true;
          YdbSqlHeartBeat.INSTANCE();
          logger.info("ya100  heartbeat StartByYa100 end ");
        }
      }
    } catch (Exception e) {
      HeartBeatRunTimeWarnExceptions.reportException("format_utils", e);
      httpServer = null;
      // The failure is reported, logged with the executor and core counts, and rethrown as
      // IOException, so no splits are returned.
      logger.error("ya100  heartbeat execute numExecuter:" + num_execs + ",numCores:" + num_cores, e);
      throw new IOException(e);
    }

    String schema = job.get(Ya100StorageHandler.YA100_SCHEMA);
    Path[] paths = FileInputFormat.getInputPaths(job);
    // With no configured input paths, the current directory "." stands in so that paths[0] below
    // always exists.
    if (paths == null || paths.length == 0) {
      paths = new Path[] { new Path(".") };
    }


    String[] predFilePaths = { Utils.pathToString(paths[0]) };

    ArrayList<Ya100InputSplit2> ret = new ArrayList<Ya100InputSplit2>();

    // Executor indexes are 1-based. For example, num_execs=3 queries indexes 1, 2 and 3, and any
    // index whose execId is not positive is skipped, so fewer splits than executors can come back.
    for (int i = 0; i < num_execs; i++) {
      int sparkexecId = i + 1;
      int execId = SparkExecutorTracker.getExecIdByIndex(sparkexecId);
      if (execId > 0) {
        // The location is a synthetic name built from the execId, not a real host, and each split
        // gets exactly one location.
        String localhost = "executor_localhost_" + execId;
        String[] hosts = new String[] { localhost };

        Ya100InputSplit2 indexsplit = new Ya100InputSplit2(result.sqlText, predFilePaths, schema, result.info, hosts,
            String.valueOf(sparkexecId), "", String.valueOf(execId), "", "", "");
        logger.info("SparkExectors set execIndex:" + sparkexecId + ",execid:" + execId + ",input:" + indexsplit.toString());

        ret.add(indexsplit);
      } else {
        logger.info("SparkExectors skip execIndex:" + sparkexecId + ",execid:" + execId);

      }
    }
    logger.info("getInputPaths heartbeat " + Arrays.toString(paths) + ",parser=" + result + ",split="
        + StringUtils.cutForLog(describeSplits(ret)));
    return ret.toArray(new Ya100InputSplit2[ret.size()]);
  }

  /**
   * Spreads the index directories under each input path over executor slots, then over that
   * executor's partitions. It emits one split per non-empty partition and addresses it using the
   * worker map. numSplits is not read.
   */
  public static Ya100InputSplit2[] getSplitsByFileLocality(JobConf job, int numSplits) throws IOException {
    StringBuffer errMsgBuffer = new StringBuffer();

    // The mode guard writes its reason into errMsgBuffer; a false result aborts with that text as
    // the exception message.
    if (!SplitModeGuard.checkMode(errMsgBuffer, false)) {
      logger.info(errMsgBuffer.toString());
      throw new IOException(errMsgBuffer.toString());
    }
    // 处理sql语句，拼接dml，以及获取到规划
    logger.info(errMsgBuffer.toString());

    String schema = job.get(Ya100StorageHandler.YA100_SCHEMA);// 表schema

    ParserResult result = buildSqlParser(job);
    int num_execs = result.info.getNumExecuter();
    int num_execs_used = num_execs;
    int num_cores = result.info.getCores();
    // Partitions per executor are the requested cores capped by the configured maximum. For
    // example, cores=8 with a cap of 4 gives 4 partitions.
    int num_partions = Math.min(num_cores, UniqConfig.INSTANCE().Ya100ExecutorCoresMax());

    // Non-positive executor counts are rejected here, before any modulo by num_execs below.
    if (num_execs <= 0) {
      throw new IOException(
          "you must set executors and cores,for exampe  \r\nset ya100.num.executors=16;\r\nset ya100.num.cores=2;\r\n");
    }
    logger.info("ya100 execute executers_spark:" + num_execs + ",executers_used:" + num_execs_used + ",cores_spark:"
        + num_cores + ",cores_used:" + num_partions);

    HashMap<Integer, HostPort> execId2hostport = null;
    // The worker map is fetched only when running on Ya100. A fetch failure is reported and logged
    // but not thrown, leaving an empty map. The lookup further down then throws for the first
    // executor that received directories.
    if (YdbHttpServer.isRunonYa100) {
      try {
        execId2hostport = ClusterHttpClient.getWorkerMap();
      } catch (Throwable e) {
        HeartBeatRunTimeWarnExceptions.reportException("getExecId2Hostport", e);
        logger.error("getExecId2Hostport", e);
      }
    }
    if (execId2hostport == null) {
      execId2hostport = new HashMap<Integer, HostPort>();
    }
    HashMap<Integer, ArrayList<String>> execId2filenames = new HashMap<Integer, ArrayList<String>>();

    Path[] paths = org.apache.hadoop.mapred.FileInputFormat.getInputPaths(job);

    FileSystem fs = FileSystem.get(job);

    ArrayList<Ya100InputSplit2> ret = new ArrayList<Ya100InputSplit2>();
    // All input paths share one execId2filenames map, so directories from different paths can land
    // on the same executor slot.
    for (Path input : paths) {
      // 对应逻辑SQL结构的一个目录
      String pathstr = Utils.pathToString(input);
      // 起始executor序号，0到num_execs-1
      int execidx = Math.abs(pathstr.hashCode()) % num_execs;
      int i = 0;
      // Matches entries named ya100* one level below the input path. globStatus can return null,
      // and the null check skips that path.
      FileStatus[] statuses = fs.globStatus(new Path(input, "*/ya100*"));
      if (statuses != null) {

        for (FileStatus status : statuses) {
          Path p = status.getPath(); // 每个dir
          // Because num_execs_used equals num_execs, this is round-robin from the hashed start.
          // For example, with num_execs=4 and execidx=3, six directories go to slots 3,0,1,2,3,0.
          int idx = i++ % num_execs_used;
          idx = (execidx + idx) % num_execs;// 保证在num_execs个slots之间均衡
          ArrayList<String> fs_p = execId2filenames.get(idx);
          if (fs_p == null) {
            fs_p = new ArrayList<String>();
            execId2filenames.put(idx, fs_p);
          }
          fs_p.add(Utils.pathToString(p));
        }
      }
    }
    for (Map.Entry<Integer, ArrayList<String>> entry : execId2filenames.entrySet()) {
      int execId = entry.getKey();

      // One bucket per partition is pre-created so that get(index % num_partions) below never goes
      // out of range.
      ArrayList<ArrayList<String>> cores2fileps = new ArrayList<ArrayList<String>>(num_partions);
      for (int j = 0; j < num_partions; j++) {
        cores2fileps.add(new ArrayList<String>());
      }
      // 均衡分配
      int index = 0;
      // Round-robin inside the executor: five directories with two partitions give partition 0 the
      // directories 0, 2 and 4, and partition 1 the directories 1 and 3.
      for (String path : entry.getValue()) { // 针对execId的subdir
        ArrayList<String> paths_partion = cores2fileps.get(index % num_partions);
        paths_partion.add(path);
        index++;
      }

      for (int i = 0; i < num_partions; i++) { // 分区
        ArrayList<String> paths_partion = cores2fileps.get(i);
        // A partition gets no directories when the executor has fewer directories than partitions,
        // and it then produces no split.
        if (paths_partion.size() == 0) {
          continue;
        }

        // Collects, as a de-duplicated set, the hosts holding the first block of each directory's
        // indexLinks file.
        HashSet<String> predHints = new HashSet<String>();
        for (String onepath : paths_partion) { // 针对execId的subdir
          // Each directory is expected to contain an indexLinks file; getFileStatus throws
          // FileNotFoundException when it is missing, which fails the whole planning call.
          FileStatus status = fs.getFileStatus(new Path(onepath, "indexLinks"));
          BlockLocation[] b;
          // A LocatedFileStatus already carries its block locations, so the extra
          // getFileBlockLocations request is made only for a plain FileStatus.
          if (status instanceof LocatedFileStatus) {
            LocatedFileStatus fileStatus = (LocatedFileStatus) status;
            b = fileStatus.getBlockLocations();
          } else {
            b = fs.getFileBlockLocations(status, 0, status.getLen());
          }
          String[] hostNames = null;
          if (b != null && b.length > 0) {
            hostNames = b[0].getHosts(); // first block
          }

          if (hostNames != null) {
            predHints.addAll(Arrays.asList(hostNames));
          }
        }

        String[] lk = predHints.toArray(new String[predHints.size()]);
        // Arrays.asList is backed by lk, so the shuffle reorders the array itself.
        Collections.shuffle(Arrays.asList(lk));

        // Slots are 0-based but the worker map is keyed from 1, so slot 0 looks up worker id 1.
        int id = execId + 1;
        String port;
        String localip;
        String hostname;

        // A slot with no worker entry aborts planning with an IOException that lists the whole
        // map.
        if (!execId2hostport.containsKey(id)) {
          throw new IOException("can not found sparkexecId`s hosts execId2hostport.containsKey(sparkexecId):" + id + ","
              + execId2hostport.toString());
        } else {
          HostPort host = execId2hostport.get(id);
          localip = host.localIp;
          port = String.valueOf(host.port);
          hostname = host.localHost;
          String ydbindexId = host.processId;
          int hostExecId = host.execId;
          String indexHost = "executor_" + localip + "_" + hostExecId;
          String localhost = "executor_" + hostname + "_" + hostExecId;

          // The split advertises two location names for the same executor, one built from the IP
          // and one from the hostname, both suffixed with the worker's own execId.
          String[] hosts = new String[] { indexHost, localhost };

          // Unlike getSplitsOnExecutors, each split here lists only its own partition's
          // directories.
          Ya100InputSplit2 indexsplit = new Ya100InputSplit2(result.sqlText, paths_partion.toArray(new String[paths_partion.size()]),
              schema, result.info, hosts,
              String.valueOf(id), ydbindexId, String.valueOf(hostExecId), localip, hostname, port);

          ret.add(indexsplit);
        }
      }
    }

    logger.info("getInputPaths" + Arrays.toString(paths) + ",parser=" + result + ",split="
        + StringUtils.cutForLog(describeSplits(ret)));
    return ret.toArray(new Ya100InputSplit2[ret.size()]);
  }

  /**
   * Renders splits for the log as comma-separated "[locations]=[paths]" pairs, and returns an
   * empty string for an empty list.
   */
  public static String describeSplits(ArrayList<Ya100InputSplit2> ret) {
    StringBuffer b = new StringBuffer();
    String prefix = "";
    for (Ya100InputSplit2 s : ret) {
      b.append(prefix);
      prefix = ",";
      b.append(Arrays.toString(s.locations)).append("=").append(Arrays.toString(s.paths));
    }
    return b.toString();
  }

  public static IndexSchema createIndexSchema(String path) {
    return IndexSchema.INSTANCEYA100(path);
  }

  /**
   * Both counters stay 0 until buildSqlParser or buildDynamicParser stores the job's values.
   */
  public static AtomicInteger executorCount = new AtomicInteger(0);
  public static AtomicInteger coreCount = new AtomicInteger(0);

  /**
   * A non-positive stored count falls back to the ydbstart.num.executors system property, which is
   * 0 when unset.
   */
  public static int getExecutorCount() {
    int v = executorCount.get();
    if (v > 0) {
      return v;
    } else {
      return getDefaultExecutorCount();
    }
  }

  /**
   * The stored core count is capped by the configured maximum, so it reads 0 before any parser has
   * run.
   */
  public static int getCoreCount() {
    return Math.min(coreCount.get(), UniqConfig.INSTANCE().Ya100ExecutorCoresMax());
  }

  /**
   * Total parallel slots, for example 4 executors times 2 cores gives 8.
   */
  public static int getTotalSlots() {
    return getExecutorCount() * getCoreCount();
  }

  /**
   * Copies every known configuration key into the job, first from system properties and then from
   * environment variables. When a key is present in both, the environment value is set last and
   * wins.
   */
  public static void configureJobConf(JobConf job) {
    Properties props = System.getProperties();
    for (String itemkey : Ya100StorageHandler.CONFIG_ALLKEY_ENV) {
      if (props.containsKey(itemkey)) {
        job.set(itemkey, props.getProperty(itemkey));
        logger.info("configureJobConf CONFIG_ALLKEY_ENV \t" + itemkey + "\t" + props.getProperty(itemkey));
      }
    }
    Map<String, String> getEnv = System.getenv();
    for (String key : Ya100StorageHandler.CONFIG_ALLKEY_ENV) {
      if (getEnv.containsKey(key)) {
        job.set(key, getEnv.get(key));
        logger.info("getSplitsBySchema getenv \t" + key + "\t" + getEnv.get(key));
      }
    }

  }

  private static int getDefaultExecutorCount() {
    String v = System.getProperty("ydbstart.num.executors", "0");
    // A non-numeric property value makes parseInt throw NumberFormatException.
    return Integer.parseInt(v);
  }

  public static int getExecutorNum(JobConf job) throws IOException {
    // Precedence is ya100.num.executors, then spark.executor.instances, then the system-property
    // default. A non-positive result throws, so callers always get a count of at least 1.
    int rval = job.getInt("ya100.num.executors", job.getInt("spark.executor.instances", getDefaultExecutorCount()));
    if (rval <= 0) {
      throw new IOException(
          "you must set executors and cores,for exampe  \r\nset ya100.num.executors=16;\r\nset ya100.num.cores=2;\r\n");
    }
    return rval;
  }

  public static int getCoreNum(JobConf job) {
    // Precedence is ya100.num.cores, then spark.executor.cores, then 1.
    return job.getInt("ya100.num.cores", job.getInt("spark.executor.cores", 1));
  }
  public static int getPartitionNum(JobConf job) {
    return job.getInt("ya100.num.partions", 1);
  }
  public static int getIndexParallelism(JobConf job) {
    return job.getInt("ya100.index.pral", 1);
  }
  public static boolean isMustFixnum(JobConf job) {
    return job.getBoolean("ya100.index.must.fixnum", true);
  }

  /**
   * Generates the query text from the job's column and filter settings and pairs it with a new
   * ColsInfo. As a side effect it refreshes the executor tracker and stores the executor and core
   * counts in the static counters.
   */
  public static ParserResult buildSqlParser(JobConf job) throws IOException {
    SparkExecutorTracker.refresh(false);
    int num_executors = SplitPlanner.getExecutorNum(job);
    int num_cores = SplitPlanner.getCoreNum(job);

    if (num_executors <= 0) {
      throw new IOException(
          "you must set executors and cores,for exampe  \r\nset ya100.num.executors=16;\r\nset ya100.num.cores=2;\r\n");
    } else {
      SplitPlanner.executorCount.set(num_executors);
      SplitPlanner.coreCount.set(num_cores);
    }

    final long sqlid = SqlQueryParser.getSqlId(job);

    YdbSqlUtils.parseFilterClauses(job);
    String tablename = job.get(Ya100StorageHandler.YA100_TABLE);// 表名
    // The dynamic table mapping takes precedence; the static mapping is used only when the dynamic
    // one is missing or empty.
    String XSchema = job.get(Ya100StorageHandler.YA100_TABLEMAPPING_DYNAMIC, "");
    if (XSchema == null || XSchema.isEmpty()) {
      XSchema = job.get(Ya100StorageHandler.YA100_TABLEMAPPING);
    }
    // The schema key, when set, overrides the mapping string as the source of the real column
    // names.
    final String[] realColnames = YdbSqlUtils.splitColumnNames(job.get(Ya100StorageHandler.YA100_SCHEMA, XSchema));

    final String[] combineColumnNames = YdbSqlUtils.getCombineColumns(job, tablename);
    final String[] columnNames = YdbSqlUtils.getColumnNames(job);
    final Integer[] columnIds = YdbSqlUtils.getReadColumnIds(job);
    final String[] columnNames_readsql = YdbSqlUtils.getReadColumnNames(job);
    ColsInfo info = new ColsInfo(sqlid, columnNames, realColnames, columnNames_readsql, columnIds, combineColumnNames,
        num_executors, num_cores, SplitPlanner.serverStarted);//
    logger.info("ColsInfo:" + info);

    HashSet<String> combinesSet = new HashSet<String>(Arrays.asList(combineColumnNames));
    StringBuffer getlsql = new StringBuffer();
    String COMMA2 = "";
    getlsql.append("select ");
    int normalFieldsSize = 0;
    // Pipe and partition columns are left out of the select list. Any other read column that is
    // also a combine column is rejected, because combine columns are only emitted as aggregates.
    for (String col : columnNames_readsql) {
      if (YdbSqlUtils.isPipeOrPartition(col, info)) {
        continue;
      }
      if (combinesSet.contains(col)) {
        throw new IOException("ya100_pipe field " + col + " not allowed for filter ");
      }
      normalFieldsSize++;
      String colYep = YdbSqlUtils.toYdbColumn(col, info);
      getlsql.append(COMMA2).append(colYep);
      COMMA2 = ",";
    }
    // Each combine column expands to four aggregates. For example, read columns a and b with
    // combine column c give "select a,b,count(c),sum(c),max(c),min(c)", with each name mapped
    // through toYdbColumn.
    for (String col : combineColumnNames) {
      normalFieldsSize++;
      String colYep = YdbSqlUtils.toYdbColumn(col, info);
      getlsql.append(COMMA2).append("count(" + colYep + ")").append(",").append("sum(" + colYep + ")").append(",")
          .append("max(" + colYep + ")").append(",").append("min(" + colYep + ")");
      COMMA2 = ",";

    }

    // When no columns were emitted at all, a single fixed column name keeps the select list
    // non-empty.
    if (normalFieldsSize == 0) {
      getlsql.append("higoempty_s");
    }

    String filterexpr = YdbSqlUtils.getFilterExpr(job, info, tablename);
    if (filterexpr.trim().isEmpty()) {
      // An empty filter is replaced by a fixed ydbkv condition, so the where clause is never
      // empty.
      filterexpr = " ydbkv='export.ya100.empty.filter.debug:30' ";
    }
    getlsql.append(" from " + tablename).append(" where ").append(filterexpr);

    // The result row limit defaults to 10000. getTop10000OrderBy may replace it through this
    // holder, which is used as an output parameter.
    AtomicInteger size = new AtomicInteger(10000);
    // With combine columns, the query groups by the same non-pipe, non-partition read columns that
    // were selected, and no ordering is added. Without read columns, no group by clause is
    // written.
    if (combineColumnNames.length > 0) {
      StringBuffer groupby = new StringBuffer();
      String prefix = "";
      for (String col : columnNames_readsql) {
        if (YdbSqlUtils.isPipeOrPartition(col, info)) {
          continue;
        }
        groupby.append(prefix).append(YdbSqlUtils.toYdbColumn(col, info));
        prefix = ",";
      }
      String gbycol = groupby.toString();
      if (!gbycol.isEmpty()) {
        getlsql.append(" group by ").append(gbycol);
      }
    } else {
      AtomicBoolean haslimit = new AtomicBoolean(false);
      String orderby = YdbSqlUtils.getTop10000OrderBy(job, info, tablename, size, haslimit);
      // When the helper reports a limit, the size is passed as an extra and-ed where condition and
      // the order by text is dropped; otherwise the order by text is appended.
      if (haslimit.get()) {
        getlsql.append(" and ydbkv='export.max.return.docset.size:" + size.get() + "' ");
      } else {
        getlsql.append(orderby);
      }
    }

    // The limit clause is always appended, starting at offset 0, with either the default size or
    // the size set by the helper.
    getlsql.append(" limit 0," + size.get() + " ");

    logger.info("strsql SqlKey :" + getlsql.toString());

    ParserResult result = new ParserResult(getlsql.toString(), info);

    return result;
  }

  /**
   * Builds the result from SQL stored in the job rather than generating it. The ColsInfo is given
   * empty real and combine column arrays, and the counters are updated exactly as in
   * buildSqlParser.
   */
  public static ParserResult buildDynamicParser(JobConf job) throws IOException {
    SparkExecutorTracker.refresh(false);
    int num_executors = SplitPlanner.getExecutorNum(job);
    int num_cores = SplitPlanner.getCoreNum(job);

    if (num_executors <= 0) {
      throw new IOException(
          "you must set executors and cores,for exampe  \r\nset ya100.num.executors=16;\r\nset ya100.num.cores=2;\r\n");
    } else {
      SplitPlanner.executorCount.set(num_executors);
      SplitPlanner.coreCount.set(num_cores);
    }

    final long sqlid = SqlQueryParser.getSqlId(job);

    YdbSqlUtils.parseYsqlClauses(job);
    String XSchema = job.get(Ya100StorageHandler.YA100_TABLEMAPPING_DYNAMIC, "");
    if (XSchema == null || XSchema.isEmpty()) {
      XSchema = job.get(Ya100StorageHandler.YA100_TABLEMAPPING);
    }

    final String[] columnNames = YdbSqlUtils.getColumnNames(job);
    final Integer[] columnIds = YdbSqlUtils.getReadColumnIds(job);
    final String[] columnNames_readsql = YdbSqlUtils.getReadColumnNames(job);
    ColsInfo info = new ColsInfo(sqlid, columnNames, new String[] {}, columnNames_readsql, columnIds, new String[] {},
        num_executors, num_cores, SplitPlanner.serverStarted);//
    logger.info("ColsInfo:" + info);

    // The table name defaults to "default" and selects which ya100.spark.ysql.<table> key holds
    // the encoded SQL.
    String tableName = job.get(Ya100StorageHandler.YA100_TABLE, "default");

    String getlsql = YdbSqlUtils.decodeExpr(job.get("ya100.spark.ysql." + tableName));
    // Rewrites count(*) forms, including ones with digits such as count1(*) or count(1*2), to
    // count over the placeholder followed by a space. For example, "select count(*) from t"
    // becomes "select count(<placeholder>)  from t".
    String updatesql = getlsql.replaceAll("count[\\d]*\\([\\d]*\\*[\\d]*\\)",
        "count(" + SqlQueryParser.countAllPlaceholder + ") ");

    logger.info("strsql SqlKey :" + getlsql.toString() + "\t" + updatesql);
    // Validation runs on the rewritten text, so the stored SQL itself is never validated in its
    // raw form.
    SqlQueryParser.validateSql(updatesql);

    ParserResult result = new ParserResult(updatesql, info);

    return result;
  }

  /**
   * Generates SQL with buildSqlParser, validates it, then asks the worker list for splits. The
   * first input path, or "ydb" when there is none, is passed along as the location.
   */
  public static InputSplit[] getSplitsByYdb(JobConf job, int numSplits) throws IOException {
    StringBuffer errMsgBuffer = new StringBuffer();
    if (!SplitModeGuard.checkMode(errMsgBuffer, true)) {
      logger.info(errMsgBuffer.toString());
      throw new IOException(errMsgBuffer.toString());
    }

    logger.info(errMsgBuffer.toString());
    Path[] paths = org.apache.hadoop.mapred.FileInputFormat.getInputPaths(job);
    // Only the URI path part of this location is handed to the split builder.
    Path firstpathTableLoc = new Path("ydb");
    if (paths != null && paths.length > 0) {
      firstpathTableLoc = paths[0];
    }
    ParserResult result = buildSqlParser(job);

    SqlQueryParser.validateSql(result.sqlText);

    InputSplit[] instancesSplit = SplitPlanner.buildSplitsFromWorkerList(result.sqlText, firstpathTableLoc.toUri().getPath(),
        result.info);

    return instancesSplit;

  }

  /**
   * Same flow as getSplitsByYdb, but the SQL comes from buildDynamicParser, which has already
   * validated it.
   */
  public static InputSplit[] getSplitsByHttp(JobConf job, int numSplits) throws IOException {
    StringBuffer errMsgBuffer = new StringBuffer();
    if (!SplitModeGuard.checkMode(errMsgBuffer, true)) {
      logger.info(errMsgBuffer.toString());
      throw new IOException(errMsgBuffer.toString());
    }

    logger.info(errMsgBuffer.toString());
    Path[] paths = org.apache.hadoop.mapred.FileInputFormat.getInputPaths(job);
    Path firstpathTableLoc = new Path("ydb");
    if (paths != null && paths.length > 0) {
      firstpathTableLoc = paths[0];
    }
    ParserResult result = buildDynamicParser(job);

    InputSplit[] instancesSplit = SplitPlanner.buildSplitsFromWorkers(result.sqlText, firstpathTableLoc.toUri().getPath(),
        result.info);

    return instancesSplit;

  }

  /**
   * Turns the JSON worker list for predSql into splits. A worker with isuniqpral set to true gets
   * one split per partition with an empty task; any other worker gets one split per task and
   * partition pair, so 2 tasks and 3 partitions give 6 splits.
   */
  private static Ya100InputSplit[] buildSplitsFromWorkers(String predSql, String location, ColsInfo info) throws IOException {
    ArrayList<Ya100InputSplit> indexsplitList = new ArrayList<Ya100InputSplit>();
    try {
      String result = "";
      JSONArray reparser;
      // Any failure while fetching or parsing the list becomes an IOException carrying the SQL and
      // whatever response text was received.
      try {
        result = ClusterHttpClient.listWorkersJson(predSql, true);
        logger.info("http:result WorkerListServlet.listJson \t" + predSql);
        reparser = new JSONArray(result);
      } catch (Throwable e) {
        HeartBeatRunTimeWarnExceptions.reportException("listjson", e);
        throw new IOException(
            "getSplits  error http:result http://WorkerListServlet.listJson/worker?json=true\t" + predSql + "\t" + result, e);
      }
      for (int i = 0; i < reparser.length(); i++) {
        JSONObject one = reparser.getJSONObject(i);
        JSONArray ydb_tasks = one.getJSONArray("ydb_tasks");
        JSONArray ydb_partions = one.getJSONArray("ydb_partions");
        // A missing isuniqpral key counts as false, whereas missing ydb_tasks, ydb_partions,
        // localip, hostname or processId throw a JSONException.
        if (one.has("isuniqpral") && one.getBoolean("isuniqpral")) {
          for (int partionsidx = 0; partionsidx < ydb_partions.length(); partionsidx++) {
            // optString yields an empty string for a missing port, execId or ydbindexId instead of
            // failing.
            Ya100InputSplit indexsplit = new Ya100InputSplit(predSql, one.getString("localip"), one.optString("port"),
                one.getString("hostname"), location, "", ydb_partions.getString(partionsidx), info,
                one.getString("processId"), one.optString("execId"), one.optString("ydbindexId"));
            indexsplitList.add(indexsplit);

          }
        } else {
          for (int j = 0; j < ydb_tasks.length(); j++) {
            for (int partionsidx = 0; partionsidx < ydb_partions.length(); partionsidx++) {
              Ya100InputSplit indexsplit = new Ya100InputSplit(predSql, one.getString("localip"), one.optString("port"),
                  one.getString("hostname"), location, ydb_tasks.getString(j), ydb_partions.getString(partionsidx), info,
                  one.getString("processId"), one.optString("execId"), one.optString("ydbindexId"));
              indexsplitList.add(indexsplit);
            }
          }
        }
      }

      // The split order is randomised on every call, so splits from one worker are not handed out
      // consecutively.
      Collections.shuffle(indexsplitList);
      logger.info("info:" + info + ",split:" + describeYdbSplits(indexsplitList));

      return indexsplitList.toArray(new Ya100InputSplit[indexsplitList.size()]);
    } catch (JSONException e) {
      logger.info(e);
      HeartBeatRunTimeWarnExceptions.reportException("getsplitmap", e);
      throw new IOException(e);
    }
  }

  /**
   * Builds splits by the same rules as buildSplitsFromWorkers, but the log line also includes the
   * raw JSON response.
   */
  private static Ya100InputSplit[] buildSplitsFromWorkerList(String predSql, String location, ColsInfo info) throws IOException {
    ArrayList<Ya100InputSplit> indexsplitList = new ArrayList<Ya100InputSplit>();
    try {
      String result = "";
      JSONArray reparser;
      try {
        result = ClusterHttpClient.listWorkersJson(predSql, true);
        logger.info("http:result WorkerListServlet.listJson \t" + predSql + "\t" + result);
        reparser = new JSONArray(result);
      } catch (Throwable e) {
        HeartBeatRunTimeWarnExceptions.reportException("getsplits", e);
        throw new IOException("getSplits  error http:result WorkerListServlet.listJson \t" + predSql + "\t" + result, e);
      }
      for (int i = 0; i < reparser.length(); i++) {
        JSONObject one = reparser.getJSONObject(i);
        JSONArray ydb_tasks = one.getJSONArray("ydb_tasks");
        JSONArray ydb_partions = one.getJSONArray("ydb_partions");
        if (one.has("isuniqpral") && one.getBoolean("isuniqpral")) {
          for (int partionsidx = 0; partionsidx < ydb_partions.length(); partionsidx++) {
            Ya100InputSplit indexsplit = new Ya100InputSplit(predSql, one.getString("localip"), one.optString("port"),
                one.getString("hostname"), location, "", ydb_partions.getString(partionsidx), info,
                one.getString("processId"), one.optString("execId"), one.optString("ydbindexId"));
            indexsplitList.add(indexsplit);

          }

        } else {
          for (int j = 0; j < ydb_tasks.length(); j++) {
            for (int partionsidx = 0; partionsidx < ydb_partions.length(); partionsidx++) {
              Ya100InputSplit indexsplit = new Ya100InputSplit(predSql, one.getString("localip"), one.optString("port"),
                  one.getString("hostname"), location, ydb_tasks.getString(j), ydb_partions.getString(partionsidx), info,
                  one.getString("processId"), one.optString("execId"), one.optString("ydbindexId"));
              indexsplitList.add(indexsplit);
            }
          }
        }
      }

      Collections.shuffle(indexsplitList);
      logger.info("info:" + info + ",split:" + describeYdbSplits(indexsplitList));

      return indexsplitList.toArray(new Ya100InputSplit[indexsplitList.size()]);
    } catch (JSONException e) {
      logger.info(e);
      HeartBeatRunTimeWarnExceptions.reportException("getslipt", e);
      throw new IOException(e);
    }
  }

  /**
   * Renders each split as "[locations]=ip" and joins the entries with commas for logging.
   */
  public static String describeYdbSplits(ArrayList<Ya100InputSplit> ret) {
    StringBuffer b = new StringBuffer();
    String prefix = "";
    for (Ya100InputSplit s : ret) {
      b.append(prefix);
      prefix = ",";
      b.append(Arrays.toString(s.getLocations())).append("=").append(s.ip);
    }

    return b.toString();
  }
}
