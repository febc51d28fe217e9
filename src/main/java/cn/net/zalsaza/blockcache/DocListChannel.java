/*
 * Configures a BandwidthLimiter named "doclist" with the constant 256*1024 and the ydb speed-limit
 * settings read from UniqConfig.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

public class DocListChannel extends BandwidthLimiter{

	public DocListChannel() {
		super(256*1024L, "doclist", UniqConfig.INSTANCE().ydbSpeedLimitKb(), UniqConfig.INSTANCE().ydbSpeedLimit());
	}
}
