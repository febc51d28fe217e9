/*
 * Forces a RAM sync of one directory on a worker thread by calling forceSync, for processSyncRam,
 * which may already have synced the binlog. Failures are reported as sqlcommand_forceFlush2Ram and
 * logged at error level with the directory and flag only. The reader pause passed in is released
 * in finally either way.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal.SetPauseForSqlCommand;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;

class SyncRamTask implements Callable<Object> {
    final SqlCommandProcessor owner;
    final String directory;
    final String flag;
    final SetPauseForSqlCommand pauseCommand;

    SyncRamTask(SqlCommandProcessor owner,
                String directory,
                String flag,
                SetPauseForSqlCommand pauseCommand) {
        this.owner = owner;
        this.directory = directory;
        this.flag = flag;
        this.pauseCommand = pauseCommand;
    }

    @Override
    public Object call() {
        try {
            SqlCommandProcessor.log.info("processSyncRam"
                    + " execute "
                    + directory + "," + flag);
            // Opening the directory is inside the same try as forceSync, so a failure there is
            // reported and logged the same way instead of being thrown.
            RealTimeDirectory realTime = owner.coreCache.getRealTime(directory, owner.schema, OPENTYPE.mustExists_forwrite);
            realTime.forceSync();
            SqlCommandProcessor.log.info("processSyncRam"
                    + " end "
                    + directory + "," + flag);
        } catch (Throwable e) {
            HeartBeatRunTimeWarnExceptions.reportException("sqlcommand_forceFlush2Ram", e);
            SqlCommandProcessor.log.error("processSyncRam"
                    + " end "
                    + directory + "," + flag);
        } finally {
            ReaderPauseSignal.RecoverForSqlCommand(pauseCommand);
        }
        return new Object();
    }
}
