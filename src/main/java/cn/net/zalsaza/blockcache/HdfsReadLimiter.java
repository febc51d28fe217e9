/*
 * Limits HDFS reads with 256 KiB chunks, taking default speed and config path from UniqConfig.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

public class HdfsReadLimiter extends BandwidthLimiter {
	public HdfsReadLimiter() {
		super(256 * 1024, "hdfsread", UniqConfig.INSTANCE().ydbSpeedLimitKbForread(), UniqConfig.INSTANCE().ydbSpeedLimitForHdfs());
	}
}
