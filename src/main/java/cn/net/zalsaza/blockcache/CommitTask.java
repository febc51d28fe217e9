/*
 * Runs one committer job against a directory on a worker thread. It opens the directory for
 * writing and waits for it to initialise. It then commits under the committer tag between two
 * mergeSegments calls and registers the directory with MergeRegistry, so a later cache expiry
 * triggers a merge heartbeat. Failures are reported and logged, not thrown, and the reader pause
 * taken by the submitter is released in finally.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal.SetPauseForSqlCommand;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;

class CommitTask implements Callable<Object> {
    final SqlCommandProcessor owner;
    final String directory;
    final String committer;
    final SetPauseForSqlCommand pauseCommand;

    CommitTask(SqlCommandProcessor owner,
               String directory,
               String committer,
               SetPauseForSqlCommand pauseCommand) {
        this.owner = owner;
        this.directory = directory;
        this.committer = committer;
        this.pauseCommand = pauseCommand;
    }

    @Override
    public Object call() {
        RealTimeDirectory realTime = null;
        try {
            SqlCommandProcessor.log.info("ydbCommitJob" + " execute " + directory + "," + committer);

            // Opens with OPENTYPE.forwrite, not the mustExists_forwrite used by the other tasks.
            // waitInit blocks until the directory is ready, before any merge or commit touches it.
            realTime = owner.coreCache.getRealTime(directory, owner.schema, OPENTYPE.forwrite);
            realTime.waitInit();
            // mergeSegments(true) comes before commitByTag and mergeSegments(false) after it. The
            // false call is repeated in finally, so it still runs when commitByTag or the first
            // merge throws; on success it runs twice.
            realTime.mergeSegments(true);
            realTime.commitByTag(committer);
            realTime.mergeSegments(false);

            SqlCommandProcessor.log.info("ydbCommitJob" + " end " + directory + "," + committer);
            // Reached only on success. When this entry later expires from MergeRegistry's cache,
            // ExpireListener has it submit a MergeHeartBeatTask for this directory and schema.
            MergeRegistry.getInstance().cache.put(directory, new MergeHeartBeat(directory, owner.schema));
        } catch (Throwable e) {
            HeartBeatRunTimeWarnExceptions.reportException("sqlcommand_ydbCommitJob", e);
            SqlCommandProcessor.log.info("ydbCommitJob" + " execute " + directory + "," + committer, e);
        } finally {
            // The pause is released before the final merge call, so readers resume even if that
            // call throws.
            ReaderPauseSignal.RecoverForSqlCommand(pauseCommand);
            if (realTime != null) {
                realTime.mergeSegments(false);
            }
        }
        return new Object();
    }
}
