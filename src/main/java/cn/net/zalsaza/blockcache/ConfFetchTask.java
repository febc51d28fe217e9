/*
 * Wraps BandwidthLimiter.loadConf in a PoolTask so the timer pool can rerun it, with log output
 * labelled by limiter name.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.PoolTask;

class ConfFetchTask extends PoolTask {
	final String name;
	final BandwidthLimiter owner;
	
	ConfFetchTask(BandwidthLimiter owner, String name) {
		super();
		this.owner = owner;
		this.name = name;
	}

	@Override
	public void execute() {
		this.owner.loadConf();
	}

	@Override
	public String logMsg() {
		return this.name + " BandwidthLimiter_fetchconf";
	}
}
