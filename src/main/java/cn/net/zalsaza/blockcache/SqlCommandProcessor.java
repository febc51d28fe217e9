/*
 * Turns one SQL-command request into maintenance work on a directory. process reads flags from the
 * request parameters and runs its steps in a fixed order: optional binlog sync, reader pause,
 * flush, RAM sync, truncate, delete-by-query, committer job, index purge and schema purge. Each
 * data-changing step takes a reader pause and submits a task to the poolSqlCommand pool, and that
 * task releases the pause when it ends. With ydb.sqlcommand.waiting set, a step blocks until its
 * task finishes or the wait budget runs out. Otherwise the next step begins without waiting for
 * the previous task.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal.SetPauseForSqlCommand;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared with the task classes in this package, which log their execute and end lines here.
 */
public class SqlCommandProcessor {
    public static Logger log = LoggerFactory.getLogger("SqlCommand");
    /**
     * Tasks read coreCache, params and schema through their owner reference on worker threads,
     * possibly after process has returned.
     */
    final SolrCoreCache coreCache;
    final SolrParams params;
    final IndexSchema schema;

    public SqlCommandProcessor(SolrCoreCache coreCache,
                               SolrParams params,
                               IndexSchema schema) {
        this.coreCache = coreCache;
        this.params = params;
        this.schema = schema;
    }

    /**
     * Most flags count only when their value, lowercased, is "true" or "yes"; an absent key falls
     * back to "false" and skips that step. The committer step instead needs any non-blank value.
     * forceRefresh is changed only by processTruncate.
     */
    public void process(String sqlCmdDir,
                        AtomicBoolean forceRefresh) {
        log.info("SqlCommand:" + "process" + ":" +sqlCmdDir + "," + params.toString());
        // Here the key defaults to false, while processSyncRam reads the same key with default
        // true. processSync and processSyncRam call syncBinlog again, so one request can sync the
        // binlog up to three times.
        forceSyncBinlog(sqlCmdDir);
        pauseReader(sqlCmdDir);
        processSync(sqlCmdDir);
        processSyncRam(sqlCmdDir);
        processTruncate(sqlCmdDir, forceRefresh);
        processDeleteQuery(sqlCmdDir);
        processYdbCommit(sqlCmdDir);
        processPurger(sqlCmdDir);
        processSchemaPurger(sqlCmdDir);
    }

    /**
     * Opens the directory with mustExists_forwrite and calls resetAndSyncLog. Any Throwable is
     * reported and logged but not rethrown, so the caller carries on with its next step.
     */
    private void syncBinlog(String sqlCmdDir) {
        try {
            log.info("processSyncBinlog" + " execute " + sqlCmdDir);
            coreCache.getRealTime(sqlCmdDir, schema, OPENTYPE.mustExists_forwrite).resetAndSyncLog();
            log.info("processSyncBinlog" + " end " + sqlCmdDir);
        } catch (Throwable e) {
            HeartBeatRunTimeWarnExceptions.reportException("processSyncBinlog", e);
            log.error("processSyncBinlog" + " end " + sqlCmdDir , e);
        }
    }

    /**
     * This pause goes through ReaderPauseSignal.setPause rather than setPauseForSqlCommand, so no
     * task recovers it at its end.
     */
    private void pauseReader(String sqlCmdDir) {
        String s = params.get("ydb.reader.pause", "false");
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            int pauseSecs = params.getInt("ydb.reader.pause.secs", 0);
            // A value below 1, including the default 0 or a negative number, becomes
            // setPause(false, 1L); for example, ydb.reader.pause.secs=30 gives setPause(true, 30).
            if (pauseSecs < 1) {
                ReaderPauseSignal.setPause(false, 1L);
            } else {
                ReaderPauseSignal.setPause(true, pauseSecs);
            }
        }
    }

    private void forceSyncBinlog(String sqlCmdDir) {
        String s = params.get("ydb.force.sync.binlog", "false");
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            syncBinlog(sqlCmdDir);
        }
    }

    private void processSyncRam(String sqlCmdDir) {
        String s = params.get("ydb.force.sync.ram", "false");
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            // Same key as forceSyncBinlog but defaulting to true, so a RAM sync also syncs the
            // binlog unless the key is given some value other than true or yes.
            String s2 = params.get("ydb.force.sync.binlog", "true");
            boolean sync_binlog = false;
            if (s2.toLowerCase().equals("true") || s2.toLowerCase().equals("yes")) {
                sync_binlog = true;
            }
            // The pause is taken before the binlog sync and handed to SyncRamTask, whose finally
            // releases it. Readers therefore stay paused across both the sync here and the task's
            // forceSync.
            SetPauseForSqlCommand setPause = ReaderPauseSignal.setPauseForSqlCommand(true, UniqConfig.INSTANCE().SQLCommandRealtimeSecs());
            if (sync_binlog)
                syncBinlog(sqlCmdDir);
            log.info("processSyncRam begin " + sqlCmdDir + "," + s);
            YdbTimeoutSubmitService<Object> tasks = new YdbTimeoutSubmitService<>(RealTimeDirectorUtils.getPools().poolSqlCommand);
            Set<Future<Object>> futures = new HashSet<Future<Object>>();
            // 60 * 60 * 24 * 7 is 604800, the same value as the 86400 * 7 passed by the other
            // steps.
            Future<Object> ret = tasks.submitydb("RealTimeDirectory_processSync", 60 * 60 * 24 * 7, new SyncRamTask(this, sqlCmdDir, s, setPause));
            futures.add(ret);
            // Waiting is opt-in; without it the method returns right after submitting, and the
            // futures set is simply dropped.
            String s3 = params.get("ydb.sqlcommand.waiting", "false");
            if (s3.toLowerCase().equals("true") || s3.toLowerCase().equals("yes")) {
                log.info(" waiting processSyncRam  " + sqlCmdDir);
                long beginTime = System.currentTimeMillis();
                // Multiplied by 1000 to compare against millisecond timestamps. For example, a
                // setting of 60 gives 60000; because poll can block 10 seconds before the check,
                // the wait can reach about 70 seconds.
                long maxTime = UniqConfig.INSTANCE().sqlCommendWait()* 1000L;
                while (futures.size() > 0) {
                    try {
                        // A null from poll means nothing finished within 10 seconds, so the future
                        // stays in the set and the loop polls again; an exception from poll is
                        // logged and the loop also continues.
                        Future<Object> fut = tasks.poll(10, TimeUnit.SECONDS);// pending
                        // if
                        // result
                        // is
                        // null
                        if (null != fut) {
                            futures.remove(fut);
                        }
                        // Returns without cancelling the task, which keeps running and releases
                        // the pause itself when it ends.
                        if ((System.currentTimeMillis() - beginTime) > maxTime) {
                            return;
                        }
                    } catch (Throwable e) {
                        log.error("processSyncRam pending err:", e);
                    }
                }
            }
        }
    }

    /**
     * Always syncs the binlog after taking the pause, then submits SyncTask to flush the buffer;
     * the optional wait works as in processSyncRam.
     */
    private void processSync(String sqlCmdDir) {
        String s = params.get("ydb.force.sync", "false");
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            SetPauseForSqlCommand setPause = ReaderPauseSignal.setPauseForSqlCommand(true, UniqConfig.INSTANCE().SQLCommandRealtimeSecs());
            syncBinlog(sqlCmdDir);
            log.info("processSync begin " + sqlCmdDir + "," + s);
            YdbTimeoutSubmitService<Object> tasks = new YdbTimeoutSubmitService<>(RealTimeDirectorUtils.getPools().poolSqlCommand);
            Set<Future<Object>> futures = new HashSet<Future<Object>>();
            Future<Object> ret = tasks.submitydb("RealTimeDirectory_processSync", 86400 * 7, new SyncTask(this, sqlCmdDir, s, setPause));
            futures.add(ret);
            String s3 = params.get("ydb.sqlcommand.waiting", "false");
            if (s3.toLowerCase().equals("true") || s3.toLowerCase().equals("yes")) {
                log.info(" waiting processSync  " + sqlCmdDir);
                long beginTime = System.currentTimeMillis();
                long maxTime = UniqConfig.INSTANCE().sqlCommendWait()* 1000L;
                while (futures.size() > 0) {
                    try {
                        Future<Object> fut = tasks.poll(10, TimeUnit.SECONDS);// pending
                        // if
                        // result
                        // is
                        // null
                        if (null != fut) {
                            futures.remove(fut);
                        }
                        if ((System.currentTimeMillis() - beginTime) > maxTime) {
                            return;
                        }
                    } catch (Throwable e) {
                        log.error("pending err:", e);
                    }
                }
            }
        }
    }

    /**
     * No binlog sync here: the pause is taken and DeleteQueryTask parses its query from these same
     * params on the worker thread.
     */
    private void processDeleteQuery(String sqlCmdDir) {
        String s = params.get("ydb.delete.query", "false");
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            SetPauseForSqlCommand setPause = ReaderPauseSignal.setPauseForSqlCommand(true, UniqConfig.INSTANCE().SQLCommandRealtimeSecs());
            log.info("processDeleteQuery begin " + sqlCmdDir + "," + s);
            YdbTimeoutSubmitService<Object> tasks = new YdbTimeoutSubmitService<>(RealTimeDirectorUtils.getPools().poolSqlCommand);
            Set<Future<Object>> futures = new HashSet<Future<Object>>();
            Future<Object> ret = tasks.submitydb("RealTimeDirectory_deleteQuery", 86400 * 7, new DeleteQueryTask(this, sqlCmdDir, s, setPause));
            futures.add(ret);
            String s3 = params.get("ydb.sqlcommand.waiting", "false");
            if (s3.toLowerCase().equals("true") || s3.toLowerCase().equals("yes")) {
                log.info(" waiting processDeleteQuery  " + sqlCmdDir);
                long beginTime = System.currentTimeMillis();
                long maxTime = UniqConfig.INSTANCE().sqlCommendWait()* 1000L;
                while (futures.size() > 0) {
                    try {
                        Future<Object> fut = tasks.poll(10, TimeUnit.SECONDS);// pending
                        // if
                        // result
                        // is
                        // null
                        if (null != fut) {
                            futures.remove(fut);
                        }
                        if ((System.currentTimeMillis() - beginTime) > maxTime) {
                            // Leaving early skips only the wait; the delete task and its pause
                            // release continue on the pool.
                            return;
                        }
                    } catch (Throwable e) {
                        log.error("pending err:", e);
                    }
                }
            }
        }
    }

    /**
     * Runs inline on the calling thread with no pause and no task. Unless waiting was requested,
     * earlier submitted tasks may still be running when it starts.
     */
    private void processPurger(String sqlCmdDir) {
        String s = params.get("ydb.hdfs.index.purger", "false");
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            log.info("processPurger begin " + sqlCmdDir);
            coreCache.purger(sqlCmdDir);
        }
    }

    /**
     * IndexSchema.purger is static and is not given sqlCmdDir; the directory appears only in the
     * log line.
     */
    private void processSchemaPurger(String sqlCmdDir) {
        String s = params.get("ydb.hdfs.schema.purger", "false");
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            log.info("processPurger begin " + sqlCmdDir);
            IndexSchema.purger();
        }
    }

    /**
     * ydb.delete.partion is read with Boolean.parseBoolean, so only "true" in any letter case
     * enables it, and "yes" does not, unlike ydb.truncate. It is read even when truncate is off,
     * but is used only when truncate is on.
     */
    private void processTruncate(String sqlCmdDir, AtomicBoolean forceRefresh) {
        String s = params.get("ydb.truncate", "false");
        String s3 = params.get("ydb.delete.partion", "false");
        boolean deletePartion = Boolean.parseBoolean(s3);
        if (s.toLowerCase().equals("true") || s.toLowerCase().equals("yes")) {
            // Set before the task is submitted, so the caller sees forceRefresh as true even if
            // the truncate or destroy later fails.
            if (deletePartion)
                forceRefresh.set(true);
            log.info("processTruncate begin " + sqlCmdDir);
            SetPauseForSqlCommand setPause = ReaderPauseSignal.setPauseForSqlCommand(true, UniqConfig.INSTANCE().SQLCommandRealtimeSecs());
            YdbTimeoutSubmitService<Object> tasks = new YdbTimeoutSubmitService<>(RealTimeDirectorUtils.getPools().poolSqlCommand);
            Set<Future<Object>> futures = new HashSet<Future<Object>>();
            Future<Object> ret = tasks.submitydb("processTruncate", 86400 * 7, new TruncateTask(this, sqlCmdDir, deletePartion, setPause));
            futures.add(ret);
            String s4 = params.get("ydb.sqlcommand.waiting", "false");
            if (s4.toLowerCase().equals("true") || s4.toLowerCase().equals("yes")) {
                log.info(" waiting processTruncate " + sqlCmdDir);
                long beginTime = System.currentTimeMillis();
                long maxTime = UniqConfig.INSTANCE().sqlCommendWait()* 1000L;
                while (futures.size() > 0) {
                    try {
                        Future<Object> fut = tasks.poll(10, TimeUnit.SECONDS);// pending
                        // if
                        // result
                        // is
                        // null
                        if (null != fut) {
                            futures.remove(fut);
                        }
                        if ((System.currentTimeMillis() - beginTime) > maxTime) {
                            return;
                        }
                    } catch (Throwable e) {
                        log.error("pending err:", e);
                    }
                }
            }
        }
    }


    /**
     * The committer flag is free-form rather than true or yes. Any non-blank string starts the job
     * and is passed as the commit tag, while a blank or absent value returns before any pause is
     * taken.
     */
    private void processYdbCommit(String sqlCmdDir) {
        String s = params.get("ydb.output.committer", "");

        if (s.trim().isEmpty()) {
            return;
        }
        SetPauseForSqlCommand setPause = ReaderPauseSignal.setPauseForSqlCommand(true, UniqConfig.INSTANCE().SQLCommandRealtimeSecs());
        log.info("ydbCommitJob begin " + sqlCmdDir + "," + s);
        YdbTimeoutSubmitService<Object> tasks = new YdbTimeoutSubmitService<>(RealTimeDirectorUtils.getPools().poolSqlCommand);
        Set<Future<Object>> futures = new HashSet<Future<Object>>();
        Future<Object> ret = tasks.submitydb("processYa100Commit", 86400 * 7, new CommitTask(this, sqlCmdDir, s, setPause));
        futures.add(ret);
        String s3 = params.get("ydb.sqlcommand.waiting", "false");
        if (s3.toLowerCase().equals("true") || s3.toLowerCase().equals("yes")) {
            log.info(" ydbCommitJob waiting " + sqlCmdDir + "," + s);
            long beginTime = System.currentTimeMillis();
            long maxTime = UniqConfig.INSTANCE().sqlCommendWait()* 1000L;
            while (futures.size() > 0) {
                try {
                    Future<Object> fut = tasks.poll(10, TimeUnit.SECONDS);// pending
                    // if
                    // result
                    // is
                    // null
                    if (null != fut) {
                        futures.remove(fut);
                    }
                    if ((System.currentTimeMillis() - beginTime) > maxTime) {
                        return;
                    }
                } catch (Throwable e) {
                    log.error("ydbCommitJob pending err:", e);
                }
            }
        }
    }

}
