package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Pool task that calls RealTimeDirectory.initRealtime for one sequence number. run records its
 * start time first, so getStartTs returns that time once set and the current time before then,
 * since startedAt begins at -1. The timeout values are in seconds: 7 * 86400 = 604800 and 3600.
 */
class RealtimeDirInitTask extends NamedThreadPool.RunWithName
{
    AtomicLong startedAt = new AtomicLong(-1);

    final long seq;
    final String dirName;
    final RealTimeDirectory owner;

    RealtimeDirInitTask(RealTimeDirectory owner, long seq, String dirName)
    {
	super();
	this.owner = owner;
	this.seq = seq;
	this.dirName = dirName;
    }

    @Override
    public long getStartTs()
    {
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

	owner.initRealtime(seq);
    }

    /// 7天
    @Override
    public int timetout()
    {
	return 7 * 86400;
    }

    /// 一个小时
    @Override
    public int warntimetout()
    {
	return 3600;
    }

    @Override
    public String debugmsg()
    {
	// Labels the task with its directory, e.g. a dirName of "a" gives "realtimedir_init_open_a".
	return "realtimedir_init_open_" + this.dirName;
    }

}
