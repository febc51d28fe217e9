/*
 * Performs the deferred merge for a directory whose commit finished earlier. It looks the
 * directory up in the shared SolrCoreCache, calls maybeMergeNonFinal and logs whether a merge
 * happened.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;

class MergeHeartBeatTask implements Callable<Object> {
    final MergeHeartBeat holder;

    MergeHeartBeatTask(MergeHeartBeat owner) {
        this.holder = owner;
    }

    @Override
    public Object call() {
        SolrCoreCache coreCache = SolrCoreCache.INSTANCE();
        // This lookup sits outside the try, so an exception from it leaves call unreported, while
        // failures inside the try are reported as sqlcommand_maybeMergerNonFinal.
        RealTimeDirectory realTime = coreCache.getRealTime(holder.directory, holder.indexSchema, OPENTYPE.mustExists_forwrite);
        try {
            SqlCommandProcessor.log.info("processmaybeMergerNonFinalHeartBeat  execute " + realTime.getIndexName());
            boolean b = realTime.maybeMergeNonFinal();
            SqlCommandProcessor.log.info("processmaybeMergerNonFinalHeartBeat end " + b + "," + realTime.getIndexName());
        } catch (Throwable e) {
            HeartBeatRunTimeWarnExceptions.reportException("sqlcommand_maybeMergerNonFinal", e);
        }
        return new Object();
    }
}
