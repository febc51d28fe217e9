/*
 * Commits jobs whose tasks report their parameters through recordTask. The reports are kept in a
 * static expiring cache of JobSubmit objects keyed by job id. commitJob removes the job's entry
 * and writes one commit directory per output index, each holding a length-prefixed JSON parameter
 * array and a timestamp. Every committer call is first passed to a wrapped committer chosen from
 * configuration. The job id is built the same way in setupJob and commitJob, and recordTask must
 * be called with that same string before commitJob, or the commit finds nothing and returns.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.log4j.Logger;

public class YdbOutputCommitter2 extends OutputCommitter {

    private static Logger log = Logger.getLogger("YdbOutputCommitter");
    /**
     * Shared by every instance in the process and created lazily in getJobCache, so reports made
     * through the static recordTask and the committer instance meet in one map.
     */
    private static ExpiringCache<String, JobSubmit> jobCache = null;

    public static synchronized ExpiringCache<String, JobSubmit> getJobCache() {
        if (jobCache == null) {
            // The timeout argument is 60*60*24*7 = 604800, the number of seconds in seven days.
            jobCache = new ExpiringCache<String, JobSubmit>(new TimerPools(
                    "YdbOutputCommitter_timeout"),
                    60 * 60 * 24 * 7, null);
        }
        return jobCache;
    }

    /**
     * recordTask calls this while holding lock, which keeps the get-then-put pair from creating
     * two JobSubmit objects for one new job.
     */
    public static JobSubmit getOrCreateSubmit(String jobId) {
        JobSubmit submit = getJobCache().get(jobId);
        if (submit == null) {
            submit = new JobSubmit();
            getJobCache().put(jobId, submit);
        }
        return submit;
    }

    static Object lock = new Object();

    /**
     * Each call overwrites paramsJson, so the job-level parameters used at commit are those of the
     * last report; the same string is also filed under its taskId and partId. Always returns
     * "success".
     */
    public static String recordTask(String params, String jobId, String partId,
            String taskId) {
        synchronized (lock) {
            log.info("YdbOutputCommitter request :" + params + "," + jobId + ","
                    + partId + "@" + taskId);
            JobSubmit submit = getOrCreateSubmit(jobId);
            submit.paramsJson = params;
            submit.addTask(params, jobId, partId, taskId);
        }
        return "success";
    }

    OutputCommitter wrapped = null;

    /**
     * Instantiates the class named by mapred.output.committer.class.ya100 once per instance,
     * defaulting to NullOutputCommitter; any failure to load or construct it is logged and
     * replaced by NullOutputCommitter. Later calls return the cached object and ignore the conf
     * passed in.
     */
    public synchronized OutputCommitter getWrapped(Configuration conf) {
        if (wrapped == null) {
            String className = conf.get("mapred.output.committer.class.ya100",
                    NullOutputCommitter.class.getName());
            log.info("YdbOutputCommitter getWrapped:" + className);
            try {
                wrapped = (OutputCommitter) Class.forName(
                        className).newInstance();
            } catch (Throwable e) {
                log.error("YdbOutputCommitter getWrapped:" + className, e);
                wrapped = new NullOutputCommitter();
            }
        }
        return wrapped;
    }

    @Override
    public void setupJob(JobContext jobContext) throws IOException {
        getWrapped(jobContext.getConfiguration()).setupJob(jobContext);
        // The job id is built here only to be logged; it matches what commitJob builds from the
        // same five values, with "empty" for each missing key.
        JobConf conf = jobContext.getJobConf();
        String jobId = Ya100RecordWriter.jobIdFromParts(new String[]{conf.get(
                "ya100.committer.id", "empty"),
                conf.get("mapreduce.job.id", "empty"),
                conf.get("mapred.job.id", "empty"), jobContext.getJobID()
                        .toString(),
                conf.get("mapreduce.task.id",
                        "empty")});
        log.info("YdbOutputCommitter setupJob " + jobId + ","
                + jobContext.getJobID().toString());
    }

    @Override
    public void commitJob(JobContext jobContext) throws IOException {
        // The wrapped committer commits first; if it throws, nothing below runs and the cached
        // reports stay until they expire.
        getWrapped(jobContext.getConfiguration()).commitJob(jobContext);
        log.info("YdbOutputCommitter commitJob "
                + jobContext.getJobID().toString());
        JobConf conf = jobContext.getJobConf();
        // Number of commit directories: executors times cores, with cores capped by
        // Ya100ExecutorCoresMax. For example, 4 executors with 8 cores and a cap of 6 give 4 * 6 =
        // 24, indexes 0 to 23; reports filed under a taskId outside that range are never written.
        int part = SplitPlanner.getExecutorNum(conf)
                * Math.min(SplitPlanner.getCoreNum(conf),
                        UniqConfig.INSTANCE().Ya100ExecutorCoresMax());
        String jobId = Ya100RecordWriter.jobIdFromParts(new String[]{conf.get(
                "ya100.committer.id", "empty"),
                conf.get("mapreduce.job.id", "empty"),
                conf.get("mapred.job.id", "empty"),
                jobContext.getJobID().toString(),
                conf.get("mapreduce.task.id", "empty")});
        log.info("YdbOutputCommitter commitJob " + jobId + ","
                + jobContext.getJobID().toString() + "," + part);
        // remove rather than get, so a second commitJob for the same id finds no entry and returns
        // without writing again.
        JobSubmit submit = getJobCache().remove(jobId);
        log.info("YdbOutputCommitter jobsubmit " + jobId + ","
                + jobContext.getJobID().toString());
        if (submit == null) {
            log.info("YdbOutputCommitter jobsubmit  null return " + jobId + ","
                    + jobContext.getJobID().toString());
            return;
        }
        try {
            // These are the job-level parameters from the last recordTask call; a missing
            // ydb_tablename or ydb_partion throws JSONException, which is handled at the end.
            JSONObject params = new JSONObject(
                    submit.paramsJson);
            FileSystem fs = HadoopUtil.getFs(UniqConfig
                    .INSTANCE().getConfCache());
            String tablePath = IndexPaths.tablePath(
                    params.getString("ydb_tablename"),
                    params.getString("ydb_partion"));
            fs.mkdirs(new Path(tablePath));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            for (int i = 0; i < part; i++) {
                String path = IndexPaths.partPath(
                        params.getString("ydb_tablename"),
                        params.getString("ydb_partion"), i);
                HashMap<Integer, String> hash = submit.taskIndex.get(i);
                JSONArray array = new JSONArray();
                // The first element of each array carries the job-level settings, including
                // truncate, sql and delete query, with an empty ydb_tmp and this index.
                JSONObject first = new JSONObject();
                first.put("ydb_uniqkey", params.get("ydb_uniqkey"));
                first.put("ydb_tablename", params.get("ydb_tablename"));
                first.put("ydb_partion", params.get("ydb_partion"));
                first.put("ydb_index", i);
                first.put("ydb_tmp", "");
                first.put("ydb_truncate", params.get("ydb_truncate"));
                first.put("ydb_sql", params.get("ydb_sql"));
                first.put("ydb_debug", params.get("ydb_debug"));
                first.put("ydb_delete_query", params.get("ydb_delete_query"));
                array.put(first);
                if (hash != null) {
                    Set<Map.Entry<Integer, String>> set = hash.entrySet();
                    // uniqkeys already added for this index; repeated task reports are skipped
                    HashSet<String> trace = new HashSet();
                    // HashMap iteration order is unspecified, so when two partIds report the same
                    // uniqkey, which one is kept is not fixed.
                    for (Map.Entry<Integer, String> entry : set) {
                        JSONObject taskParam = new JSONObject(
                                entry.getValue());
                        JSONObject ctorJSon = new JSONObject();
                        String uniq = taskParam.getString("ydb_uniqkey");
                        if (trace.contains(uniq)) {
                            log.info("YdbOutputCommitter########replication "
                                    + taskParam.toString());
                            continue;
                        } else {
                            trace.add(uniq);
                        }
                        // Task elements take their key, table, partition, tmp and debug values
                        // from the task's own report, but always carry truncate false and empty
                        // sql and delete query, so those actions come only from the first element.
                        ctorJSon.put("ydb_uniqkey", taskParam.get("ydb_uniqkey"));
                        ctorJSon.put("ydb_tablename", taskParam.get("ydb_tablename"));
                        ctorJSon.put("ydb_partion", taskParam.get("ydb_partion"));
                        ctorJSon.put("ydb_index", i);
                        ctorJSon.put("ydb_tmp", taskParam.get("ydb_tmp"));
                        ctorJSon.put("ydb_truncate", false);
                        ctorJSon.put("ydb_sql", "");
                        ctorJSon.put("ydb_debug", taskParam.get("ydb_debug"));
                        ctorJSon.put("ydb_delete_query", "");
                        array.put(ctorJSon);
                    }
                }
                // The name is the commit prefix, the current time as yyyyMMddHHmmss, the job id
                // and the index; for job id J and index 3 it ends in _J_3.
                Path commit = new Path(path, RealTimeDirectory.commitDirPrefix
                        + sdf.format(new Date(MillisecondClock.CLOCK.now())) + "_" + jobId + "_" + i);
                fs.mkdirs(commit);
                FSDataOutputStream out = fs.create(new Path(commit, "params"));
                log.info("YdbOutputCommitter json " + jobId + "," + array.toString() + "," + jobContext.getJobID().toString());
                // The params file holds a four-byte big-endian length followed by the UTF-8 JSON
                // bytes, so a reader must read the int before the array.
                byte[] json = array.toString().getBytes("utf-8");
                out.writeInt(json.length);
                out.write(json);
                out.close();
                // init_ts holds a timestamp in writeUTF form, a two-byte length then modified
                // UTF-8. The clock is read again here, so this time may differ from the one in the
                // directory name.
                out = fs.create(new Path(commit, "init_ts"));
                out.writeUTF(sdf.format(new Date(MillisecondClock.CLOCK.now())));
                out.close();
            }
            // Runs only after every index has been written; an IOException from the file system
            // propagates out of commitJob and skips this call.
            YdbOutputCommitter.commit(jobId, tablePath, params);
        } catch (JSONException e) {
            log.error("YdbOutputCommitter JSONException:" + jobId, e);
            HeartBeatRunTimeExceptions.reportException("YdbOutputCommitter",
                    e);
        }
    }

    @Override
    public void setupTask(TaskAttemptContext taskContext) throws IOException {
        getWrapped(taskContext.getConfiguration()).setupTask(taskContext);

        log.info("YdbOutputCommitter setupTask,"
                + taskContext.getJobID().toString());
    }

    @Override
    public boolean needsTaskCommit(TaskAttemptContext taskContext) throws IOException {
        log.info("YdbOutputCommitter needsTaskCommit,"
                + taskContext.getJobID().toString());
        return getWrapped(taskContext.getConfiguration()).needsTaskCommit(taskContext);
    }

    @Override
    public void commitTask(TaskAttemptContext taskContext) throws IOException {
        getWrapped(taskContext.getConfiguration()).commitTask(taskContext);
        log.info("YdbOutputCommitter commitTask,"
                + taskContext.getJobID().toString());
    }

    @Override
    public void abortTask(TaskAttemptContext taskContext) throws IOException {
        getWrapped(taskContext.getConfiguration()).abortTask(taskContext);
        log.info("YdbOutputCommitter abortTask,"
                + taskContext.getJobID().toString());
    }
}
