/*
 * Runs one pass of the owner's RAM-to-disk commit on a pool thread, in the same way as the buffer
 * flush task. It stamps its start, returns at once if the flush handler is destroyed, times
 * mayBeCommitRam, and logs the duration only when that call returns true. Any Throwable is
 * reported and logged so that it does not escape run.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

class RamToDiskTask extends NamedThreadPool.RunWithName {
	AtomicLong startTs=new AtomicLong(-1);	 
	final CommitDiskTask owner;
	RamToDiskTask(CommitDiskTask _owner){
		owner=_owner;
	}
	@Override
	public String debugmsg() {
		return "commitram2disk,"+owner.owner.params.describe();
	}
	@Override
	public long getStartTs() {
		// Until run has stamped a positive start, the current time is returned, so the task reads
		// as just started.
		if(startTs.get()>0)
			return startTs.get();
		return MillisecondClock.CLOCK.now();
	}
	@Override
	public int MaxQueue() {
		return 6;
	}
	@Override
	public int timetout() {	
		return 3600*24*7;//7天
	}
	@Override
	public int warntimetout(){
		return 3600;
	}
	public void run(){
		startTs.set(MillisecondClock.CLOCK.now());
		if(owner.owner.flushHandler.isDestroyed())
			return;
		try{
			final long timetaken=MillisecondClock.CLOCK.now();
			if(owner.owner.flushHandler.mayBeCommitRam()){			
				long ts=MillisecondClock.CLOCK.now()-timetaken;
				RealTimeDirectoryThread.logger.info("commitRam2disk timetake:"+ts);	
			}
		}catch(Throwable ee){
			HeartBeatRunTimeWarnExceptions.reportException("commitRam2disk", ee);
			RealTimeDirectoryThread.logger.error("commitRam2disk",ee);
		}
	}
}
