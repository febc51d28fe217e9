/*
 * Result supplier that runs the SQL processor on one partition path with a fresh false flag. It
 * then returns a key of the form prefix:partition:shard, for example "t1:p0:3".
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.atomic.AtomicBoolean;

final class ShardCacheKeyTask implements ResultSupplier {
	final SqlCommandProcessor merger;
	final String path;
	final String prefix;
	final PartitionSource shard;

	ShardCacheKeyTask(SqlCommandProcessor merger, String path, String prefix,
			PartitionSource shard) {
		this.merger = merger;
		this.path = path;
		this.prefix = prefix;
		this.shard = shard;
	}

	@Override
	public String compute() {
		// The flag is created anew for each call and is not read again after process returns.
		AtomicBoolean ad = new AtomicBoolean(false);
		merger.process(path, ad);
		return prefix + ":" + shard.partition + ":" + shard.shard;
	}

}
