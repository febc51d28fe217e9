/*
 * Lets a caller wait until the operations that registered before it have finished, using a pending
 * map and counter shared with other instances under one common lock. register takes an index from
 * the counter once per instance and records it with the current time; unregister removes it.
 * waitForFinish polls every 500 ms until no pending entry has a lower index. Entries older than
 * 1,200,000 on MillisecondClock are dropped as if finished.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 辅助判断一些操作过程是否干净
 *
 */
public class RealtimeDirWaitIndex
{
    public static Logger LOG = LoggerFactory.getLogger("RealtimeDirectorWaitIndex");

    final Object lock;
    final AtomicLong counter;
    final ConcurrentHashMap<Long, Long> pending;

    /**
     * @参数 pending 原始刷新队列
     * @参数 counter 调用者用于获取索引的函数
     * @参数 lock 控制同步
     */
    public RealtimeDirWaitIndex(ConcurrentHashMap<Long, Long> pending, AtomicLong counter, Object lock)
    {
	this.pending = pending;
	this.counter = counter;
	this.lock = lock;
    }

    public void register()
    {
	synchronized (this.lock)
	{
	    // The index is drawn only on the first register, so a second call reuses it and just
	    // refreshes its time.
	    if (assignedIndex < 0l)
	    {
		assignedIndex = counter.incrementAndGet();
	    }
	    pending.put(assignedIndex, MillisecondClock.CLOCK.now());
	}
    }

    public void unregister()
    {
	synchronized (this.lock)
	{
	    // An instance that never registered still holds -1 and removes nothing.
	    if (assignedIndex > 0l)
	    {
		pending.remove(assignedIndex);
	    }
	}
    }

    //// 已经分配的索引
    long assignedIndex = -1l;

    public void waitForFinish()
    {

	/// 确保当前已经分配的索引之后，无需再等
	AtomicBoolean fall = new AtomicBoolean(true);
	long curTs = MillisecondClock.CLOCK.now();

	while (fall.get())
	{
	    fall.set(false);
	    curTs = MillisecondClock.CLOCK.now();
	    StringBuffer debugmsg = new StringBuffer();
	    AtomicLong curHigh = new AtomicLong(0);

	    ArrayList<Long> tobeTimeout = new ArrayList<Long>();

	    synchronized (this.lock)
	    {
		for (Map.Entry<Long, Long> entity : pending.entrySet())
		{
		    long cur = entity.getKey();
		    if (curTs - entity.getValue() > 1200 * 1000l) /// 超时，直接当过
		    {
			tobeTimeout.add(cur);
			debugmsg.append(",e:").append(cur);
			continue;
		    }
		    // Only lower indexes hold this caller back; e.g. with index 5, pending entry 3 keeps
		    // it waiting while 7 is ignored.
		    if (this.assignedIndex > cur)
		    {
			curHigh.incrementAndGet();
			fall.set(true);
			debugmsg.append(",y:").append(cur);
		    }
		    else
		    {
			debugmsg.append(",n:").append(cur);
		    }
		}
		if (tobeTimeout.size() > 0)
		{
		    for (long key : tobeTimeout)
			pending.remove(key);
		}
	    }

	    if (fall.get() == false)
	    {
		return;
	    }
	    LOG.info("waitfinish " + this.assignedIndex + ",cnt:" + curHigh.get() + "" + debugmsg.toString());

	    try
	    {
		Thread.sleep(500);
	    }
	    catch (InterruptedException ex)
	    {

	    }
	}

    }
}
