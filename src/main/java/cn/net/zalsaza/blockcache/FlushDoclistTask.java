/*
 * Pool task that runs one doclist flush registered by DoclistFlusher. On start it stamps startedAt
 * and refreshes its sequence's time in the owner's inFlight map. It removes that sequence in a
 * finally block, so a failing flush still frees a slot under flushAsync's in-flight limit.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

class FlushDoclistTask extends NamedThreadPool.RunWithName
{
    AtomicLong startedAt = new AtomicLong(-1);

    final long seq;
    final Runnable task;
    final DoclistFlusher owner;

    FlushDoclistTask(DoclistFlusher owner, long seq, Runnable task)
    {
	super();
	this.owner = owner;
	this.seq = seq;
	this.task = task;
    }

    @Override
    public String debugmsg()
    {
	return "asyncflush_flushdoclist";
    }

    @Override
    public long getStartTs()
    {
	// startedAt stays -1 until run begins, so until then the task reports the current time as its
	// start.
	if (startedAt.get() > 0)
	{
	    return startedAt.get();
	}
	return MillisecondClock.CLOCK.now();
    }

    @Override
    public void run()
    {
	/// 在线程池里
	startedAt.set(MillisecondClock.CLOCK.now());
	owner.inFlight.put(seq, MillisecondClock.CLOCK.now());
	try
	{
	    task.run();
	}
	finally
	{
	    owner.inFlight.remove(seq);
	}
    }

    /// 7天
    @Override
    public int timetout()
    {
	return 7 * 86400;
    }

}
