/*
 * Runs a delete-by-query on one directory on a worker thread, building the query list from the
 * owning processor's request parameters and schema. Any Throwable from opening the directory,
 * building the query or deleting is reported as sqlcommand_deleteByQuery and swallowed. The reader
 * pause handed in by processDeleteQuery is released in finally whatever the outcome.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal.SetPauseForSqlCommand;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;

class DeleteQueryTask implements Callable<Object> {
    final SqlCommandProcessor owner;
    final String directory;
    final String flag;
    final SetPauseForSqlCommand pauseCommand;

    DeleteQueryTask(SqlCommandProcessor owner,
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
        // delete-query
        try {
            SqlCommandProcessor.log.info("processDeleteQuery" + " execute " + directory + "," + flag);
            // The query is parsed here on the worker thread, from the same params object whose
            // ydb.delete.query flag caused this task to be submitted.
            QueryList queryList = ParamsUitls.getQueryList(owner.params, owner.schema);
            RealTimeDirectory realTime = owner.coreCache.getRealTime(directory, owner.schema, OPENTYPE.mustExists_forwrite);
            realTime.deleteByQuery(queryList);
            SqlCommandProcessor.log.info("processDeleteQuery" + " end " + directory + "," + flag);
        } catch (Throwable e) {
            HeartBeatRunTimeWarnExceptions.reportException("sqlcommand_deleteByQuery", e);
        } finally {
            ReaderPauseSignal.RecoverForSqlCommand(pauseCommand);
        }
        return new Object();
    }
}
