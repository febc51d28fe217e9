/*
 * Flushes the buffer of one directory on a worker thread for processSync, which has already synced
 * the binlog and taken a reader pause before submitting it. Any Throwable is caught with no report
 * or log entry, and the pause is released in finally.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal.SetPauseForSqlCommand;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;

class SyncTask implements Callable<Object> {
    final SqlCommandProcessor owner;
    final String directory;
    final String flag;
    final SetPauseForSqlCommand pauseCommand;

    SyncTask(SqlCommandProcessor owner,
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
            SqlCommandProcessor.log.info("processSync" + " execute " + directory + "," + flag);
            RealTimeDirectory realTime = owner.coreCache.getRealTime(directory, owner.schema, OPENTYPE.mustExists_forwrite);
            realTime.flushBuffer();
            // Written only after flushBuffer returns, so this end line in the log marks a
            // completed flush.
            SqlCommandProcessor.log.info("processSync" + " end " + directory + "," + flag);
        } catch (Throwable e) {
        } finally {
            ReaderPauseSignal.RecoverForSqlCommand(pauseCommand);
        }
        return new Object();
    }
}
