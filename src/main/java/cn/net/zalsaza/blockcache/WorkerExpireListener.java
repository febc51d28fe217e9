/*
 * When a worker heartbeat expires in the cache, this listener logs the worker id and info with a
 * stack trace and then stops the JVM with status 0.
 */
package cn.net.zalsaza.blockcache;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

class WorkerExpireListener implements CacheEvictionCallback<String, YdbWorkInfo> {
	final WorkerHeartbeatRegistry owner;
	WorkerExpireListener(WorkerHeartbeatRegistry owner)
	{
		this.owner=owner;
	}
	public void onWorkerExpired(String workerid,YdbWorkInfo workinfo)
	{//worker 掉线之后直接停止服务
		YdbWorkerServer.logger.error("hb worker expires:"+workerid+",info:"+workinfo,new Exception("worker hb error"));
		System.exit(0);

	}
	/**
	 * Left empty because only expiry events matter here.
	 */
	@Override
	public void commit() {
	}

	@Override
	public void expire(String k, YdbWorkInfo v) {
		onWorkerExpired(k,v);
	}
	
}
