package cn.net.zalsaza.ydb.server.reader.kafka;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ZooKeeper-based high-level consumer behind KafkaDataReaderBackUp. Auto commit is off:
 * offsets move only through commitoffsets(), which the reader calls after its ahead log.
 */
public class ConsumerGroup {
	private static final Log LOG = LogFactory.getLog(ConsumerGroup.class.getName());

	private final ConsumerConnector consumer;
	private final String topic;
	private ExecutorService executor;

	public ConsumerGroup(KafkaDataReaderBackUp reader, String zookeeper, String group, String topic, String autoOffsetReset,
			String conf_params) {
		this.topic = topic;
		this.consumer = kafka.consumer.Consumer.createJavaConsumerConnector(createConsumerConfig(reader, zookeeper, group,
				autoOffsetReset, conf_params));
	}

	private static ConsumerConfig createConsumerConfig(KafkaDataReaderBackUp reader, String zookeeper, String group,
			String autoOffsetReset, String conf_params) {
		HashMap<String, String> mp = new HashMap<String, String>();
		reader.KafkaParams(mp);
		// "key:value" pairs separated by ";" override the defaults; reset policy, ZooKeeper and
		// group come from the reader's settings.
		for (String param : conf_params.split(";")) {
			String[] kv = param.split(":");
			if (kv.length >= 2)
				mp.put(kv[0].trim(), kv[1].trim());
		}
		mp.put("auto.offset.reset", autoOffsetReset);
		mp.put("zookeeper.connect", zookeeper);
		mp.put("group.id", group);
		Properties prop = new Properties();
		prop.putAll(mp);
		LOG.info("kafka_config_modify:" + prop.toString());
		return new ConsumerConfig(prop);
	}

	/**
	 * Starts threads streams per topic; each hands every message to reader.process(byte[]) under
	 * the read side of the reader's offset lock, so a commit taking the write side never covers a
	 * message that is taken but not yet logged.
	 */
	public void run(final KafkaDataReaderBackUp reader, int threads) {
		Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
		for (String t : topic.split(",")) {
			topicCountMap.put(t.trim(), threads);
		}
		Map<String, List<KafkaStream<byte[], byte[]>>> streams = consumer.createMessageStreams(topicCountMap);
		int total = 0;
		for (List<KafkaStream<byte[], byte[]>> list : streams.values()) {
			total += list.size();
		}
		executor = Executors.newFixedThreadPool(Math.max(total, 1));
		for (List<KafkaStream<byte[], byte[]>> list : streams.values()) {
			for (final KafkaStream<byte[], byte[]> stream : list) {
				executor.submit(new Runnable() {
					@Override
					public void run() {
						ConsumerIterator<byte[], byte[]> it = stream.iterator();
						while (it.hasNext()) {
							reader.offsetcommitlock.readLock().lock();
							try {
								reader.process(it.next().message());
							} catch (Throwable t) {
								LOG.error("process", t);
							} finally {
								reader.offsetcommitlock.readLock().unlock();
							}
						}
					}
				});
			}
		}
		LOG.info("kafka ConsumerGroup run " + topicCountMap);
	}

	public void commitoffsets() {
		consumer.commitOffsets();
	}

	/**
	 * Stops the connector, which ends the streams, and then the threads that read them.
	 */
	public void shutdown() {
		consumer.shutdown();
		if (executor != null) {
			executor.shutdown();
		}
	}
}
