/*
 * Builds the Kafka producer used for system-log records. It reads the topic and broker list from
 * config and sets string serializers, gzip compression, a 50 ms linger and acknowledgement from
 * all replicas. It then sends one heartbeat record reporting how long setup took. The producer is
 * wrapped in a holder and returned as an AsyncValue for the cache pool, with call delegating to
 * createProducer.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

class ProducerInitTask implements Callable {
	private final ProducerCache cache;

	ProducerInitTask(ProducerCache cache) {
		this.cache = cache;
	}

	public AsyncValue createProducer() {
		long start = MillisecondClock.CLOCK.now();
		String syslog = UniqConfig.INSTANCE().getString(
				"kafka.topic.ydb_syslog", "ydb_syslog");
		Properties props = new Properties();
		props.put("bootstrap.servers", UniqConfig.INSTANCE().getString(
				"bootstrap.servers.ydb_syslog", ""));
		props.put("key.serializer",
				"org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer",
				"org.apache.kafka.common.serialization.StringSerializer");
		props.put("compression.type", "gzip");
		props.put("linger.ms", "50");
		props.put("acks", "all");
		props.put("retries ", 30);
		props.put("reconnect.backoff.ms ", 20000);
		props.put("retry.backoff.ms", 20000);
		KafkaProducer producer = new KafkaProducer(props);
		String json = SyslogDataReceiver
				.buildLogJson(
						"SyslogSender",
						"heartbeat",
						"producer_init",
						"SyslogSender_init_ts=" + (MillisecondClock.CLOCK.now() - start),
						new HashMap(1));
		Random random = new Random();
		// The key is a random number from 0 to 32767, and Kafka's default partitioner hashes keys,
		// so records spread across partitions.
		producer.send(new ProducerRecord(syslog, String.valueOf(random
				.nextInt(32768)), json),
				new InitSendCallback(this));
		return new AsyncValue(new ProducerHolder(producer), 600L, 86400L);
	}

	@Override
	public Object call() {
		return createProducer();
	}
}
