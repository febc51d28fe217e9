/*
 * Runs one pass of the owning store's buffer flush on a pool thread. run records its start time,
 * skips the work once the flush handler is destroyed, calls mayBeCommitBuffer, and logs the
 * elapsed time only when that call reports a commit. A failure of any kind is reported and logged
 * instead of being thrown out of run.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

class BufferFlushTask extends NamedThreadPool.RunWithName {
	/**
	 * Stays -1 until run begins, so getStartTs falls back to the current time before then.
	 */
	AtomicLong startTs=new AtomicLong(-1);	 
	final CommitJob owner;

	BufferFlushTask(CommitJob _owner){
		owner=_owner;
	}
	@Override
	public String debugmsg() {
		return "commitbuffer2disk,"+owner.store.params.describe();
	}
	@Override
	public long getStartTs() {
		if(startTs.get()>0)
			return startTs.get();
		return MillisecondClock.CLOCK.now();
	}

	@Override
	public int timetout() {	
		return 3600*24*7;
	}
	@Override
	public int warntimetout(){
		return 3600;
	}
	@Override
	public int MaxQueue() {
		return 6;
	}
	public void run(){
		// Stamped before the destroyed check, so even a skipped run has a fixed start.
		startTs.set(MillisecondClock.CLOCK.now());
		if(owner.store.flushHandler.isDestroyed())
			return;
		try{
			final long timetaken=MillisecondClock.CLOCK.now();
			if(owner.store.flushHandler.mayBeCommitBuffer()){			
				long ts=MillisecondClock.CLOCK.now()-timetaken;
				RealTimeDirectoryThread.logger.info("mayBeCommitBuffwre timetake:"+ts+","+owner.store.params.describe());	
			}
		}catch(Throwable ee){
			HeartBeatRunTimeWarnExceptions.reportException("mayBeCommitBuffwre", ee);
			RealTimeDirectoryThread.logger.error("mayBeCommitBuffwre",ee);
		}
	}
}
