/*
 * Gives lazy, process-wide access to one BlockCacheManager, and builds or updates CacheScope
 * priorities from the configured priority for a host, directory and creation time.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class DirectoryFactoryHelper {

	private static BlockCacheManager sharedInstance = null;
	private static AtomicBoolean initialized = new AtomicBoolean(false);
	private static Object initLock = new Object();
	public static BlockCacheManager getSharedInstance() {
		synchronized (initLock) {
			// The check and the creation both run under initLock, so concurrent first callers
			// build the manager only once; the flag is never reset.
			if (!initialized.get()) {
				sharedInstance = BlockCacheManager.create(UniqConfig.INSTANCE().getDirectory_threadshigh());
				initialized.set(true);
			}
			return sharedInstance;
		}
	}
	
	public static CacheScope getPriority(String host,String dir){
		// Passes a creation time of 0 when the caller has none.
		return getPriorityWithTime(host, 0, dir);
	}
	public static CacheScope getPriorityWithTime(String host,long createTime, String dir){
		return new CacheScope(UniqConfig.INSTANCE().getDirectory_prority(host,dir,createTime));
	}
	public static void applyPriority(String host,String dir,CacheScope p) {
		applyPriorityWithTime(host,dir,0,p);
	}
	public static void applyPriorityWithTime(String host,String dir,long createTime,CacheScope p) {
		p.setPriority(UniqConfig.INSTANCE().getDirectory_prority(host,dir,createTime));
	}
}
