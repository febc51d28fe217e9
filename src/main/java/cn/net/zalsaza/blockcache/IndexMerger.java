/*
 * Runs a Lucene merge of several committed source indexes into a newly created target, with a
 * timeout and retries. Each attempt asks the NamedWriter for a new target directory and submits a
 * MergeTask to the shared merger pool. It then waits on the timeout service and reads the result
 * through a shared AtomicReference. A failed or timed-out attempt queues its target for deletion
 * and sleeps before retrying. Cache priority is derived from the total source size and is always
 * reapplied when the method exits.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexMerger {
    public static Logger logger = LoggerFactory.getLogger( "LuncenIndexMergerWithTimeout");
    /**
     * Prints null, aaa, aaa and null in turn, showing that getAndSet returns the old value and
     * clears it.
     */
    public static void demoAtomicReference( String[] args ){
        AtomicReference<String> alias =  new AtomicReference<String>(null);
        System.out.println(alias.get());
        alias.set("aaa");
        System.out.println(alias.get());
        System.out.println(alias.getAndSet(null));
        System.out.println(alias.get());
    }
    /**
     * Returns 0 for a null collection; otherwise it sums the size each CommitState reports.
     */
    public static long totalSize(Collection<CommitState> sourceDirectories) {
        long totalSz = 0;
        if (sourceDirectories != null) {
            for (CommitState i : sourceDirectories) {
                totalSz += i.getSize();
            }
        }
        return totalSz;
    }
    /**
     * Returns the MergeResult of the first successful attempt. SneakyThrows lets the checked
     * Throwable stored by the task be rethrown without declaring it.
     */
    @SneakyThrows
    public static MergeResult mergeWithTimeout(String name, String timer, IndexSchema schema, Collection<CommitState> sourceDirectories, NamedWriter targetWriter, WriterConfigProvider writerConfigProvider) {
        ArrayList<CommitState> delList = new ArrayList<>();
        String targetWriterId = targetWriter.getId();
        BlockCacheManager getSharedInstance = DirectoryFactoryHelper.getSharedInstance();
        long sourceSize = totalSize(sourceDirectories);
        CacheScope cachePriority =  DirectoryFactoryHelper.getPriorityWithTime(name,sourceSize , schema.getTableName() );
        try {
            // Each pass creates a new target, so a partly written directory from an earlier
            // attempt is never reused.
            for (int i = 0; i < UniqConfig.INSTANCE().LuceneMergerRetry(); i++) {
                CommitState index = targetWriter.createWriter(getSharedInstance,cachePriority);
                try {
                    // A new submit service per attempt means that take waits only for this
                    // attempt's task.
                    YdbTimeoutSubmitService lock_submiter = new YdbTimeoutSubmitService(MergerPoolHolder.getInstance().pool);
                    AtomicBoolean success = new AtomicBoolean(true);
                    AtomicReference<MergeResult> setvalue = new AtomicReference<MergeResult>(null);
                    MergeTask mergeTask = new MergeTask(cachePriority, schema, sourceDirectories, index, writerConfigProvider.createConfig(), success, setvalue, i, targetWriterId);
                    lock_submiter.submitWithname(mergeTask);
                    Future futureObj = lock_submiter.take();
                    // The task publishes its MergeResult before it does any work, so a stored
                    // error can be rethrown even when the attempt was cancelled or failed.
                    if (futureObj.isCancelled() || success.get() == false || setvalue.get() == null) {
                        //走到这里，代表超时或执行失败
                        MergeResult stresult = setvalue.get();
                        if( stresult != null && stresult.error != null && stresult.error.get() != null ){
                            throw stresult.error.get();
                        }
                    } else {
                        //正常返回
                        futureObj.get();
                        MergeResult stresult = setvalue.get();
                        if( stresult != null && stresult.error != null && stresult.error.get() != null ){
                            throw stresult.error.get();
                        }
                        return setvalue.get();
                    }
                } catch (Throwable e) {
                    HeartBeatRunTimeWarnExceptions.reportException("mergerexcetion", e);
                    logger.error("mergerexcetion ", e);
                }
                long delKey = Utils.getIncLong();
                logger.info("MergerReturn:" + "put:" + index.getDirectory( ) + "@" + index.getDirectory( ).getClass( ).getCanonicalName());
                //登记失败的目标目录以待删除
                DeleteScheduler.addForDelete(delKey, index);
                delList.add(index);
                // The back-off grows with the attempt number: 60 s after attempt 0, 120 s after
                // attempt 1, and up to 300 s from attempt 4 on. It also applies after the last
                // attempt.
                java.lang.Thread.sleep(60000L*Math.min(i+1,5));
            }
            // The list is empty only when the configured retry count is zero or less, because
            // every attempt that runs adds one entry.
            if(delList.size()> 0 ){
                throw new IOException("merger excetion timeout "+delList.size()+"@"+delList.get(0).getDirName());
            }else {
                throw new IOException("merger excetion timeout ");
            }
        }finally {
            // Runs on success and on failure alike, so the read-side priority is always applied
            // using the same source size.
            DirectoryFactoryHelper.applyPriorityWithTime(timer,schema.getTableName(),sourceSize  ,cachePriority);
        }
    }
}
