/*
 * Runs one doclist flush by handing the list to the owning RealTimeDirectory's flushDocList, then
 * runs the optional callback. It proceeds when the disk directory is initialized or the list is
 * non-null. A Throwable is reported to heartbeat warnings and logged, not rethrown, and the
 * callback is then skipped.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.util.ArrayList;

class FlushDoclistRunnable implements Runnable
{
    final ArrayList list;
    final RealTimeDirectory owner;
    final Runnable callback;

    FlushDoclistRunnable(RealTimeDirectory owner, ArrayList list, Runnable callback)
    {
	this.owner = owner;
	this.list = list;
	this.callback = callback;
    }

    @Override
    public void run()
    {
	/// 此处保护，防止有些没有初始化of一次刷多少，这样就不会处理这个请求
	if (owner.diskDirectory.isInited() || list != null)
	{
	    try
	    {
		owner.flushDocList(list);
		if (callback != null)
		{
		    callback.run();
		}
	    }
	    catch (Throwable t)
	    {
		HeartBeatRunTimeWarnExceptions.reportException("flushDoclistByThread", t);
		RealTimeDirectory.logger.error("log error flushDocList", t);
	    }
	}
    }
}
