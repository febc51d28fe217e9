/*
 * Holds a per-id flush interval, configured in seconds and kept in milliseconds, and gives
 * deadlines measured from a start time.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class FlushTimer {
	public long startTime=MillisecondClock.CLOCK.now();
	public final long intervalMs;
	public FlushTimer(String ydbid){
		// Multiplying by 1000L keeps the arithmetic in long, so 30 configured seconds become 30000
		// ms.
		intervalMs=UniqConfig.INSTANCE().RealTimeDoclistFlushSecsThread(ydbid)*1000L;
	}
	public long deadline(){
		return startTime+intervalMs;
	}
	public long deadlineFrom(long st){
		return st+intervalMs;
	}
}
