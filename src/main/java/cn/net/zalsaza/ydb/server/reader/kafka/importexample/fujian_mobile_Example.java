/*
 * Sends JSON messages to the Kafka topic args[0] through the old producer API. args[1] sets how
 * many messages are sent. Each message wraps 500 synthetic session records under "list" with a
 * fixed table name and partition. The counter a runs across every record of every message, so
 * up_bytes rises by one per record. Each message key is a random number string, passed to the
 * configured partitioner.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import static cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils.rInt;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.SimplePartitioner;
import cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;

import java.util.Date;
import java.util.Properties;
import java.util.Random;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import lombok.SneakyThrows;

public class fujian_mobile_Example {
	
	
	
	@SneakyThrows
	public static void main(String[] args) {
		Random random = new Random();
		
		String topics = args[0];
		
		Properties props = new Properties();
		
		//kafka服务地址
		props.put("metadata.broker.list", System.getProperty("metadata.broker.list", "127.0.0.1:6667"));
		
		props.put("serializer.class", "kafka.serializer.StringEncoder");
		props.put("partitioner.class", SimplePartitioner.class.getName());

		ProducerConfig config = new ProducerConfig(props);
		Producer<String, String> producer = new Producer<String, String>(config);
		
		
		long a = 0;
	
		long total = Long.parseLong(args[1]);
		
		
		for (int i = 0; i < total; i++) {
			JSONObject allvalue = new JSONObject();
			
			allvalue.put("tablename","fujian_mobile");
			allvalue.put("ydbpartion", "20161026");
			// Pauses 30 ms before each message whose index is a multiple of 100, that is 0, 100,
			// 200 and so on.
			if(i%100==0)
				Thread.sleep(30);
			
			DemoUtils rand = new DemoUtils();
			
			JSONArray list = new JSONArray();
			for (int k = 0; k < 500; k++) {
				String endtime = DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis()));
				// The offset is in milliseconds, so starttime is at most 3.6 seconds after
				// endtime, formatted to the second.
				String starttime = DateFormat.get_yyyyMMddHHmmss().format(new Date((long)(System.currentTimeMillis()+Math.random()*3600)));
				JSONObject value = new JSONObject();
				
				value.put("starttime", starttime);
				value.put("endtime", endtime);
				
				value.put("nat_source_address", rInt(3)+".2"+rInt(6)+".2"+rInt(8)+".2"+rInt(8));
				value.put("source_address", rInt(3)+".2"+rInt(6)+".2"+rInt(8)+".2"+rInt(8));
				value.put("source_port", rInt(10240));
				
				value.put("destination_address",  rInt(3)+".2"+rInt(6)+".2"+rInt(8)+".2"+rInt(8));
				value.put("destination_port", rInt(10240));
				value.put("protocoltpye", "tcp");
				value.put("logintype", "session");
				value.put("account", rand.phone());
				value.put("logid", rand.nick());
				value.put("servicegroup", rInt(100));
				value.put("servicetype", rInt(10240));
				value.put("mac", rInt(3)+".2"+rInt(6)+".2"+rInt(8)+".2"+rInt(8));
				value.put("ua", "firefox");
				value.put("httpstatus", rInt(300));
				
				// up_packet is a divided by 1000 in integer division; for example a = 2500 gives
				// 2.
				value.put("up_packet", (int)(a/1000));
				value.put("up_bytes", a);
				value.put("down_packet", rInt(3000));
				value.put("down_bytes", rInt(30000));
				
				a++;
				
				list.put(value);

			}
			
			allvalue.put("list", list);

			String data = allvalue.toString();
			// nextInt(0x8000) yields a key between 0 and 32,767.
			producer.send(new KeyedMessage<String, String>(topics,
					String.valueOf(random.nextInt(0x8000)), data));
			
			// Prints at most the first 512 characters of every hundredth message.
			if(i%100==0)
				System.out.println(data.substring(0, Math.min(512, data.length())));
		}
		
		// By this point a equals total*500.
		System.out.println(a+"条");
		
		// Waits 10 seconds before closing the producer and again after.
		Thread.sleep(10000);
		producer.close();
		
		Thread.sleep(10000);
	}
	
	/**
	 * (int)(Math.random()*9999) lies in 0 to 9998. Values below 1000 are raised by 1000, so the
	 * result is always 1000 to 9998.
	 */
	public static int randomCard() {

		int i = (int) (Math.random() * 9999);
		if(i<1000) i+=1000;
		return i;
	}


	public static String randomGet(String[] array) {
		// The index lies in 0 to length-1. For an empty array the index is 0, and the access
		// throws.
		int index = (int) (Math.random() * array.length);
		return array[index];
	}
}
