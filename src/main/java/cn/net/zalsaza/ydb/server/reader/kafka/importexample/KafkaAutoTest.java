/*
 * Load-tests a Kafka-to-table pipeline without end. Each round writes a fresh partition named
 * kafka_auto_N through KafkaAutoTestUtils.makeData, then checks and drops old partitions with SQL
 * run through SparkSqlRunner. Finished partitions enter an access-ordered map capped at three
 * entries. The entry it evicts moves to pendingMap, stamped with the eviction time. Once three
 * partitions are pending, the loop takes the one evicted earliest. It drops that partition when
 * its row count reaches args[0] or after 30 minutes. Otherwise it polls again every 60 seconds,
 * which holds up the writing of the next round.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.SparkSqlRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import org.apache.kafka.clients.producer.KafkaProducer;

public class KafkaAutoTest {

	@SneakyThrows
	public static void main(String[] args) {
		// Copies each setting into the storm config, using the default shown when the setting is
		// absent; the settings come from ydb_site.yaml.
		UniqConfig.initByYamlConf();
		UniqConfig.INSTANCE().getStormconf().set("ydb.ya100.hb.connstr", UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr", "jdbc:hive2://localhost:10009/default"));
		UniqConfig.INSTANCE().getStormconf().set("ydb.ya100.hb.connuser", UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser", "hdfs"));
		UniqConfig.INSTANCE().getStormconf().set("bootstrap.servers.kafka_json", UniqConfig.INSTANCE().getString("bootstrap.servers.kafka_json", "127.0.0.1:6667"));
		
		// The same config source supplies the topic, with "kafka02" as the fallback.
		String topic =  UniqConfig.INSTANCE().getString("kafka.topic.kafka_json", "kafka02");
			Properties props = new Properties();
	        // Reads the same bootstrap key that was copied into the storm config, so both name the
	        // same brokers.
	        props.put("bootstrap.servers", UniqConfig.INSTANCE().getString("bootstrap.servers.kafka_json", "127.0.0.1:6667"));
	        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
	        props.put("value.serializer","org.apache.kafka.common.serialization.StringSerializer");
	        // Compresses batches with gzip, waits up to 50 ms to fill a batch, and with acks=all
	        // waits for every in-sync replica to confirm a write.
	        props.put("compression.type", "gzip");
	        props.put("linger.ms", "50");
	        props.put("acks", "all");
	        props.put("retries ", 30);
	        props.put("reconnect.backoff.ms ", 20000);;
	        // Waits 20 seconds between retries of a failed send.
	        props.put("retry.backoff.ms", 20000);
	        System.out.println(topic);
	        System.out.println(UniqConfig.INSTANCE().getString("bootstrap.servers.kafka_json", "127.0.0.1:6667"));
	        final KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props);
	        AtomicLong cnt = new AtomicLong(0);
	        final KafkaAutoTestUtils kafkaAutoTestUtils = new KafkaAutoTestUtils();
	        long totalround = 0;
	        final float loadFactor = 0.75f;
	        final int cacheSize = 3;
	        HashMap<String, Long> pendingMap = new HashMap<String, Long>();
	        // The capacity is ceil(3/0.75)+1 = 5, so three entries never force a resize. The final
	        // true makes iteration follow access order.
	        LinkedHashMap<String, Long> mapNewrecord = new LinkedHashMap<String, Long>((int) Math.ceil(cacheSize / loadFactor) + 1, loadFactor, true){
	        	// (an anonymous inner class)

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
					// Called after every put. Keys are new each round and never read back, so the
					// evicted entry is always the oldest round. Trace: rounds 1-3 stay, round 4
					// evicts 1, and round 5 evicts 2.
					boolean isremove = this.size() > cacheSize;
					if(isremove){
						pendingMap.put(eldest.getKey(), System.currentTimeMillis());
					}
					return isremove;
				}
				};
				// Both arguments are required. If one is missing, the index throws; if it is not a
				// number, parseInt throws.
				int rowcnt = Integer.parseInt(args[1]);
				int cntall = Integer.parseInt(args[0]);
				int rowfor = 10;
				// makeData writes rowfor rows per call, so cntall/10 calls fill a partition. For
				// example, 100000 gives 10000 calls. Integer division drops any remainder, so 105
				// gives 10 calls.
				int oncepartion = cntall/rowfor;
			while (true) {
				totalround ++ ;
				String _ydbpartion = "kafka_auto_"+totalround;
				System.out.println("info write:"+_ydbpartion);
				long writetime_s = System.currentTimeMillis();
				for(int i=0;i< oncepartion;i++){
					kafkaAutoTestUtils.makeData(topic, producer, _ydbpartion , rowfor, i, cnt , rowcnt);
					// Logs progress at most every 10 seconds, and only checks the clock on every
					// 100th call.
					if(i % 100 == 0 &&  System.currentTimeMillis() - writetime_s > 10000){
						String sdata = DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(System.currentTimeMillis()));
						System.out.println("info write:"+_ydbpartion+","+i+","+sdata);
						writetime_s = System.currentTimeMillis();
					}
				}
				mapNewrecord.put(_ydbpartion,System.currentTimeMillis());

				while(true){
					// Continuing the trace, round 6 evicts 3 and pendingMap reaches three. Round 1
					// is then checked until it is dropped, which leaves two pending. Rounds 2-6
					// stay in the table.
					if(pendingMap.size() < 3){
						break;
					}

					// minvalue starts at the current time, so any entry stamped earlier wins and
					// the earliest eviction is picked.
					long minvalue = System.currentTimeMillis();
					String removekey = "";
					for (Map.Entry<String, Long> en : pendingMap.entrySet()) {
						String d_ydbpartion = en.getKey();
						Long d_puttime = en.getValue();
						if (d_puttime < minvalue) {
							minvalue = d_puttime;
							removekey = d_ydbpartion;
						}
					}

					final String rk = removekey;
					boolean isremove = false;
					if (System.currentTimeMillis() - minvalue > 30 * 60 * 1000) {
						isremove = true;
					} else {
						// check
						try {
							// The partition counts as complete once it holds at least cntall rows.
							// If the query fails, isremove stays false and the 60-second wait
							// follows.
							String sql = " /*ydb.pushdown('->')*/select count(*) as cnt from ydb_example_trade where ydbpartion=\'" + rk + "\' /*('<-')pushdown.ydb*/";
							String adapterjson = SparkSqlRunner.executeSql(sql);
							System.out.println("info check::" + rk + "," + adapterjson);
							isremove = new JSONObject(adapterjson).getJSONArray("list").getJSONObject(0).getInt("cnt") >= cntall;
							System.out.println("info isremove::" + rk + "," + isremove);
						} catch (Throwable e) {
							e.printStackTrace();
							System.out.println("execute" + rk + "," + e.toString());
						}
					}
					if (isremove) {
						// The key is removed before the queries below run, so a failed count or
						// drop does not lead to a second attempt.
						pendingMap.remove(rk);
						try {
							// Logs the final count against the expected total, plus ten sample
							// rows; the result does not change what happens next.
							String sql = " /*ydb.pushdown('->')*/select count(*) as cnt from ydb_example_trade where ydbpartion=\'" + rk + "\' /*('<-')pushdown.ydb*/";
							String adapterjson = SparkSqlRunner.executeSql(sql);
							System.out.println("info count:" + rk + "," + adapterjson);
							int icount = new JSONObject(adapterjson).getJSONArray("list").getJSONObject(0).getInt("cnt");
							System.out.println("removeresult:" + rk + "," + (icount >= cntall) + "," + icount + "," + cntall);

							String contentjson = SparkSqlRunner.executeSql(" /*ydb.pushdown('->')*/select * from ydb_example_trade where ydbpartion=\'" + rk + "\' limit 10 /*('<-')pushdown.ydb*/");
							System.out.println("removecontent:" + rk + "," + contentjson);
						} catch (Throwable e) {
							e.printStackTrace();
							System.out.println("execute" + rk + "," + e.toString());
						}

						try {
							String sql = " /*ydb.pushdown('->')*/drop table ydb_example_trade partions " + rk + " /*('<-')pushdown.ydb*/";
							String adapterjson = SparkSqlRunner.executeSql(sql);
							System.out.println("info drop:" + rk + "," + adapterjson);

						} catch (Throwable e) {
							e.printStackTrace();
							System.out.println("execute" + rk + "," + e.toString());
						}
						// After the pause, continue re-tests pendingMap, and the loop exits now
						// that fewer than three are pending.
						Thread.sleep(10000);
						continue;
					} else {
						Thread.sleep(60000L);
					}
				}
	        }

	}

}
