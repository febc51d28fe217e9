/*
 * Prints a one-column table definition, then sends 1000 messages to the Kafka topic "kafkaydb"
 * through the older producer API. Each message targets table ydb12w in a fixed partition and
 * carries one very wide row. The row holds a random id and 120000 columns named c0_l to c119999_l,
 * each set to a random 0..15. Keys are random 0..32767 and routing goes through SimplePartitioner.
 * Each message's length and opening characters are printed.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.SimplePartitioner;

import java.util.Properties;
import java.util.Random;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

public class ProductExample12W {

	//1 随机获取一张银行卡 
	public static int randomCard(){
		// The result is always 1000..9998, because values below 1000 are lifted by 1000.
		int v = (int)(Math.random()*9999); 
		if(v<1000)
			v +=1000;
		return v;
	}
	//2随机取一个数组中的数据
	public static String randomGet(String[] str){
		// The index stays within 0..length-1. An empty array throws
		// ArrayIndexOutOfBoundsException.
		return str[(int)(Math.random()*str.length)];
	}

	public static void main(String[] args) {

		// The text is only printed. It declares just the id column, not the generated c*_l
		// columns.
		StringBuffer ddl = new StringBuffer();
		ddl.append("create table ydb12w (\n");
		ddl.append("id string\n");

		ddl.append(")\n");
		System.out.println(ddl.toString());

        final Random rd = new Random();
        String topic = "kafkaydb";
        Properties props = new Properties();
        props.put("metadata.broker.list", System.getProperty("metadata.broker.list", "127.0.0.1:6667"));

        props.put("serializer.class", "kafka.serializer.StringEncoder");
        props.put("partitioner.class", SimplePartitioner.class.getName());
        ProducerConfig config = new ProducerConfig(props);   
        final Producer<String, String> producer = new Producer<String, String>(config);
        
        
		int cncnt = 0;
		for ( int icount = 0; icount < 1000; icount++ ) {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("tablename", "ydb12w");

			jsonobj.put("ydbpartion", "20151011");

			JSONArray list = new JSONArray();
			int forCnt = 1;
			for (int k = 0; k < forCnt; k++) {
				JSONObject rowjson = new JSONObject();
				// Math.random() is below 1, so id falls in 0..99999999.
				rowjson.put("id", (int)(Math.random() * 100000000));
				// 12 * 10000 = 120000 columns. For example, i=5 gives key "c5_l".
				for(int i=0;i< 12*10000;i++){
					int v = (int)(Math.random()*16);
					rowjson.put("c"+i+"_l", v);

				}
				cncnt ++;				
				list.put(rowjson);
			}
			
			jsonobj.put("list", list);

			String js = jsonobj.toString();
			// Printed as length, then @, then the first 2000 characters.
			System.out.println(js.length()+"@"+js.substring(0, 2000));
			producer.send(new KeyedMessage<String, String>(topic, String.valueOf(rd.nextInt(32768)), js));
			System.out.println(js.substring(0, 2000));
		 }
		// cncnt grows once per row, so it ends at 1000 × forCnt = 1000.
		System.out.println(cncnt+"countcountcountcountcountcountcount");


        producer.close();

     }
}
