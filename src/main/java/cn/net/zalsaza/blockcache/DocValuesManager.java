/*
 * Process-wide holder, reached through getInstance, for the caches YdbDocValues uses and for a
 * small worker pool. rowIdCache keeps the numbers given out for y_uuid_s keys, nonSoftCache holds
 * loaded field accessors, and ordCache appears in the cache statistics. runSync hands a Runnable
 * to the pool and blocks the caller until it has finished, rethrowing its failure.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared caches and worker pool for YdbDocValues.
 */
public final class DocValuesManager {

    /**
     * Keyed by the lists built in YdbDocValues.create; the stored Long is the number passed to
     * SegmentUuidSource.
     */
    public ExpiringCache<List<Object>, Long> rowIdCache = new ExpiringCache<>(
            UniqConfig.INSTANCE().rowIdCacheSize(),
            new TimerPools("ydbdoc_values_rowid_IndexKey"),
            UniqConfig.INSTANCE().rowIdCacheSizesecs(),
            null, null);

        public AsyncGet.WeakCachePool nonSoftCache = new AsyncGet.WeakCachePool(
                2,
                UniqConfig.INSTANCE().DocValuesSizeBIG(),
                UniqConfig.INSTANCE().DocValuesSizeBIGTimeout(),
                3600,
                "YdbDocValues_nonsoft");
        public AsyncGet.WeakCachePool ordCache = new AsyncGet.WeakCachePool(2,
                UniqConfig.INSTANCE().DocValueOrdSizeSoft(),
                UniqConfig.INSTANCE().DocValuesSizeBIGTimeout(),
                3600,"YdbDocValues_ord");
        public NamedThreadPool.AutoShutdownPool singleThreadPool=NamedThreadPool.createWithNameHighPoolFix(2,"YdbDocValues_single_threads");
        public RefreshCheck cleanCheck=new RefreshCheck(Math.max(UniqConfig.INSTANCE().YdbDocvaluesThreadLocalClean(),1));
        private AtomicLong cleanCount=new AtomicLong(0);
    private Object cleanLock=new Object();
    /**
     * Serialized on cleanLock; when cleanCheck reports due, the clean counter is bumped and logged
     * and getAutoFinalizePool(true) is called on the pool before the same pool is returned.
     */
    private NamedThreadPool.AutoShutdownPool getCleanPool(){
        synchronized (cleanLock) {
            if (cleanCheck.check()) {
                long cc=cleanCount.incrementAndGet();
                YdbDocValues.logger.info("ydb_docvalues_clean_thread_"+cc);
                singleThreadPool.getAutoFinalizePool(true);
            }
            return singleThreadPool;
        }
    }
    /**
     * Wraps the task in RunnableCallable and submits it through a YdbTimeoutSubmitService over the
     * pool; the set holds the one pending future, and the loop exits only once that future is
     * removed or an exception escapes.
     */
    public void runSync(Runnable ru){
        YdbTimeoutSubmitService t2=new YdbTimeoutSubmitService<>(getCleanPool());
        Set<Future> futures = new HashSet<>();
        futures.add(t2.submitydb("ydb_doc_values_getdocvalues",
                604800,
                new RunnableCallable(this,ru)));
        // wait until the submitted task has finished
        while(futures.size()>0) {
            try {
                // Polls in 10-second slices; a failed task or an interrupt ends the wait with an
                // exception, other poll errors are logged and the wait goes on.
                Future r2 = t2.poll(10, TimeUnit.SECONDS);
                if (r2 != null) {
                    futures.remove(r2);
                    r2.get();
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("processSyncRam interrupted", ie);
            } catch (ExecutionException ee) {
                throw new RuntimeException("processSyncRam task failed", ee.getCause());
            } catch (Throwable th) {
                YdbDocValues.logger.error("processSyncRam pending err:", th);
            }
        }
    }







    private static Object instanceLock=new Object();
    private static DocValuesManager instance=null;
    /**
     * Lazy singleton: every call takes instanceLock, so the first caller creates the manager and
     * all later callers get that same one.
     */
    public static final DocValuesManager getInstance(){
        synchronized (instanceLock){
            if(instance==null)
                instance= new DocValuesManager();
            return instance;
        }
    }

}
