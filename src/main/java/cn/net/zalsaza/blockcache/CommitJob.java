/*
 * Each execute queues a new BufferFlushTask for its store on the commit-buffer pool instead of
 * flushing on the calling thread.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.PoolTask;

class CommitJob extends PoolTask{
	final RealTimeDirectoryThread store;
	CommitJob(RealTimeDirectoryThread _store){
		store=_store;
	}
	@Override
	public void execute() {
		RealTimeDirectorUtils.getPools().poolCommitBuffer.execute(new BufferFlushTask(this));
	}

}
