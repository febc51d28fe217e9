/*
 * Throttles and dispatches asynchronous doclist flushes. flushAsync polls every 30 ms while more
 * flushes are in flight than the configured limit or the owner directory reports a write lock. It
 * then assigns the next sequence number, records it with the current time in inFlight, and submits
 * a FlushDoclistTask to the Lucene merger pool; that task removes its entry when it finishes.
 * countPending counts the inFlight entries recorded at or before a given time.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台刷这个线程
 *
 */
public class DoclistFlusher
{

    public static Logger LOG = LoggerFactory.getLogger("DoclistFlushThreadQueueWait");

    AtomicLong seq = new AtomicLong(0);

    /**
     * Shared with FlushDoclistTask, which refreshes an entry's time when it starts and removes the
     * entry when it finishes.
     */
    ExpiringCache<Long, Long> inFlight = new ExpiringCache<>(RealTimeDirectorUtils.getDeletePool(), 1200, null);

    private static Object flushLock = new Object();

    /**
     * 异步刷doclist任务
     *
     * @param owner
     * @param callback
     */
    public void flushAsync(RealTimeDirectory owner, Runnable callback)
    {
	int cntPending = UniqConfig.INSTANCE().PendingDoclistPral();
	//// 没有完成，或者当前线程正在写别的
	boolean logwait = true;
	//// 确保搞完了
	while (inFlight.size() > cntPending || owner.isWriteLocked(logwait))
	{
	    try
	    {
		Thread.sleep(30);
		// Only the first wait of a call is logged, so a long wait gives one line rather than one
		// per 30 ms poll; interrupts are swallowed and polling continues.
		if (logwait)
		{
		    LOG.info("asyncflush buzy " + inFlight.size() + "@" + cntPending);
		    logwait = false;
		}
	    }
	    catch (InterruptedException ex)
	    {
	    }
	}
	synchronized (flushLock)
	{
	    // The sequence is registered before the task is submitted, so later busy checks count it
	    // even before the pool runs it.
	    long curSeq = seq.incrementAndGet();
	    inFlight.put(curSeq, MillisecondClock.CLOCK.now());
	    RealTimeDirectorUtils.getPools().poolLuceneMerger.execute(new FlushDoclistTask(this, curSeq, callback));
	}
    }

    /**
     * 统计登记时间不晚于给定时刻的任务数
     *
     * @param seconds
     * @return
     */
    public int countPending(long seconds)
    {
	AtomicInteger cnt = new AtomicInteger();
	inFlight.forEach(new CountOlderEntriesCallback(this, seconds, cnt));
	return cnt.get();
    }

}
