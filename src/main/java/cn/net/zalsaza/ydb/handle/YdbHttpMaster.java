/*
 * Returns the master's address as ip:port, taken from the cluster heartbeat. The lookup goes
 * through an AsyncGet cache pool under one fixed key, so calls share one cached result until it is
 * replaced.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.AsyncGet.CachePool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class YdbHttpMaster {
	public static Logger LOG = LoggerFactory.getLogger("YdbHttpMaster");
	private static CachePool POOL = new CachePool(2, 32, 600 * 1,
			"YdbHttpMaster");

	public static String get() {
		// The single key 1 makes every caller share the same cached entry.
		List<Integer> keys = Arrays.asList(1);
		String result = String.valueOf(AsyncGet.async(POOL, keys,
				new Callable<AsyncValue>() {
					@Override
					public AsyncValue call() {
						YdbWorkInfo info = UniqConfig.getCluster()
								.ydb_master_heartbeat(
										YdbSqlHeartBeat.YA100_MASTER);
						if (info == null) {
							LOG.info("WorkerStart get YdbWorkInfo==null:");
							// A missing heartbeat stores an empty string with 3000 in both slots,
							// where a found master uses 60 * 1000.
							return new AsyncValue("", 3000, 3000);
						} else {
							LOG.info("WorkerStart ydb_work_heartbeat:" + info);
							return new AsyncValue(info.localip + ":"
									+ info.port, 60 * 1000, 60 * 1000);
						}
					}
				}));
		// An empty result becomes null, so callers see null when no master heartbeat was found.
		if (result.isEmpty())
			return null;
		else
			return result;
	}
}
