package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.blockcache.CacheSingleton;
import cn.net.zalsaza.blockcache.ExpiringCache;

import java.util.HashMap;

public class KafkaMonitor$Lazy {
	/**
	 * Topic to per-partition status strings, holding up to 32 topics and expiring after 3600
	 * (seconds, going by the 60 * 60 form).
	 */
	public ExpiringCache<String, HashMap<String/*partition*/, String/*str*/>> MONITOR =
			new ExpiringCache<String, HashMap<String, String>>(32, CacheSingleton.getInstance().timerPools, 60 * 60, null, null);//topic->pos
	
	/**
	 * Hourly baseline snapshots keyed "topic@partition@yyyyMMddHH", up to 2048 entries kept for 6
	 * hours.
	 */
	public ExpiringCache<String, KafkaMonitor$LASTVal> MONITORPos =
			new ExpiringCache<String, KafkaMonitor$LASTVal>(2048, CacheSingleton.getInstance().timerPools, 6 * 60 * 60, null, null);//post->pos
	private static Object LOCK = new Object();
	private static KafkaMonitor$Lazy LAZYY = null;
	
	/**
	 * Creates the instance on the first call; every call locks on LOCK.
	 */
	public static KafkaMonitor$Lazy LAZY() {
		synchronized (LOCK) {
			if (LAZYY == null) {
				LAZYY = new KafkaMonitor$Lazy();
			}
			return LAZYY;
		}
	}
}
