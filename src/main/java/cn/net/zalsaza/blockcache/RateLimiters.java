/*
 * Holds one process-wide pair of LogRate limiters, primary and secondary, built with the same
 * arguments and created on first request.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.LogRate;

public class RateLimiters {
    public RateLimiters(){
        primaryRate = new LogRate(6,10);    //默认第一个类型的限制器 日志频率
        secondaryRate =  new LogRate(6,10); //默认第二个类型的限制器 日志频率
    }
    private static Object _lock = new Object();
    private static RateLimiters instance = null;
    public static RateLimiters getInstance(){
        // Every call takes the lock, so concurrent first calls still create only one instance.
        synchronized (_lock){
            if(instance==null){
                instance = new RateLimiters();
            }
            return instance;
        }
    }

    LogRate primaryRate;

    LogRate secondaryRate;
}
