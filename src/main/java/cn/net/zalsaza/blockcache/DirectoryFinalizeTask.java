/*
 * Wraps one call to IndexSearcherHandle.clean() as a named pool task. The task also records when
 * that call began, so getStartTs can report it.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

class DirectoryFinalizeTask extends NamedThreadPool.RunWithName {
	AtomicLong startTime=new AtomicLong(-1);
	final IndexSearcherHandle finalizer;
	final CommitState owner;
	 DirectoryFinalizeTask(CommitState owner,IndexSearcherHandle finalizer) {
		this.owner=owner;
		this.finalizer=finalizer;
	}

	@Override
	public long getStartTs() {
		// Until run begins, startTime is -1, so the current time is returned and the task's start
		// always reads as now.
		if(startTime.get()>0)
		{
			return startTime.get();
		}
		return MillisecondClock.CLOCK.now();
	}
	@Override
	public void run() {
		// The time is stored before clean() so that getStartTs returns a fixed start while the
		// cleanup runs.
		startTime.set(MillisecondClock.CLOCK.now()); 
		finalizer.clean();
	}
	@Override
	public String debugmsg() {
		return "DirectoryInfo_finalize";
	}
	@Override
	public int warntimetout() {
		return 3600;
	}
	@Override
	public int timetout() {
		return 604800;
	}
}
