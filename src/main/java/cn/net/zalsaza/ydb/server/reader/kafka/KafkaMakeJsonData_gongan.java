/*
 * Produces synthetic trade batches as a RawDataReader whose init, close and setParser do nothing.
 * Each read call returns ten JSON strings for table ydb_example_trade, partition 20160616, each
 * with a list of 1 to 30 record pairs. Two account ids and a prov number are drawn once per call,
 * so every record of the call shares them. Each pair holds one record per id with a common random
 * province, tradenum and minute-level time within the last year.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.Parser;
import cn.net.zalsaza.ydb.server.reader.RawDataReader;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KafkaMakeJsonData_gongan implements RawDataReader {
	
	//log
	private static final Log LOG = LogFactory.getLog(KafkaMakeJsonData_gongan.class.getName());
	
	@Override
	public void init(String app, ConfigKVget configKVget, int ydblocalflowlimit, int batch_size) {
		
	}
	
	@Override
	public void close() {
		
	}
	
	@Override
	public void setParser(Parser parser) {
		
	}
	
	public static int randomCard() {
		int v = (int) (Math.random() * 9999);
		if (v < 1000) {
			return 1000 + v;
		} else {
			return v;
		}
	}
	
	public static String randomGet(String[] c) {
		int v = (int) (Math.random() * c.length);
		return c[v];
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
	
	/**
	 * 365 days in milliseconds: 365 × 86,400,000 = 31,536,000,000.
	 */
	long a_year = 31536000000L;
	
	@Override
	public List<Object> read() {
		
		List<Object> xlist = new ArrayList<Object>();
		try {
			
			int min = 10000000;
			int max = 10000000;
			// ids are chosen once and shared by all rows of this batch
			int id1 = (int) (Math.random() * min);
			int id2 = (int) (Math.random() * max);
			int prov = (int) (Math.random() * 10000);
			
			for (int i = 0; i < 10; i++) {
				String id1s = String.valueOf(id1);
				// The second trade id is id1 + id2, so it ranges up to about 2 × 10^7 and never
				// falls below id1.
				String id2s = String.valueOf(id1 + id2);
				String keyid1 = id1s + "_" + prov;
				String keyid2 = id2s + "_" + prov;
				JSONObject jobj = new JSONObject();
				jobj.put("tablename", "ydb_example_trade");
				jobj.put("ydbpartion", "20160616");
				
				
				JSONArray l1 = new JSONArray();
				int numcl = 1 + (int) (Math.random() * 30);
				// The base time is drawn once per JSON row, so all its records cluster around it.
				long suiji_time = (long) (System.currentTimeMillis() - (Math.random() * a_year));
				for (int xnum_row = 0; xnum_row < numcl; xnum_row++) {
					// random offset of up to three hours
					long delta_time = (long) (Math.random() * 60 * 60 * 3);
					// delta_time is subtracted from a millisecond time, so the shift is at most
					// 10,800 ms before the value is formatted to minutes.
					String data222 = DateFormat.get_yyyyMMddHHmm().format(new Date(suiji_time - delta_time));
					
					String prov1 = String.valueOf((int) (Math.random() * 10000000));
					// tradenum extends the province with a suffix from 0 to 99, e.g. 4821 becomes
					// 4821_57.
					String prov2 = prov1 + "_" + String.valueOf((int) (Math.random() * 100));
					
					JSONObject jo1 = new JSONObject();
					jo1.put("province", prov1);
					jo1.put("tradeid", String.valueOf(id1s));
					jo1.put("cardnum", keyid1);
					jo1.put("tradenum", prov2);
					jo1.put("tradetime", data222);
					
					l1.put(jo1);
					
					JSONObject jo2 = new JSONObject();
					jo2.put("province", prov1);
					jo2.put("tradeid", String.valueOf(id2s));
					jo2.put("cardnum", keyid2);
					jo2.put("tradenum", prov2);
					jo2.put("tradetime", data222);
					l1.put(jo2);
				}
				jobj.put("list", l1);
				
				// Rows are stored as JSON text, not as JSONObject instances.
				xlist.add(jobj.toString());
				
			}
			
		} catch (Throwable e) {
			// Errors are logged and read returns whatever rows were built before the failure.
			LOG.error("reader", e);
		}
		return xlist;
	}
	
}
