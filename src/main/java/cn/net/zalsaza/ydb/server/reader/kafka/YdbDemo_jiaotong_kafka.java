/*
 * Builds demo vehicle-travel data in memory as JSON. main runs 1000 rounds, and each creates a
 * header for table jiaotongdemo, partition 20160612, and draws one plate number. It then fills 30
 * records with phone, nick, province, city, district, random coordinates, speed, temperature and
 * shock from DemoUtils, all carrying that plate. The static helpers build random card numbers,
 * weighted value lists and random picks.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils;

import java.util.ArrayList;

public class YdbDemo_jiaotong_kafka {
	
	
	
	/**
	 * Returns 1000 to 9998, with draws below 1000 shifted up by 1000.
	 */
	public static int randomCard() {
		int v = (int) (Math.random() * 9999);
		if (v < 1000) {
			return 1000 + v;
		} else {
			return v;
		}
	}
	
	public static String[] makeRage(String[] s) {
		ArrayList<String> x = new ArrayList<String>();
		for (String line : s) {
			String[] temp = line.split(",");
			int num = 1;
			if (temp.length > 1) {
				num = Integer.parseInt(temp[1]);
			}
			for (int i = 0; i < num; i++) {
				x.add(temp[0]);
			}
		}
		return x.toArray(new String[x.size()]);
	}
	
	public static String[] makeRage(int dis, String[] s) {
		ArrayList<String> x = new ArrayList<String>();
		for (String line : s) {
			String[] temp = line.split(",");
			int num = (int) (Math.random() * dis);
			for (int i = 0; i < num; i++) {
				x.add(temp[0].replace(',', ' '));
			}
		}
		return x.toArray(new String[x.size()]);
	}
	
	public static String randomGet(String[] c) {
		int v = (int) (Math.random() * c.length);
		return c[v];
	}
	
	public static void main(String[] args) {
		
		final DemoUtils utils = new DemoUtils();
		
		int round = 1000;
		
		for (int x = 0; x < round; x++) {
			JSONObject jobj = new JSONObject();
			jobj.put("tablename", "jiaotongdemo");//车辆行驶信息demo
			jobj.put("ydbpartion", "20160612");
			// The plate is drawn once per round, so all 30 records of a round share it.
			String car = utils.getPlateNo();
			
			JSONArray l1 = new JSONArray();
			int dail = 30;
			for (int xy = 0; xy < dail; xy++) {
				
				JSONObject jo1 = new JSONObject();
				jo1.put("phone", utils.phone());
				jo1.put("nick", utils.nick());
				// city() returns an array whose first element is stored as province and second as
				// city.
				String[] city = utils.city();
				jo1.put("province", city[0]);
				jo1.put("city", city[1]);
				jo1.put("district", utils.xiaoqu());
				jo1.put("x", DemoUtils.rInt(1000000));
				jo1.put("y", DemoUtils.rInt(1000000));
				jo1.put("plateno", car);
				jo1.put("speed", utils.speed());
				jo1.put("temperature", DemoUtils.rInt(33));
				jo1.put("shock", DemoUtils.rInt(100));
				jo1.put("datatype", "套牌车DEMO");
			}
		}
	}
	
}
