/*
 * Keeps one process-wide ExpiringCache of worker heartbeats that expire after the configured
 * timeout. Each expiry is passed to WorkerExpireListener, which stops the process.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

public class WorkerHeartbeatRegistry {
	CacheEvictionCallback<String,YdbWorkInfo> expireListener=new WorkerExpireListener(this);
	/**
	 * The timeout is read from the config once, when the single instance is built.
	 */
	public ExpiringCache<String,YdbWorkInfo> heartbeats=new ExpiringCache<String,YdbWorkInfo>(new TimerPools("TaskHeartBeat_expires"),UniqConfig.INSTANCE().WorkerHbTimeout(),expireListener, null);	
	public static Object lock=new Object();
	private static WorkerHeartbeatRegistry instance=null;
	public static WorkerHeartbeatRegistry getInstance()
	{
		// Every call takes the shared lock, so concurrent first calls still create only one
		// instance.
		synchronized(WorkerHeartbeatRegistry.lock)
		{
			if(instance==null)
			{
				instance=new WorkerHeartbeatRegistry();
			}
			return instance;
		}
	}
}
