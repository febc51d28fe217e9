/*
 * Collects system-log events into a bounded in-memory queue and ships them to Kafka in the
 * background. enqueue builds a JSON post for the y_system_log table with buildLogJson and offers
 * it while the queue is below the limit. start runs from the first enqueue: it reads config and,
 * when system logging is on, creates the queue, the thread pool and one sender thread. That thread
 * keeps submitting a poll task, which drains the queue to a cached producer for a fixed window,
 * and waits for each task before submitting the next. When system logging is off, the receiver
 * stays disabled and enqueue drops every event.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogDataReceiver {
	public static Logger log = LoggerFactory.getLogger("YdbDataReceiverServer");
	private transient LinkedBlockingQueue<String> syslogQueue = null;
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Defaults to 128 until start replaces it with the configured drop size.
	 */
	private final AtomicLong queueLimit = new AtomicLong(128);
	/**
	 * Set only when system logging is configured. enqueue checks it before touching syslogQueue,
	 * which stays null otherwise.
	 */
	private final AtomicBoolean enabled = new AtomicBoolean(false);

	/**
	 * Eager singleton used by the static enqueue.
	 */
	private static SyslogDataReceiver instance = new SyslogDataReceiver();

	public static void printSchema(String[] args) {
		System.out.println(logSchema);
	}

	/**
	 * Column list for the log table as name-type pairs. buildLogJson fills these names, with
	 * log_all set through the log_all@combine key.
	 */
	public static String logSchema = "log_id string," + "log_time tlong,"
			+ "log_day tlong," + "log_miniute tlong," + "log_miniute5 tlong,"
			+ "log_hour tlong," + "log_category string,"
			+ "log_type string," + "log_pos string," + "log_ip string,"
			+ "log_pid string," + "log_execid string,"
			+ "log_execindex string," + "log_fields string,"
			+ "log_hostname string," + "log_msg y_simpletext_s,"
			+ "log_all y_charlike_isp";

	public static String notFoundMark = "ydb_not_found_mark_chk_fl_mark";

	public static String notFoundMarkColumn = notFoundMark + " string";

	@SneakyThrows
	static public String buildLogJson(String category, String op, String pos,
			String msg, Map<String, String> paramsInfo) {
		JSONObject json = new JSONObject();
		json.put("log_id", YdbImport.seg_uuid());
		json.put(
				"log_time",
				DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(
						new Date(MillisecondClock.CLOCK.now())));
		json.put("log_day", DateFormatUtils.DateFormat.get_yyyyMMdd().format(
				new Date(MillisecondClock.CLOCK.now())));
		json.put("log_hour", DateFormatUtils.DateFormat.get_yyyyMMddHH().format(
				new Date(MillisecondClock.CLOCK.now())));
		json.put("log_miniute", DateFormatUtils.DateFormat.get_yyyyMMddHHmm()
				.format(new Date(MillisecondClock.CLOCK.now())));
		// Rounds the minute value down to a multiple of five by integer division, so a value
		// ending in 37 becomes one ending in 35.
		json.put("log_miniute5", Utils
				.parseLong(
						DateFormatUtils.DateFormat.get_yyyyMMddHHmm().format(
								new Date(MillisecondClock.CLOCK.now())))/ 5 * 5);

		json.put("log_category", category);
		json.put("log_type", op);
		json.put("log_pos", pos);
		json.put("log_msg", msg);
		json.put("log_ip", Utils.getDebugIp());
		json.put("log_pid", Utils.getPid());
		json.put("log_execid", PartitionRegistry.getTotal());
		json.put("log_execindex", PartitionRegistry.getCurrent());
		json.put("log_hostname", String.valueOf(InetAddress.getLocalHost()
				.getHostName()));

		json.put("log_all@combine", "*");
		StringBuffer fileds = new StringBuffer();
		// Each extra pair becomes its own JSON field and its key is added to log_fields, comma
		// separated. For example, a=1 and b=2 give fields a and b and log_fields "a,b" in the
		// map's iteration order. A null map adds no fields.
		if (paramsInfo != null) {
			String s2 = "";
			for (Map.Entry<String, String> entry : paramsInfo.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
				fileds.append(s2).append(entry.getKey());
				s2 = ",";
			}
		}
		json.put("log_fields", fileds.toString());

		// Wraps the single record in a post naming the target table and partition, with the record
		// as a one-element list.
		JSONObject logpost = new JSONObject();
		logpost.put("tablename", "y_system_log");
		logpost.put("ydbpartion", "ydb_default_partion");
		JSONArray list = new JSONArray();
		list.put(json);
		logpost.put("list", list);
		return logpost.toString();
	}

	static public void enqueue(String category, String op, String pos,
			String msg, Map<String, String> kv) {
		// start is called on every enqueue but returns at once after it has run.
		instance.start();
		if (!instance.enabled.get())
			return;
		try {
			// Records past the limit are dropped with an error log instead of blocking the caller.
			// The queue's capacity is the limit plus 1024, which leaves offer room beyond this
			// size check.
			if (instance.syslogQueue.size() < instance.queueLimit.get()) {
				instance.syslogQueue.offer(buildLogJson(category, op, pos, msg,
						kv));
			} else {
				log.error("json_size >" + instance.syslogQueue.size());
			}
		} catch (Throwable e) {
			log.error("json", e);
		}
	}

	public void start() {
		// started is set before config is read, so later calls return immediately and a receiver
		// left disabled is not set up again.
		if (started.get())
			return;
		started.set(true);
		if (UniqConfig.INSTANCE().ydbSystemLog()) {
			queueLimit.set(UniqConfig.INSTANCE().SyslogDropSize());
			syslogQueue = new LinkedBlockingQueue<String>(
					UniqConfig.INSTANCE().SyslogDropSize() + 1024);

			pool = NamedThreadPool.createWithNamePoolCache(
					UniqConfig.INSTANCE().SyslOGThread(), "SyslogSender");

			this.enabled.set(true);
			if (senderThread == null) {
				senderThread = new Thread(new SyslogSenderLoop(),
						"ydb_SyslogSender");
				senderThread.start();
			}
		}
	}

	private Thread senderThread = null;
	AutoShutdownPool pool;

	/**
	 * Runs forever on the sender thread. Each round submits one poll task through a timeout submit
	 * service on the pool, then takes completed futures until that task is done.
	 */
	class SyslogSenderLoop implements Runnable {
		@Override
		public void run() {
			while (true) {
				YdbTimeoutSubmitService  fz = 
						new YdbTimeoutSubmitService (pool);
				int parts = 1200;
				int Thread=4*parts;
				Set<Future> futures = new HashSet<Future>() ;

				futures.add(fz.submitydb("SyslogSender_pool",Thread,Thread,new SyslogPollTask()));		
				while (futures.size() > 0) {
					try {
						Future future=fz.take();
						futures.remove(future);
					} catch (Throwable e) {
						// An error from take leaves the future in the set, so the loop keeps
						// waiting for it.
						log.error("pending err:", e);
					}
				}
			}
		}
	};

	/**
	 * Drains the queue for 1200*1000 ms, which is 20 minutes, then returns. Errors are logged, so
	 * the loop still submits the next task.
	 */
	class SyslogPollTask implements Callable {
		@Override
		public Object call() {
			try {
				drainQueue(1200*1000L);
			} catch (Throwable e) {
				log.error("poll", e);
			}
			return "";
		}
	};

	/**
	 * Logs failed sends and ignores successful ones.
	 */
	class SendErrorCallback implements org.apache.kafka.clients.producer.Callback {
		public void onCompletion(RecordMetadata metadata, Exception e2) {
			if (e2 != null) {
				log.error("producer.send", e2);
			}
		}
	};

	// Sends queued records to Kafka until the timeout has passed.
	@SneakyThrows
	private void drainQueue(long timeoutMills) {
		String syslog = UniqConfig.INSTANCE().getString(
				"kafka.topic.ydb_syslog", "ydb_syslog");
		// The producer is looked up once per call and reused for the whole window.
		ProducerHolder holder = ProducerCache.getInstance().getProducer();
		Random random = new Random();
		KafkaProducer<String, String> producer = holder.producer;
		long start = MillisecondClock.CLOCK.now();
		// Elapsed time is checked only after each batch of up to 1024 polls. Each poll waits at
		// most one second, and an empty poll after the deadline ends the batch early, so an idle
		// window closes about on time.
		while ((MillisecondClock.CLOCK.now() - start) <= timeoutMills) {
			for (int i = 0; i < 1024; i++) {
				String record = syslogQueue.poll(1, TimeUnit.SECONDS);
				if (record == null) {
					if ((MillisecondClock.CLOCK.now() - start) > timeoutMills) {
						break;
					}
				} else {
					// A random key from 0 to 32767 spreads records across partitions under Kafka's
					// default key hashing.
					producer.send(new ProducerRecord<String, String>(syslog,
							String.valueOf(random.nextInt(32768)),
							record), new SendErrorCallback());
				}
			}
		}
	}
}
