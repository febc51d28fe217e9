/*
 * Truncates one directory on a worker thread for processTruncate and, when deletePartition is set,
 * destroys it right after. destroy runs only if truncate returned normally. A failure in either is
 * reported as sqlcommand_truncate and swallowed, and the reader pause is released in finally.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal.SetPauseForSqlCommand;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;

class TruncateTask implements Callable<Object> {
    final SqlCommandProcessor owner;
    final String directory;
    final boolean deletePartition;
    final SetPauseForSqlCommand pauseCommand;

    TruncateTask(SqlCommandProcessor owner,
                 String directory,
                 boolean deletePartition,
                 SetPauseForSqlCommand pauseCommand) {
        this.owner = owner;
        this.directory = directory;
        this.deletePartition = deletePartition;
        this.pauseCommand = pauseCommand;
    }

    @Override
    public Object call() {
        try {
            SqlCommandProcessor.log.info("processTruncate" + " execute " + directory);
            RealTimeDirectory realTime = owner.coreCache.getRealTime(directory, owner.schema, OPENTYPE.mustExists_forwrite);
            realTime.truncate();
            // deletePartition comes from Boolean.parseBoolean of ydb.delete.partion, so it is true
            // only for the text "true" in any letter case.
            if (deletePartition) {
                realTime.destroy();
            }
            SqlCommandProcessor.log.info("processTruncate" + " end " + directory);
        } catch (Throwable e) {
            HeartBeatRunTimeWarnExceptions.reportException("sqlcommand_truncate", e);
        } finally {
            ReaderPauseSignal.RecoverForSqlCommand(pauseCommand);
        }
        return new Object();
    }
}
