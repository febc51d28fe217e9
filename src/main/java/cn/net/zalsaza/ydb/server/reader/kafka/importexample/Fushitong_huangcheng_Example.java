/*
 * Sends one million JSON messages of made-up network-session rows to the Kafka topic "k3", using
 * the older producer API. Each message names the target table and a fixed partition and carries a
 * list of 10 rows. The rows hold a current timestamp, random addresses, ports and counters, city
 * names from DemoUtils, and a running amt_l number. Each message gets a random key and is routed
 * by SimplePartitioner. The first 512 characters are echoed to the console. After the loop the row
 * total is printed and the producer is closed between two 10-second pauses.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.SimplePartitioner;
import cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;

import java.util.Date;
import java.util.Properties;
import java.util.Random;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;
import lombok.SneakyThrows;

public class Fushitong_huangcheng_Example {



	// 随机获取一张银行卡
	public static int randomCard(){
		// Math.random()*9999 truncates to 0..9998, and values below 1000 are lifted by 1000, so
		// the result is always 1000..9998. For example, 250 becomes 1250.
		int v = (int)(Math.random()*9999);
		if(v<1000)
			v +=1000;
		return v;
	}
	public static String randomGet(String[] str){
		// Math.random() is below 1, so the index stays within 0..length-1. An empty array throws
		// ArrayIndexOutOfBoundsException.
		return str[(int)(Math.random()*str.length)];
	}

	@SneakyThrows
	public static void main(String[] args) {
		final Random rd = new Random();
		long cc = 0;
                    String topic = "k3";
		Properties props = new Properties();
        // The broker list can be set with -Dmetadata.broker.list; without it, the local default is
        // used.
        props.put("metadata.broker.list", System.getProperty("metadata.broker.list", "127.0.0.1:6667"));

        props.put("serializer.class", "kafka.serializer.StringEncoder");
        props.put("partitioner.class", SimplePartitioner.class.getName());
        ProducerConfig config = new ProducerConfig(props);
        final Producer<String, String> producer = new Producer<String, String>(config);

    	long rowcnt = 0;
    	long amt_l = 0;

			for ( int i = 0; i < 1000000; i++ ) {
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("tablename", "fujian_fushitong");
				jsonobj.put("ydbpartion", "20161011");

				DemoUtils make = new DemoUtils();

				JSONArray list = new JSONArray();
				int forCnt = 10;
				for (int k = 0; k < forCnt; k++) {
					rowcnt ++;
					String sdata = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis()));

					JSONObject rowjson = new JSONObject();
					rowjson.put("atime", sdata);
					rowjson.put("nproto", "tcp");
					// Joins four DemoUtils.rInt values with ".2", so the second, third and fourth
					// parts each begin with the digit 2.
					rowjson.put("clentip", DemoUtils.rInt(16) + ".2"+DemoUtils.rInt(16) + ".2"+DemoUtils.rInt(8) + ".2"+ DemoUtils.rInt(16));
					
					String sip =( DemoUtils.rInt(16) + ".2"+DemoUtils.rInt(16) + ".2"+DemoUtils.rInt(8) + ".2"+ DemoUtils.rInt(16));
					rowjson.put("sererip", sip);
					// Derived from the same server address as sererip, so the two fields of a row
					// always agree.
					rowjson.put("macstr", sip + "mac");
					rowjson.put("serverport", DemoUtils.rInt(10240));
					rowjson.put("lcount", DemoUtils.rInt(10240));
					rowjson.put("unet", DemoUtils.rInt(102400));
					rowjson.put("lnet", DemoUtils.rInt(102400));
					rowjson.put("country", DemoUtils.rInt(102400));
					String[] pc = make.city();
					rowjson.put("province", pc[0]);
					rowjson.put("city", pc[0]);
					String[] sc = make.city();
					rowjson.put("scountry", sc[0]);
					rowjson.put("scountry", sc[0]);
					rowjson.put("x", DemoUtils.rInt(102400));
					rowjson.put("y", DemoUtils.rInt(102400));
					rowjson.put("sx", DemoUtils.rInt(102400));
					rowjson.put("sy", DemoUtils.rInt(102400));
		
					
					
					// amt_l is never reset, so it numbers rows across all messages: the first
					// message carries 0..9 and the second 10..19.
					rowjson.put("amt_l", amt_l);
					
					
					list.put(rowjson);
					cc ++;
					amt_l ++;
				}

			jsonobj.put("list", list);

			String js = jsonobj.toString();
			// The key is a random 0..32767, so consecutive messages are not tied to one key.
			producer.send(new KeyedMessage<String, String>(topic, String.valueOf(rd.nextInt(32768)), js));
			// Math.min keeps substring from throwing when the message is shorter than 512
			// characters.
			System.out.println(js.substring(0, Math.min(512, js.length())));
		 }
		System.out.println(rowcnt + "条");

        // Keeps the process alive for 10 seconds before the producer is closed and for 10 seconds
        // after.
        Thread.sleep(10000);
        producer.close();
        Thread.sleep(10000);
     }

}
