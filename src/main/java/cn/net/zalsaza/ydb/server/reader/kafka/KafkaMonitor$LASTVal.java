package cn.net.zalsaza.ydb.server.reader.kafka;

/**
 * Offsets captured at ts: position is the consumer offset and maxoffset is the log end offset.
 */
public class KafkaMonitor$LASTVal {
	public KafkaMonitor$LASTVal(long consumer_pos, long stat_pos) {
		this.position = consumer_pos;
		this.maxoffset = stat_pos;
	}
	
	long position = 0;
	long maxoffset = 0;
	
	long ts = System.currentTimeMillis();
}
