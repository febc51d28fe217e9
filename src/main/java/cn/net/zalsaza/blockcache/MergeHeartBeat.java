package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.solr.schema.IndexSchema;

/**
 * Names a directory and schema for one background merge of non-final segments, fired when its
 * cache entry expires.
 */
public class MergeHeartBeat {
   final String directory;
   final IndexSchema indexSchema;
    public MergeHeartBeat(String directory,IndexSchema indexSchema) {
        this.directory = directory;
        this.indexSchema = indexSchema;
    }
    public void submitHeartBeat() {
        SqlCommandProcessor.log.info("processmaybeMergerNonFinalHeartBeat begin "+directory);
        // This uses the poolSqlCommand2 pool, not poolSqlCommand. The future is neither waited on nor
        // returned, so the caller gets no result.
        YdbTimeoutSubmitService<Object> tasks = new YdbTimeoutSubmitService<>(RealTimeDirectorUtils.getPools().poolSqlCommand2);
        Set<Future<Object>> futures  = new HashSet<Future<Object>>();
        Future<Object> ret = tasks.submitydb("processmaybeMergerNonFinalHeartBeat", 86400 * 7, new MergeHeartBeatTask(this));
        futures.add(ret);
    }
}
