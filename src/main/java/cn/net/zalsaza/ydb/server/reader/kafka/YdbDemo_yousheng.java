/*
 * Demo generator that, for each of 1000 rounds, builds a JSON header for table yousheng, partition
 * 20160619, and draws a record count from 1 to 30 and a base time within the past 365 days.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils;

public class YdbDemo_yousheng {
	
	static long a_year = 31536000000L;
	
	public static void main(String[] args) {
		
		final DemoUtils utils = new DemoUtils();
		
		int time = 1000;
		
		for (int i = 0; i < time; i++) {
			JSONObject jobj = new JSONObject();
			jobj.put("tablename", "yousheng");
			jobj.put("ydbpartion", "20160619");
			
			int revtnum = 1 + (int) (Math.random() * 30);
			long suiji_time = (long) (System.currentTimeMillis() - (Math.random() * a_year));
			
			JSONArray list = new JSONArray();
			
			for (int yz = 0; yz < 30; yz++) {
			}
			
		}
		
	}
	
}
