/*
 * Kafka producer partitioner that parses the key's string form with Utils.parseInt and returns it
 * modulo the partition count, e.g. key 17 with 4 partitions gives 1.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.utils.Utils;

import kafka.producer.Partitioner;
import kafka.utils.VerifiableProperties;

public class SimplePartitioner implements Partitioner {
	public SimplePartitioner(VerifiableProperties props) {
	}
	
	public int partition(Object key, int a_numPartitions) {
		
		return Utils.parseInt(String.valueOf(key)) % a_numPartitions;
	}
	
}
