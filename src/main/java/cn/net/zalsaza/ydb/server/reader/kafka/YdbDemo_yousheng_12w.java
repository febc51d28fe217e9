/*
 * Supplies a RawDataReader that needs no setup or parser: read() builds one JSON string per call.
 * Each string holds a table name, a fixed partition and a single row. The instance counter cnt
 * persists across calls and makes each call's row differ. main prints five calls in a row.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.Parser;
import cn.net.zalsaza.ydb.server.reader.RawDataReader;
import cn.net.zalsaza.ydb.utils.ConfigKVget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YdbDemo_yousheng_12w implements RawDataReader {

	private static final Log LOG = LogFactory.getLog(YdbDemo_yousheng_12w.class.getName());

	@Override
	public void init(String tableName, ConfigKVget conf, int boltIndex, int traceId) {
	}

	@Override
	public void close() {
	}

	@Override
	public void setParser(Parser _parser) {
	}

	long a_year = 365 * 86400000L;

	public static void main(String[] args) {
		YdbDemo_yousheng_12w demo_yousheng_12w = new YdbDemo_yousheng_12w();
		System.out.println(demo_yousheng_12w.read());
		System.out.println(demo_yousheng_12w.read());
		System.out.println(demo_yousheng_12w.read());
		System.out.println(demo_yousheng_12w.read());
		System.out.println(demo_yousheng_12w.read());
	}
	
	/**
	 * Starts at 1. read() advances it after each message and sets it back to 1 once it passes
	 * 1000, so it cycles through 1..1000.
	 */
	AtomicLong cnt = new AtomicLong(1);

	@Override
	public List<Object> read() {

		List<Object> msgs = new ArrayList<Object>();
		try {
			int count = 12 * 10000;
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("tablename", "yousheng_12w");
			jsonobj.put("ydbpartion", "20160701");
			JSONArray list = new JSONArray();

			StringBuffer strid = new StringBuffer();
			StringBuffer c_mll = new StringBuffer();
			String rowsp ="";
			// Builds 120000 comma-joined entries. rowsp is empty only for the first entry, so the
			// text has no leading comma. With cnt at 3, i=0 gives "30000" and i=12 gives "300012".
			for (int i = 0; i < count; i++) {
				strid.append(rowsp).append(cnt.get()*1000).append(i);
				c_mll.append(rowsp).append(cnt.get()*1000).append(i);
				rowsp = ",";
			}
			JSONObject rowjson = new JSONObject();
			rowjson.put("strid", cnt.get());
			rowjson.put("c_mll", c_mll);
			list.put(rowjson);

			// The increment comes after the row is filled, so this call's row used the old value.
			if(cnt.incrementAndGet() > 1000) {
				cnt.set(1);
			}
			jsonobj.put("list", list);

			msgs.add(jsonobj.toString());
		} catch (Throwable e) {
		}
		// Holds one string, or is empty when anything above threw, because the catch discards the
		// error.
		return msgs;
	}

}
