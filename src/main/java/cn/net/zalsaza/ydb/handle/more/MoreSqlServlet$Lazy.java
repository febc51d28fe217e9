package cn.net.zalsaza.ydb.handle.more;

import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.ExpiringCache;

public class MoreSqlServlet$Lazy {
	public ExpiringCache<String, MoreSession> sessionList = new ExpiringCache<String, MoreSession>(UniqConfig.INSTANCE().SessionMaxSize(), new TimerPools("ydbmore"), UniqConfig.INSTANCE()
			.SessionTimeout(), null, null);
	private static Object LOCK = new Object();
	private static MoreSqlServlet$Lazy LAZYY = null;

	public static MoreSqlServlet$Lazy LAZY() {
		synchronized (LOCK) {
			if (LAZYY == null) {
				LAZYY = new MoreSqlServlet$Lazy();
			}
			return LAZYY;
		}

	}

}
