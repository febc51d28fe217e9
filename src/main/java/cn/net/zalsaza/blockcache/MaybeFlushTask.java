/*
 * Each time this timer task fires, it queues a DocListFlushRunnable with its owner and FlushTimer
 * on the shared maybe-flush pool, so the flush runs off the timer thread.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.PoolTask;

class MaybeFlushTask extends PoolTask {
	final RealTimeDirectoryThread owner;
	final FlushTimer taskParams;

	MaybeFlushTask(RealTimeDirectoryThread owner, FlushTimer taskParams) {
		super();
		this.owner = owner;
		this.taskParams = taskParams;
	}

	public void execute() {
		RealTimeDirectorUtils.getPools().poolMaybeFlush.execute(new DocListFlushRunnable(
				this));
	}
}
