/*
 * Runs one ResultSupplier on a pool thread and records its progress in AsyncResultHolder under the
 * request id and key. It stores running at start, then finish with the supplier's text or error
 * with the exception text. Each record carries the submit time, not the start time.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.concurrent.atomic.AtomicLong;

final class AsyncRequestTask extends NamedThreadPool.RunWithName{
	AtomicLong startTs = new AtomicLong(-1);
	final long requestId;
	final String requestKey;
	final long submitTime ;
	final ResultSupplier task;
	
	AsyncRequestTask(long requestId, String requestKey, long submitTime,ResultSupplier task) {
		this.requestId = requestId;
		this.requestKey = requestKey;
		this.submitTime = submitTime;
		this.task=task;
	}

	@Override
	public long getStartTs() {
		// Before run begins, startTs is -1, so the current time is reported as the start.
		if(startTs.get()>0){
		return startTs.get();
		}else{
		  return System.currentTimeMillis();
		}
	}
	
	
	@Override
	public void run() {
		startTs.set(System.currentTimeMillis());
		try {
		
			AsyncResultHolder.saveStatus(requestId, requestKey, new RequestStatus(submitTime,Utils.getDebugIp(),RequestState.running));
			String info = this.task.compute();
			AsyncResultHolder.saveStatus(requestId, requestKey, new RequestStatus(submitTime,Utils.getDebugIp()+"@"+info,RequestState.finish));
			
		} catch (Throwable e) {
			AsyncResultHolder.saveStatus(requestId, requestKey, new RequestStatus(submitTime,Utils.getDebugIp()+"@"+e.toString(),RequestState.error));
		}
	}

	@Override
	public int timetout() {
		// 3*24*60*60 = 259200, the number of seconds in three days.
		return 3*24*60*60;
	}

	@Override
	public String debugmsg() {		
		return "AsyncRequestExecute";
	}

}
