/*
 * Pulls string records from one or more Kafka topics and hands them, one at a time, to a caller
 * that drains them through read(). init builds the bounded queue and two consumers, then
 * runkafkaConsumper assigns partitions and starts one background thread. That thread polls while
 * holding the write lock of offsetcommitlock, parses each record and writes it to the ahead-log,
 * may commit, and then blocks until each record fits into the queue. A commit flushes the
 * ahead-log, synchronously commits consumer offsets, resets the byte counter and re-runs
 * rebalance, which re-reads partitions no more than once per configured interval.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.server.reader.Parser;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.server.reader.YdbRawDataReaderWithCommit;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

public class KafkaDataReader implements YdbRawDataReaderWithCommit {
	private static final Log LOG = LogFactory.getLog("KafkaDataReader");
	public ReadWriteLock offsetcommitlock = new ReentrantReadWriteLock();

	/**
	 * A failing conf.get is logged and treated as missing, and so is a value that prints as "null"
	 * in any case. Either way defaultValue is returned, so "NULL" yields defaultValue.
	 */
	public static String getDefault(ConfigKVget conf, String key, String defaultValue) {
		Object value = null;
		try {
			value = conf.get(key);
		} catch (Throwable e) {
			LOG.error("getDefault", e);
			value = null;
		}
		if (value == null || String.valueOf(value).toLowerCase().equals("null")) {
			value = defaultValue;
		}
		return String.valueOf(value);
	}

	KafkaConsumer<String, String> consumer;
	private KafkaConsumer<String, byte[]> consumer_stat;// for kafka monitor
	private String topic;

	/**
	 * Both consumers get the same settings except the group id. This must run before rebalance,
	 * which calls assign on both.
	 */
	public void initKafka(String bootstrapserver, String group, String topic, String autoOffsetReset, String conf_params) {
		consumer = new KafkaConsumer(createConsumerConfig(bootstrapserver, group, autoOffsetReset, conf_params));
		consumer_stat = new KafkaConsumer(createConsumerConfig(bootstrapserver, group + "_ydbkfk_stat", autoOffsetReset, conf_params));
		this.topic = topic;
	}

	/**
	 * Closes both consumers, then stops the executor and waits up to 5000 ms for it, logging if
	 * the wait times out or is interrupted.
	 */
	public void kafkashutdown() {

		if (consumer != null) {
			consumer.close();
		}
		if (consumer_stat != null) {
			consumer_stat.close();
		}
		if (executor != null) {
			executor.shutdown();
		}
		try {
			if (executor != null && !executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
				LOG.info("Timed out waiting for consumer threads to shut down, exiting uncleanly");
			}
		} catch (InterruptedException e) {
			LOG.info("Interrupted during shutdown, exiting uncleanly");
		}
	}

	private ExecutorService executor;
	/**
	 * Holds the sorted partition lists from the last successful assignment, one list per topic. It
	 * is null until the first rebalance, and comparing new lists against it decides whether to
	 * reassign.
	 */
	ArrayList<ArrayList<TopicPartition>> topicPartionList = null;
	ArrayList<TopicPartition> assignlistLast = null;
	Object rebalanceLock = new Object();
	long rebalance_rolltimelen = UniqConfig.INSTANCE().logkafkaRebalanceTimelen();
	private AtomicLong rebalance_editlogtime = new AtomicLong(MillisecondClock.CLOCK.now());

	/**
	 * Returns early when an assignment exists and fewer than rebalance_rolltimelen ms have passed.
	 * The timestamp is set before querying, so a failed attempt still delays the next one once a
	 * list exists.
	 */
	public void rebalance() {
		synchronized (rebalanceLock) {
			long current = MillisecondClock.CLOCK.now();
			if (topicPartionList != null && (current - rebalance_editlogtime.get()) < rebalance_rolltimelen) {
				return;
			}

			try {
				rebalance_editlogtime.set(current);
				String[] topics = topic.split(",");
				ArrayList<ArrayList<TopicPartition>> listTopics = new ArrayList<ArrayList<TopicPartition>>();
				for (String item : topics) {
					ArrayList<TopicPartition> PartitionList = new ArrayList<TopicPartition>();
					List<PartitionInfo> Partitions = consumer.partitionsFor(item);
					if (Partitions != null)
						for (PartitionInfo partitionInfo : Partitions) {
							PartitionList.add(new TopicPartition(partitionInfo.topic(), partitionInfo.partition()));
						}
					// Sorting by partition number, then topic, keeps index-based assignment stable
					// between calls.
					Collections.sort(PartitionList, new Comparator<TopicPartition>() {
						@Override
						public int compare(TopicPartition o1, TopicPartition o2) {
							if (o1.partition() == o2.partition())
								return o1.topic().compareTo(o2.topic());
							return o1.partition() > o2.partition() ? 1 : -1;
						}
					});
					listTopics.add(PartitionList);
				}
				// When nothing changed, the current assignment is kept, but the monitor is still
				// refreshed below.
				if (topicPartionList != null && listTopics.equals(topicPartionList)) {
					LOG.info("kafka consumer.subscribe assignlist not change " + assignlistLast + "," + readerIndex + "@" + readerCount);
				} else {
					topicPartionList = listTopics;

					ArrayList<TopicPartition> assignlist = new ArrayList<TopicPartition>();
					int current_index = 0;
					for (ArrayList<TopicPartition> topicpartion : listTopics) {
						// readerCount must be non-zero or the modulo throws. Each topic's start
						// index is shifted by the partitions counted so far. With 3 readers and
						// topics A (4 partitions) and B (5 partitions), reader 0 gets A0, A3, B1,
						// B4, reader 1 gets A1, B2, and reader 2 gets A2, B0, B3.
						int offset = Math.abs(readerIndex + current_index) % readerCount;
						for (int index = offset; index < topicpartion.size(); index = index + readerCount) {
							assignlist.add(topicpartion.get(index));
						}
						current_index = current_index + topicpartion.size();
					}

					LOG.info("kafka consumer.subscribe listTopics:" + listTopics + ",last:" + topicPartionList);
					LOG.info("kafka consumer.subscribe assignlist:" + assignlist + "," + readerIndex + "@" + readerCount);
					LOG.info("kafka consumer.subscribe" + Arrays.asList(topics));
					// assign is used, not subscribe, so Kafka does no group rebalancing. Both
					// consumers read the same partitions.
					consumer.assign(assignlist);
					consumer_stat.assign(assignlist);
					assignlistLast = assignlist;
				}
				KafkaMonitor.update(assignlistLast, consumer, consumer_stat);
			} catch (Throwable t) {
				// The exception is reported, then rethrown, so a failure inside commit()
				// propagates to its caller.
				HeartBeatRunTimeExceptions.reportException("kafka_rebalance", t);
				throw t;
			}
		}
	}

	/**
	 * The first assignment runs on the caller's thread, so its failure escapes init before any
	 * thread starts.
	 */
	public void runkafkaConsumper() {
		rebalance();
		executor = Executors.newFixedThreadPool(1);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				for (; ;) {
					ConsumerRecords<String, String> records;
					try {
						// Holding the write lock for the whole batch keeps read()'s tryLock commit
						// from interleaving with logging, committing and queueing. While process
						// waits on a full queue the lock stays held, so timeout commits then come
						// from process instead.
						offsetcommitlock.writeLock().lock();
						records = consumer.poll(100);
						// Tracks the largest position returned by walWrite in this batch. It stays
						// 0 when no record parses.
						long walPosition = 0;
						ArrayList<YdbParse> datalist = new ArrayList<YdbParse>(records.count());
						for (ConsumerRecord record : records) {
							String value = (String) record.value();
							if (value != null) {
								// A record that fails to parse or log is reported and skipped, and
								// the rest of the batch continues.
								try {
									YdbParse data = null;
									data = Parse(value.getBytes("utf-8"));
									if (data != null) {
										walPosition = Math.max(walPosition, walWrite(data));
										datalist.add(data);
									}
								} catch (Throwable e) {
									HeartBeatRunTimeExceptions.reportException("KafkaDataReader", e);
								}
							}
						}
						// Runs after the whole batch is logged but before it is queued, so
						// committed offsets cover only records already written to the log.
						walMayCommit(walPosition, datalist);
						for (YdbParse rawditem : datalist) {
							process(rawditem);
						}
					} catch (Throwable item) {
						HeartBeatRunTimeExceptions.reportException("KafkaDataReader", item);
					} finally {
						offsetcommitlock.writeLock().unlock();
					}
					ReaderPauseSignal.PauseSignal();
				}
			}
		});
	}

	/**
	 * conf_params has the form "k:v;k:v". Entries with no colon are skipped, and only the text up
	 * to a second colon is kept, so "a:b:c" sets a=b. An empty string adds nothing.
	 */
	private Properties createConsumerConfig(String bootstrapserver, String group, String autoOffsetReset, String conf_params) {
		HashMap<String, String> mp = new HashMap<String, String>();
		HashMap<String, String> kafkamap = new HashMap<String, String>();
		String[] params = conf_params.split(";");
		for (String param : params) {
			String[] kv = param.split(":");
			if (kv.length >= 2)
				kafkamap.put(kv[0].trim(), kv[1].trim());
		}
		// Auto commit is off, so offsets advance only through commitSync in commitoffsets.
		mp.put("enable.auto.commit", "false");
		mp.put("session.timeout.ms", "30000");
		mp.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		mp.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		mp.put("zookeeper.session.timeout.ms", "90000");
		mp.put("offsets.channel.backoff.ms", "90000");
		mp.put("offsets.channel.socket.timeout.ms", "90000");
		mp.put("request.timeout.ms", "30001");
		mp.put("heartbeat.interval.ms", "25000");
		mp.put("auto.commit.interval.ms", "90000");
		mp.put("zookeeper.sync.time.ms", "30000");
		mp.put("rebalance.backoff.ms", "60000");
		mp.put("refresh.leader.backoff.ms", "20000");
		// This second put replaces the earlier 90000, leaving 30000.
		mp.put("offsets.channel.backoff.ms", "30000");

		for (Map.Entry<String, String> item : kafkamap.entrySet()) {
			mp.put(item.getKey(), item.getValue());
		}
		// These three are set after the overrides, so conf_params cannot change them.
		mp.put("auto.offset.reset", autoOffsetReset);
		mp.put("bootstrap.servers", bootstrapserver);
		mp.put("group.id", group);
		Properties prop = new Properties();
		prop.putAll(mp);
		LOG.info("kafka_config_modify:" + prop.toString());
		return prop;
	}

	/**
	 * A failed commitSync is reported and logged but not rethrown, so commit() still resets the
	 * counter.
	 */
	private void commitoffsets() {
		try {
			consumer.commitSync();
		} catch (Throwable t) {
			HeartBeatRunTimeExceptions.reportException("KafkaDataReader", t);
			LOG.error("open outStreams ", t);
		}
	}

	@Override
	public void close() {

	}

	Parser parser = null;
	YdbImport ydb;

	@Override
	public void setParser(Parser parser) {
		this.parser = parser;
	}

	@Override
	public void setImport(YdbImport ydb) {
		LOG.info("set YdbImport");
		this.ydb = ydb;
	}

	private transient LinkedBlockingQueue<YdbParse> messageQueue = new LinkedBlockingQueue<>(10240);
	static Object LOCK = new Object();
	int readerIndex;
	int readerCount;

	/**
	 * A missing topic, server or group key becomes the string "null" through String.valueOf.
	 */
	@Override
	public void init(String suffix, ConfigKVget conf, int readerIndex, int readerCount) {
		this.readerIndex = readerIndex;
		this.readerCount = readerCount;
		int queueMaxsize = Utils.parseInt(getDefault(conf, "kafka.queue.size" + suffix, "128"));
		// The queue size defaults to 128 and is raised to 1 if it is smaller.
		messageQueue = new LinkedBlockingQueue<>(Math.max(queueMaxsize, 1));
		String topic = String.valueOf(conf.get("kafka.topic" + suffix));
		String bootstrapserver = String.valueOf(conf.get("bootstrap.servers" + suffix));
		String group = String.valueOf(conf.get("kafka.group" + suffix));

		String autoOffsetReset = getDefault(conf, "kafka.auto.offset.reset" + suffix, "earliest");
		String conf_params = getDefault(conf, "kafka.conf.params" + suffix, "");
		this.initKafka(bootstrapserver, group, topic, autoOffsetReset, conf_params);
		runkafkaConsumper();
	}

	@Override
	public YdbParse Parse(byte[] bs) throws UnsupportedEncodingException {
		String value = new String(bs, "utf-8");
		return parser.parse(value);
	}

	@Override
	public long walWrite(YdbParse data) {
		return ydb.proceeAheadlog(data);
	}

	/**
	 * Holds the summed getDataLength of records logged since the last commit.
	 */
	private AtomicLong messageCount = new AtomicLong(0);
	private long syncIntervel = Math.max(UniqConfig.INSTANCE().logKafkaCommitIntervel(), 1);
	private long syncInterveltotal = Math.max(UniqConfig.INSTANCE().logKafkaCommitTotalIntervel(), 1);

	/**
	 * Commits when the batch's log position exceeds syncIntervel or the running total exceeds
	 * syncInterveltotal. With a total limit of 1000, a count of 900 plus a 150-byte batch reaches
	 * 1050 and commits. istimeout is checked only when neither limit is hit.
	 */
	@Override
	public void walMayCommit(long walPosition, ArrayList<YdbParse> dataList) {
		int current = 0;
		for (YdbParse r : dataList) {
			messageCount.addAndGet(r.getDataLength());
			current = current + r.getDataLength();
		}
		if (walPosition > syncIntervel || (messageCount.get() > syncInterveltotal)) {
			commit("addlog max:" + walPosition + "@" + syncIntervel + "@" + syncInterveltotal + ",msgcnt:" + messageCount.get() + ",current:" + current);
		} else if (istimeout()) {
			commit("timeout  walMayCommit");
		}
	}

	/**
	 * Retries one-second offers until the record fits, logging at most once per 10 s. Checked
	 * exceptions such as InterruptedException leave through sneakyThrow without being declared.
	 */
	@Override
	public void process(YdbParse rawData) {
		try {
			boolean success = messageQueue.offer(rawData, 1, TimeUnit.SECONDS);
			while (!success) {
				if (istimeout()) {
					timeoutCommit("putdata");
				}
				long current = MillisecondClock.CLOCK.now();
				if ((current - tsoffer) > 10000) {
					LOG.info("messageQueue is full so wait " + messageQueue.size());
					tsoffer = current;
				}
				success = messageQueue.offer(rawData, 1, TimeUnit.SECONDS);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The lock is static, so commits from every instance in the JVM run one at a time.
	 */
	private static Object lock = new Object();

	/**
	 * The offsets are committed only after commitAllDirectoryLog returns, and the counter is reset
	 * last. The timestamp update and rebalance run outside the lock and may change the assigned
	 * partitions.
	 */
	public void commit(String info) {
		synchronized (lock) {
			ydb.commitAllDirectoryLog(info + "@total:" + messageCount.get());
			commitoffsets();
			messageCount.set(0);
		}
		editlogtime.set(MillisecondClock.CLOCK.now());
		rebalance();
	}

	long rolltimelen = UniqConfig.INSTANCE().logkafkaSyncTimelen();
	RefreshCheck check = new RefreshCheck(Math.max(UniqConfig.INSTANCE().logkafkaSyncTimelen() / (3000), 1));

	private AtomicLong editlogtime = new AtomicLong(MillisecondClock.CLOCK.now());

	/**
	 * The clock is read only when check() returns true. A true result moves editlogtime forward,
	 * so the caller consumes the timeout. With rolltimelen 60000 and a mark at 0, a call at 61000
	 * returns true, and a call at 62000 returns false.
	 */
	public boolean istimeout() {
		boolean is = false;
		if (check.check()) {
			long current = MillisecondClock.CLOCK.now();
			if (current - editlogtime.get() >= rolltimelen) {
				editlogtime.set(current);
				is = true;
			}
		}
		return is;
	}

	long tsoffer = MillisecondClock.CLOCK.now();
	long tsread = MillisecondClock.CLOCK.now();

	/**
	 * Returns one item, or an empty list after waiting up to 1 s plus 10 ms. A timeout commit runs
	 * here only if the poll thread is not holding the write lock.
	 */
	@Override
	public List<Object> read() {
		try {
			YdbParse item = messageQueue.poll(1, TimeUnit.SECONDS);
			if (item != null) {
				ArrayList<Object> pdata = new ArrayList<Object>(1);
				pdata.add(item);
				return pdata;
			}
			{
				long current = MillisecondClock.CLOCK.now();
				if ((current - tsread) > 10000) {
					LOG.info("messageQueue is empty ");
					tsread = current;
				}
			}

			if (istimeout()) {
				if (offsetcommitlock.writeLock().tryLock()) {
					try {
						timeoutCommit("read");
					} finally {
						offsetcommitlock.writeLock().unlock();
					}
				}
			}

		} catch (Throwable e) {
			LOG.error("nextTuple failed for interrupt! ", e);
			HeartBeatRunTimeExceptions.reportException("KafkaDataReader", e);
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
		return new ArrayList<Object>(0);
	}

	/**
	 * When the config flag is off, the timeout only advances editlogtime and commits nothing.
	 */
	private void timeoutCommit(String info) {
		if (UniqConfig.INSTANCE().kafkaReadTimeoutCommit()) {
			commit("timeout " + info);
		}

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
