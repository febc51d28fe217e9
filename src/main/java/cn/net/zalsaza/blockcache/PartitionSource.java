package cn.net.zalsaza.blockcache;

/**
 * One index directory a request reads: its partition, its path, and the shard it belongs to, both
 * as the name used in logs and result keys (shardId) and as a number (shard).
 */
public class PartitionSource {
	/**
	 * All four are set once in the constructor and never change afterwards.
	 */
	public final String partition;
	public final String path;
	public final String shardId;
	public final int shard;

	public PartitionSource(String partition, String path, String shardId, int shard) {
		this.partition = partition;
		this.path = path;
		this.shardId = shardId;
		this.shard = shard;
	}

	@Override
	public String toString() {
		return "PartitionSource [partition=" + partition + ", path=" + path + ", shardId=" + shardId
				+ ", shard=" + shard + "]";
	}
}
