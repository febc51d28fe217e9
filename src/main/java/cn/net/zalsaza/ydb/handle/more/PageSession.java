/*
 * Serves a SQL result page by page for one request id, keeping a page counter, a set of returned
 * key CRC32s, and stop and error flags across calls to more. While page times pagesize stays
 * within maxLimit, fromSQL re-runs the query with that limit and filters out rows whose key CRC is
 * already in returnCrc. Beyond that, fromMore pulls batches from MoreSqlServlet. more serialises
 * callers on lockrow. Once the error flag is set, every later call returns the stored error text;
 * once hasStop is set, later calls return an empty list.
 */
package cn.net.zalsaza.ydb.handle.more;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.SparkSqlRunner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

public class PageSession {
	
	private static Logger LOG = Logger.getLogger("PageSession");

	private final String reqid;
	private final String strSql;
	private final int pagesize;
	private final int interviel;

	public PageSession(String reqid,String sql, int pagesize, int interviel) {
		super();
		this.reqid = reqid;
		this.strSql = sql;
		this.pagesize = pagesize;
		this.interviel = interviel;
	}

	/**
	 * Raw response text of the failed fetch; more returns it unchanged on this and every later
	 * call.
	 */
	AtomicReference<String> refError = new AtomicReference<String>("");
	private AtomicBoolean isError = new AtomicBoolean(false);
	private AtomicBoolean hasStop = new AtomicBoolean(false);
	/**
	 * Pages handed out so far; more increments it before computing the row limit, so the first
	 * call uses page 1.
	 */
	AtomicLong pageatom=new AtomicLong(0);
	
	/**
	 * Largest limit served by re-running the query directly; larger limits go through fromMore.
	 */
	long maxLimit=UniqConfig.INSTANCE().maxLimit();

	/**
	 * Runs the query capped at limit rows and appends rows with a new key CRC to matchLine,
	 * stopping once matchLine reaches pagesize. Example: pagesize 20 and page 3 give limit 60; the
	 * 40 rows from pages 1 and 2 hit returnCrc and are counted in rep_get, and the next new rows
	 * fill the page. The returned status string is reported by more as debuginfo.
	 */
	private String fromSQL(final ArrayList<JSONObject> matchLine, AtomicLong cnt_get,
			AtomicLong rep_get, long limit) throws UnsupportedEncodingException {

		String aret1 = SparkSqlRunner.executeSql(false,strSql + " limit " + limit,System.currentTimeMillis());
		JSONObject jsonobj_get = new JSONObject(aret1);

		if (jsonobj_get.has("code") && jsonobj_get.optString("code").equals("0")) {
			JSONArray jsonarr_get = jsonobj_get.getJSONArray("list");
			// Fewer rows than the limit means the query is exhausted, so later calls fetch
			// nothing.
			if(jsonarr_get.length()<limit){
				hasStop.set(true);
			}
			// CRCs of this call are collected apart and merged into returnCrc only in the finally
			// block, which also runs on the early return. A key repeated within the same call is
			// therefore not counted as a repeat.
			HashSet<Long> setCrc=new HashSet<Long>();
			try{
			for (int i = 0; i < jsonarr_get.length(); i++) {
				JSONObject jsonLine = jsonarr_get.getJSONObject(i);
				String line=this.getKey(jsonLine);
				
				String value = this.getValue(jsonLine);
				
				CRC32 crc0 = new CRC32();
				crc0.update(line.getBytes("utf-8"));// 中文
				Long mycrc = crc0.getValue();
				boolean isRep = this.returnCrc.contains(mycrc);
				if (isRep) {
					rep_get.incrementAndGet();
				} else {
					cnt_get.incrementAndGet();
				}
				setCrc.add(mycrc);
				// Repeats are emitted once more repeats have been seen in this call than keys were
				// recorded before it; with 40 recorded keys, the 41st repeat hit is added to the
				// page.
				if (!isRep || rep_get.get() > returnCrc.size()) {// 小于返回重复行的时候才跳过
				JSONObject  newObj =new JSONObject();
				newObj.put("pagekey", line);
				newObj.put("pagevalue", value);
				matchLine.add(newObj);
				}

				if (matchLine.size() >= pagesize) {
					return "matchLine.size()>=pagesize";
				}
			}
			return "ok";
			}finally{
				returnCrc.addAll(setCrc);
			}
		}else{
			
			this.isError.set(true);
			this.refError.set(aret1);
			return "code is fail";
		}
	}
	private String getValue(JSONObject jsonLine) {
		if (jsonLine.has("line")){
			return jsonLine.getString("line");
		}else if (jsonLine.has("pagevalue")){
			return jsonLine.getString("pagevalue");
		}else{
			return "";
		}
	}

	/**
	 * Key used for the CRC: the line or pagekey field if present, else all field values ordered by
	 * field name, each followed by a comma, so {"b":"2","a":"1"} gives "1,2,".
	 */
	private String getKey(JSONObject jsonLine) {
		if (jsonLine.has("line")){
			return jsonLine.getString("line");
		}else if (jsonLine.has("pagekey")){
			return jsonLine.getString("pagekey");
		}else{
			ArrayList<String> keys=new ArrayList<String>();
			for(Iterator<?> it=jsonLine.keys();it.hasNext();){
				 Object keyobj= it.next();
				 keys.add(String.valueOf(keyobj));
			}
			Collections.sort(keys);
			StringBuffer sb=new StringBuffer();
			for(String k:keys){
				Object valobj=jsonLine.getString(k);
				sb.append(valobj).append(",");
			}
			return sb.toString();
		}
	}
	
	/**
	 * Rows from fromMore are strings split on \001: the key is the text before the first
	 * separator, and the value is the second field, or "" when there is none.
	 */
	private String getKey(String line){
		return (String.valueOf(line).split("\001")[0]);
	}
	private String getValue(String line){
		String ret[]=String.valueOf(line).split("\001");
		if(ret.length>1){
			return ret[1];
		}else{
			return "";
		}
	}
	
	/**
	 * Requests batches for this session until matchLine holds pagesize rows, the service returns
	 * an empty list, or it reports an error. Whole batches are added, so the page can exceed
	 * pagesize. Repeats are checked against returnCrc, which this method does not extend. Returns
	 * the last raw response.
	 */
	private String fromMore(final ArrayList<JSONObject> matchLine, AtomicLong cnt_get,
			AtomicLong rep_get, long limit) throws UnsupportedEncodingException {
		String ret_export="";
		while(matchLine.size()<this.pagesize){
		ret_export=MoreSqlServlet.moreRequest("ydb_page_session",
				this.reqid, this.strSql, String.valueOf(pagesize), String.valueOf(interviel),
				null, null, null);
		JSONObject jret_export = new JSONObject(ret_export);
		if(jret_export.has("code")&&jret_export.optString("code").equals("0")){
			JSONArray jsonarr_export = jret_export.getJSONArray("list");
			if (jsonarr_export.length() <= 0) {
				return ret_export;
			}
			for (int i = 0; i < jsonarr_export.length(); i++) {
				String line = jsonarr_export.getString(i);
				String line1=this.getKey(line);
				String line2=this.getValue(line);
				CRC32 crc0 = new CRC32();
				crc0.update(line1.getBytes("utf-8"));// 中文
				Long mycrc = crc0.getValue();
				boolean isRep = this.returnCrc.contains(mycrc);
				if (isRep) {
					rep_get.incrementAndGet();
				} else {
					cnt_get.incrementAndGet();
				}

				if (!isRep || rep_get.get() > returnCrc.size()) {// 小于返回重复行的时候才跳过
					JSONObject newjson=new JSONObject();
					newjson.put("pagekey", line1);
					newjson.put("pagevalue", line2);
				matchLine.add(newjson);
				}
			}
	
	}else{
			
			this.isError.set(true);
			this.refError.set(ret_export);
			return ret_export;
		}
		}
		return ret_export;

	}
	
	HashSet<Long> returnCrc=new HashSet<Long>();
	Object lockrow=new Object();
	/**
	 * Builds the JSON for the next page: sizes, page number, repeat and new-row counts for this
	 * page, total recorded keys, elapsed time, and rows as pagekey/pagevalue objects.
	 */
	public String more() throws UnsupportedEncodingException {
		long startTrance_time=System.currentTimeMillis();

		synchronized(lockrow){//同时操作一行
		if(isError.get()){
			return refError.get();
		}
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("code", 0);
		jsonObj.put("requestid", 0);
		jsonObj.put("msg", "success");
		jsonObj.put("pagesize", this.pagesize);
		jsonObj.put("intervel", this.interviel);

		ArrayList<JSONObject> matchLine = new ArrayList<JSONObject>();
		long page=pageatom.incrementAndGet();
		// Every page re-reads from the first row; earlier rows are filtered out by their CRC.
		long limit=page*pagesize;//每次都从头取limit条数，不跳过之前已经查询的
		AtomicLong cnt_get = new AtomicLong(0);
		AtomicLong rep_get = new AtomicLong(0);
		String truefrom="";
		// Once stopped, no fetch is made and the response carries an empty list.
		if(hasStop.get()){
		}else if(limit<=maxLimit){
			truefrom=this.fromSQL(matchLine, cnt_get, rep_get, limit);
			jsonObj.put("getFrom","fromSQLRequest");
		}else{
			truefrom=this.fromMore(matchLine, cnt_get, rep_get, limit);
			jsonObj.put("getFrom","fromExportRequest");
		}
		
		// A fetch that failed replaces the whole response with the stored error text.
		if(isError.get()){
			return refError.get();
		}else{
		jsonObj.put("page", page);
		jsonObj.put("repCnt_get", rep_get.get());//当前页返回重复行数
		jsonObj.put("cnt_get", cnt_get.get());//当前页返回非重复行数
		jsonObj.put("cntcrc_get",returnCrc.size());
		jsonObj.put("timetaken", System.currentTimeMillis()-startTrance_time);
		jsonObj.put("strsql",this.strSql);
		jsonObj.put("testsplit","");
		jsonObj.put("listsize",matchLine.size());
		jsonObj.put("list",matchLine);
		jsonObj.put("debuginfo",truefrom);
		// A short page marks the end, so the caller can stop when hasStop is true.
		if(matchLine.size()<this.pagesize){
			hasStop.set(true);
		}
		jsonObj.put("hasStop",hasStop.get());
		
		return jsonObj.toString();
		}
	}}
}
