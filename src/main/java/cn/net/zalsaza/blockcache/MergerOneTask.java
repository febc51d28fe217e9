/*
 * A timer task that queues a MergerOneRunnable on the shared merger-one pool; intervalMs is how
 * long writes must have been idle before that runnable merges.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.PoolTask;

class MergerOneTask extends PoolTask {
	final RealTimeDirectoryThread owner;
	final long intervalMs;

	MergerOneTask(RealTimeDirectoryThread owner, long intervalMs) {
		super();
		this.owner = owner;
		this.intervalMs = intervalMs; 
	}

	public void execute() {
		RealTimeDirectorUtils.getPools().poolMergerOne
				.execute(new MergerOneRunnable(this));
	}
}
