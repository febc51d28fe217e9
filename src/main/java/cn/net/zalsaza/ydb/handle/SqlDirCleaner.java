/*
 * Removes old temporary files in rotation, one task per call. Each clean() call increments a
 * counter and takes it modulo 6×each, where each is SQLFileCleanTsCheckInterview. At the counts
 * each, 2×each, 3×each and 4×each it does one cleanup task: warehouse staging directories plus a
 * Spark SQL summary insert, the local temp directory, per-user local temp directories, and
 * per-user Hive scratch directories. Any other count only logs. Errors are reported through
 * HeartBeatRunTimeWarnExceptions and logged.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.SparkSqlRunner;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class SqlDirCleaner {

    private static Logger LOG = Logger.getLogger("SqlDirCleaner");

    public static void main(String[] args) {
        System.out.println(StringUtils.matchall("ff891708-1bb6-4fc9-aebf-97f67bf16277_resources", ".*[^-]+-[^-]+-[^-]+-[^-]+-[^-]+.*_resources"));
    }

    /**
     * Call counter shared by every caller. Its value modulo the cycle length picks the task.
     */
    static AtomicLong choose = new AtomicLong(0);

    public static void clean() {
        long each = UniqConfig.INSTANCE().SQLFileCleanTsCheckInterview();
        try {
            // With each=10 the cycle is 60 calls: warehouse at 10, temp dir at 20, user temp at
            // 30, scratch at 40, and nothing at 0 or 50. If each is 0, the long modulo throws
            // ArithmeticException, which the outer catch handles.
            long num = choose.incrementAndGet() % (each * 6);
            Configuration confCache = UniqConfig.INSTANCE().getConfCache();
            // fs is the cluster file system used for warehouse and scratch paths. local serves the
            // JVM temp directories.
            FileSystem fs = HadoopUtil.getFs(confCache);
            LocalFileSystem local = FileSystem.getLocal(confCache);
            LOG.info("SqlDirCleaner:num:" + num);

            if (num == 1 * each) {
                // clean wareHouse
                {
                    for (Path wareHouse : YdbSqlHeartBeat.getWareHouseClean()) {
                        LOG.info("SqlDirCleaner:getWareHouseClean:" + Utils.pathToString(wareHouse));
                        String filepattern = ".*hive-staging_hive_.*";
                        // The age limit passed is 1000 × DirtyCleanUnit × DirtyCleanDays, with
                        // days raised to at least 1. For example, a unit of 86400 with 0 days
                        // gives 86400000.
                        HadoopUtil.cleanHistoryFile(fs, wareHouse, 1000L * UniqConfig.INSTANCE().DirtyCleanUnit() * Math.max(UniqConfig.INSTANCE().DirtyCleanDays(), 1), filepattern);
                        try {
                            // Runs once per warehouse path and writes per-log_day row counts from
                            // y_system_log into ydbpartion. Its own catch lets the remaining
                            // warehouse paths still be cleaned if it fails.
                            SparkSqlRunner.executeSql(false, "insert overwrite  "
                                                          + "table ydbpartion   "
                                                          + " select 'y_system_log', 'clean_ydbpart', '', "
                                                          + "YROW('log_day',log_day,'cnt_lyn',cnt_lyn) "
                                                          + " from  "
                                                          + "(      " + "/*ydb.pushdown('->')*/      "
                                                          + " select log_day,count(*) as cnt_lyn from y_system_log where "
                                                          + "ydbkv='export.max.return.docset.size:1000' " + " group by log_day order by cnt_lyn desc      "
                                                          + "/*('<-')pushdown.ydb*/   " + ") tmp ", System.currentTimeMillis());
                        } catch (Throwable e) {
                            HeartBeatRunTimeWarnExceptions.reportException("sqlclean", e);
                            LOG.error("clean", e);
                        }
                    }
                }
            }
            // Falls back to /tmp when java.io.tmpdir is not set.
            String exec_tmpdir = System.getProperty("java.io.tmpdir", "/tmp");

            if (num == 2 * each) {
                LOG.info("SqlDirCleaner:exec_tmpdir:" + exec_tmpdir);
                // Matches names with five hyphen-separated parts that later contain "_resources".
                String filepattern = ".*[^-]+-[^-]+-[^-]+-[^-]+-[^-]+.*_resources.*";
                HadoopUtil.cleanHistoryFile(local, new Path(exec_tmpdir), UniqConfig.INSTANCE().SQLFileCleanTs(), filepattern);
            }

            if (num == 3 * each) {
                for (String user : YdbSqlHeartBeat.getCleanUser()) {
                    String exec_tmpdir_user = exec_tmpdir + "/" + user;
                    LOG.info("SqlDirCleaner:exec_tmpdir_user:" + exec_tmpdir_user);
                    String filepattern = ".*[^-]+-[^-]+-[^-]+-[^-]+-[^-]+.*";
                    HadoopUtil.cleanHistoryFile(local, new Path(exec_tmpdir_user), UniqConfig.INSTANCE().SQLFileCleanTs(), filepattern);
                }
            }

            // scratch 每个用户有个路径

            if (num == 4 * each) {
                // With the default of empty, each user's path becomes "/" plus the user name at
                // the file system root.
                String exec_scratchdir = UniqConfig.INSTANCE().getString("hive.exec.scratchdir", "");
                for (String user : YdbSqlHeartBeat.getCleanUser()) {
                    String exec_scratchdir_user = exec_scratchdir + "/" + user;
                    LOG.info("SqlDirCleaner:exec_scratchdir:" + exec_scratchdir_user);
                    String filepattern = ".*[^-]+-[^-]+-[^-]+-[^-]+-[^-]+.*";
                    HadoopUtil.cleanHistoryFile(fs, new Path(exec_scratchdir_user), UniqConfig.INSTANCE().SQLFileCleanTs(), filepattern);
                }
            }

        } catch (Throwable e) {
            // One catch covers the whole call, so a failing step skips the rest of that call only.
            // The next call continues from the next counter value.
            HeartBeatRunTimeWarnExceptions.reportException("sqlclean", e);
            LOG.error("clean", e);
        }
    }
}
