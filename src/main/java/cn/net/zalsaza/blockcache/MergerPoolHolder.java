/*
 * Lazily creates the one fixed-size, named thread pool that every merge attempt is submitted to.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class MergerPoolHolder {
    public NamedThreadPool.AutoShutdownPool pool = null;


    private static Object lock;
    private static MergerPoolHolder instance;
    static{
        lock = new Object();
        instance = null;
    }
    /**
     * The pool size comes from the configuration when the holder is first created and does not
     * change afterwards.
     */
    public MergerPoolHolder(){
        pool = NamedThreadPool.createWithNamePoolFix(UniqConfig.INSTANCE().LuceneMergerPoos(),"LuncenIndexMergerWithTimeout");
    }
    /**
     * Creation happens under the lock, so concurrent first callers share a single pool.
     */
    public static MergerPoolHolder getInstance(){
        synchronized(lock){
            if(instance == null) instance = new MergerPoolHolder();
            return instance;
        }
    }
}
