/*
 * Edit-log recovery callback. For each replayed document it increments the shared counter and
 * re-adds the document to the owner's memory, passing false to addDocumentToMemory.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.IRealTimeDirectoryEditlog;

import java.util.concurrent.atomic.AtomicLong;

class RecoverCounter implements IRealTimeDirectoryEditlog.RecoverCall
{
    final AtomicLong counter;
    final RealTimeDirectory owner;

    RecoverCounter(RealTimeDirectory owner, AtomicLong counter)
    {
	this.owner = owner;
	this.counter = counter;
    }

    @Override
    public void callback(YdbInputDocument undoc)
    {
	/// 需要过一遍内存模式判断去重
	counter.incrementAndGet();
	owner.addDocumentToMemory(undoc, false);
    }

}
