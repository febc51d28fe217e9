/*
 * Each time this timer task fires, it hands a RamToDiskTask for its owner to the shared
 * commit-disk pool.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.PoolTask;

class CommitDiskTask extends PoolTask {
	final RealTimeDirectoryThread owner;

	CommitDiskTask(RealTimeDirectoryThread owner) {
		super();
		this.owner = owner;
	}

	public void execute() {
		RealTimeDirectorUtils.getPools().poolCommitDisk.execute(new RamToDiskTask(
				this));
	}
}
