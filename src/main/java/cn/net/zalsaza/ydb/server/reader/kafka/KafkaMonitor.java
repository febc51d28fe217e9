/*
 * Tracks Kafka consumer lag per topic and partition and renders it as an HTML fragment. update
 * compares consumer0's position with the end offset found by seeking consumerSTAT to the end, then
 * measures progress against an hourly snapshot kept in MONITORPos under keys topic@partition@hour.
 * The formatted text replaces the partition's entry in the per-topic map in MONITOR, and
 * getMonitor joins all topics with <br> and trims the text for logging. Both caches live in one
 * Lazy instance, and lock serializes update's read-modify-write of them.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.blockcache.PairVisitor;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;
import cn.net.zalsaza.ydb.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import cn.net.zalsaza.blockcache.CacheSingleton;
import cn.net.zalsaza.blockcache.ExpiringCache;

public class KafkaMonitor {
	
	
	private static final Log LOG = LogFactory.getLog("KafkaMonitor");
	
	public static String getMonitor() {
		final StringBuffer buffer = new StringBuffer();
		final AtomicBoolean has_buffer = new AtomicBoolean(false);
		// has_buffer puts <br> only between topics; an AtomicBoolean is used because the anonymous
		// visitor can capture only final locals.
		Lazy.LAZY().MONITOR.forEach(new PairVisitor<String, HashMap<String, String>>() {
			@Override
			public void each(String topic, HashMap<String, String> m) {
				if (has_buffer.get()) buffer.append("<br>");
				buffer.append(topic).append(":").append(m.size()).append("@").append(String.valueOf(m)).append("");
				has_buffer.set(true);
			}
		});
		return StringUtils.cutForLog1024(buffer.toString());
	}
	
	private static Object lock = new Object();
	
	public static void update(ArrayList<TopicPartition> partitions, KafkaConsumer<?, ?> consumer0, KafkaConsumer<?, ?> consumerSTAT) {
		try {
			if (partitions == null) return;
			if (consumer0 == null) return;
			for (TopicPartition partition : partitions) {
				long consumer_pos = 0;
				long stat_pos = 0;
				
				try {
					consumer_pos = consumer0.position(partition);
				} catch (Throwable e) {
					LOG.error("consumer.position", e);
				}
				
				try {
					// The seek moves consumerSTAT, not consumer0, so the reading consumer's
					// position is untouched; a failure leaves the offset at 0.
					consumerSTAT.seekToEnd(partition);
					stat_pos = consumerSTAT.position(partition);
				} catch (Throwable e) {
					LOG.error("consumer_stat.position", e);
				}
				long div = Math.abs(stat_pos - consumer_pos);
				
				synchronized (lock) {
					LASTVal pos = null;
					// i is decremented before use, so keys for two hours ago, one hour ago and the
					// current hour are tried in that order; at 14:20 that is hours 12, 13 and 14,
					// and the oldest snapshot still cached becomes the baseline.
					for (int i = 3; i >= 0 && pos == null;) {
						i--;
						String post = DateFormat.get_yyyyMMddHH().format(new Date(System.currentTimeMillis() - 3600L * 1000 * i));
						String key = partition.topic() + "@" + partition.partition() + "@" + post;
						pos = Lazy.LAZY().MONITORPos.get(key);
					}
					
					if (pos == null) {
						// Without a snapshot the baseline is taken now, so elapsed time is near
						// zero and sec becomes 1.
						pos = new LASTVal(consumer_pos, stat_pos);
					}
					
					long diffTime = (System.currentTimeMillis() - pos.ts);
					long sec = diffTime / 1000;
					if (sec < 1) {
						sec = 1;
					}
					
					
					// Against a snapshot with position 1000 and end 1500, a consumer at 1900 and
					// an end at 2000 give dif 900, last 1000, bfb 90 percent and an end growth of
					// 500.
					long stat_diff_last = Math.abs(stat_pos - pos.maxoffset);
					long last = Math.abs(stat_pos - pos.position);
					long dif = Math.abs(consumer_pos - pos.position);
					long bfb = (dif * 100) / Math.max(last, 1);
					
					long consumer_speed = dif / sec;
					long stat_speed = stat_diff_last / sec;
					// Speeds are already per second; sec is then turned into whole minutes for
					// display only.
					sec = sec / 60;
					
					HashMap<String, String> tempe = Lazy.LAZY().MONITOR.get(partition.topic());
					if (tempe == null) {
						tempe = new HashMap<String, String>();
					}
					
					// Progress above 90 or at most 1 percent, or under five minutes of history, is
					// shown plainly, with placeholders instead of speeds under five minutes;
					// anything else is wrapped in red font.
					if (bfb > 90 || bfb <= 1 || sec < 5) {
						if (sec < 5) {
							tempe.put(String.valueOf(partition.partition()),
									String.valueOf(stat_pos) + "-" + String.valueOf(consumer_pos) + "=" + div + "(-%@-:-@" + sec + ")");
						} else {
							tempe.put(String.valueOf(partition.partition()),
									String.valueOf(stat_pos) + "-" + String.valueOf(consumer_pos) + "=" + div + "(" + bfb + "%@" + consumer_speed + ":"
									+ stat_speed + "@" + sec + ")");
						}
					} else {
						tempe.put(String.valueOf(partition.partition()),
								String.valueOf(stat_pos) + "-" + String.valueOf(consumer_pos) + "=" + div + "(<font color='red'>" + bfb + "%@"
								+ consumer_speed + ":" + stat_speed + "@" + sec + "</font>)");
					}
					
					String post = DateFormat.get_yyyyMMddHH().format(new Date(System.currentTimeMillis()));
					String key = partition.topic() + "@" + partition.partition() + "@" + post;
					
					// The snapshot is written only once per hour key, so it stays at the first
					// sample taken in that hour.
					if (Lazy.LAZY().MONITORPos.get(key) == null) {
						Lazy.LAZY().MONITORPos.put(key, new LASTVal(consumer_pos, stat_pos));
					}
					
					
					Lazy.LAZY().MONITOR.put(partition.topic(), tempe);
					
				}
			}
			
			
		} catch (Throwable e) {
			// Failures are logged at info level, so update never throws to its caller.
			LOG.info("monitor", e);
		}
	}
	
	/**
	 * Snapshot of consumer position, end offset and creation time, used as the baseline for
	 * progress and speed.
	 */
	public static class LASTVal {
		public LASTVal(long consumer_pos, long stat_pos) {
			this.position = consumer_pos;
			this.maxoffset = stat_pos;
		}

		long position = 0;
		long maxoffset = 0;

		long ts = System.currentTimeMillis();
	}

	public static class Lazy {
		public ExpiringCache<String, HashMap<String/*partition*/, String/*str*/>> MONITOR =
				new ExpiringCache<String, HashMap<String, String>>(32, CacheSingleton.getInstance().timerPools, 60 * 60, null, null);//topic->pos

		public ExpiringCache<String, KafkaMonitor.LASTVal> MONITORPos =
				new ExpiringCache<String, KafkaMonitor.LASTVal>(2048, CacheSingleton.getInstance().timerPools, 6 * 60 * 60, null, null);//post->pos
		private static Object LOCK = new Object();
		private static Lazy LAZYY = null;

		/**
		 * Creates the shared instance on first call under LOCK; every later call returns the same
		 * object.
		 */
		public static Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new Lazy();
				}
				return LAZYY;
			}
		}
	}
}
