package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Test trades for KafkaAutoTest: JSON messages for table ydb_example_trade in one partition.
 */
public class KafkaAutoTestUtils {

	/**
	 * Sends rows messages, each with a list of rowcnt trades, and adds the number of trades sent
	 * to cnt. The trade ids carry the batch number i, the message and the row.
	 */
	public void makeData(String topic, KafkaProducer<String, String> producer, String partition, int rows, int i,
			AtomicLong cnt, int rowcnt) {
		for (int r = 0; r < rows; r++) {
			JSONObject jobj = new JSONObject();
			jobj.put("tablename", "ydb_example_trade");
			jobj.put("ydbpartion", partition);
			JSONArray list = new JSONArray();
			for (int k = 0; k < rowcnt; k++) {
				// Batch 3, message 1, row 0 gives 3_1_0; ids repeat when the same i is used twice.
				String tradeid = i + "_" + r + "_" + k;
				JSONObject row = new JSONObject();
				// The province is a random number written as text, not a name.
				row.put("province", String.valueOf((int) (Math.random() * 10000000)));
				row.put("tradeid", tradeid);
				row.put("cardnum", String.valueOf((int) (Math.random() * 10000000)) + "_" + k);
				row.put("tradenum", String.valueOf((int) (Math.random() * 100)));
				row.put("tradetime", DateFormat.get_yyyyMMddHHmm().format(new Date(System.currentTimeMillis())));
				list.put(row);
			}
			jobj.put("list", list);
			// The key is partition_i_r, one per message.
			producer.send(new ProducerRecord<String, String>(topic, partition + "_" + i + "_" + r, jobj.toString()));
			// send is asynchronous, so cnt counts trades handed to the producer, not trades
			// delivered.
			cnt.addAndGet(rowcnt);
		}
	}
}
