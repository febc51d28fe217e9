package cn.net.zalsaza.ydb.handle.more;

import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.ExpiringCache;

public class PageSqlServlet$Lazy {
	
	public ExpiringCache<String,PageSession> sessionList=new ExpiringCache<String,PageSession>(
			UniqConfig.INSTANCE().PageMaxSize(),new TimerPools("ydbpage"),UniqConfig.INSTANCE().PageTimeout(), null, null);
	
	private static Object LOCK = new Object();
	private static PageSqlServlet$Lazy LAZYY=null;
	public static PageSqlServlet$Lazy LAZY(){
		synchronized(LOCK){
			if(LAZYY==null){
				LAZYY=new PageSqlServlet$Lazy();
			}
			return LAZYY;
		}
	}
}
