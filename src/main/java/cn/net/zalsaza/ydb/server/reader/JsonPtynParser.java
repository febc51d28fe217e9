/*
 * Turns one input record into rows of string fields for a target table and partition. init loads
 * which JSON keys also get a value passed through pyy, and which keys feed a combined all_txt
 * column; setReaderMeta can fix the table and partition from a reader path. parse then takes one
 * of two paths. With reader meta, the whole object becomes a single row. Otherwise the object must
 * name its own tablename and ydbpartion and carry rows under list, data, or both. JSON errors and
 * non-JSON input give an unsuccessful result with no rows.
 */
package cn.net.zalsaza.ydb.server.reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.LogRatePool;
import cn.net.zalsaza.ydb.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonPtynParser implements Parser {
	private static final Log LOG = LogFactory.getLog(JsonPtynParser.class.getName());

	/**
	 * Keys whose value is stored twice: as is, and passed through pyy under key + "_" + ext.
	 */
	HashSet<String> pyyName = new HashSet<String>();
	/**
	 * Keys whose values are joined into all_txt; this is used only on the reader-meta path.
	 */
	HashSet<String> pyyAllMatchName = new HashSet<String>();
	String ext = "ptyn";

	@Override
	public void init(String sourcename, ConfigKVget cfg, int batchsize, int batchMaxFreshMs) {
		// Both settings are comma-separated lists, and their entries are added to any already
		// held.
		pyyName.addAll(Arrays.asList(String.valueOf(cfg.get("json.pyy")).split(",")));
		pyyAllMatchName.addAll(Arrays.asList(String.valueOf(cfg.get("json.allmatch")).split(",")));
		Object ext_obj = cfg.get("json.pyy.ext");
		// A missing or empty json.pyy.ext keeps the suffix ptyn.
		this.ext = (ext_obj == null || String.valueOf(ext_obj).isEmpty() ? "ptyn" : String.valueOf(ext_obj));
		LOG.info("ptyn " + pyyName.toString());
	}

	/**
	 * Shows the prefix stripping that parse applies: "sdd{1" prints as "{1".
	 */
	public static void main(String[] args) {
		String json = String.valueOf("sdd{1");
		if (!json.startsWith("{")) {
			int index = json.indexOf("{");
			if (index > 0)
				json = json.substring(index);
		}
		System.out.println(json);
	}

	/**
	 * Each limiter gates its own kind of log line through allowlog: one for parse errors, one for
	 * skipped non-JSON input.
	 */
	private static LogRate logIntervelNormal = LogRatePool.get();
	private static LogRate logIntervelNotJson = LogRatePool.get();

	public String pyy(String input) {
		return StringUtils.proximity_forbuild(input);
	}

	@Override
	public YdbParse parse(Object o) {
		try {
			String json = String.valueOf(o);
			// Text before the first brace is dropped, so "key={...}" becomes "{...}". Input with
			// no brace stays as is and is skipped below.
			if (!json.startsWith("{")) {
				int index = json.indexOf("{");
				if (index > 0)
					json = json.substring(index);
			}
			if (json.startsWith("{")) {
				ArrayList<YdbParseItem> finalr = new ArrayList<YdbParseItem>(8);
				JSONObject jsonObject = new JSONObject(json);

				// Set by setReaderMeta; on this path the table and partition come from the reader
				// path, not from the JSON.
				if (partion_meta != null) {
					JSONObject data = jsonObject;
					HashMap<String, String> dataMap = new HashMap<String, String>();
					Iterator<String> keyiter = data.keys();
					while (keyiter.hasNext()) {
						String key = keyiter.next();
						if (pyyName.contains(key)) {
							// With ext ptyn, a key title yields the two columns title_ptyn and
							// title.
							dataMap.put(key + "_" + ext, pyy(data.optString(key)));
							dataMap.put(key, data.optString(key));
						} else {
							dataMap.put(key, data.optString(key));
						}
					}
					if (pyyAllMatchName.size() > 0) {
						StringBuffer all = new StringBuffer();
						for (String k : pyyAllMatchName) {
							// Puts a space before each value, in the set's iteration order. A key
							// missing from the row appends the text null.
							all.append(" ").append(dataMap.get(k));
						}
						dataMap.put("all_txt", all.toString());
					}

					finalr.add(new YdbParseItem(dataMap, tablename_meta, partion_meta, json.length()));
				} else {
					// getString throws when either field is missing, which lands in the catch and
					// returns failure.
					String tableName = jsonObject.getString("tablename");
					String partion = jsonObject.getString("ydbpartion");
					if (jsonObject.has("list")) {
						JSONArray list = jsonObject.getJSONArray("list");
						int len = list.length();
						for (int i = 0; i < len; ++i) {
							JSONObject data = list.getJSONObject(i);
							HashMap<String, String> dataMap = new HashMap<String, String>();
							Iterator<String> keyiter = data.keys();
							while (keyiter.hasNext()) {
								String key = keyiter.next();
								if (pyyName.contains(key)) {
									dataMap.put(key + "_" + ext, pyy(data.optString(key)));

									dataMap.put(key, data.optString(key));
								} else {
									dataMap.put(key, data.optString(key));
								}
							}
							// Each row's size is an even share of the whole text: 900 characters
							// over 3 items gives 300 each. An empty list adds no rows, so this
							// division is never reached with zero.
							finalr.add(new YdbParseItem(dataMap, tableName, partion, json.length() / len));
						}
					}
					// list and data are checked independently, so one message can yield rows from
					// both. With neither present, parse still succeeds with no rows.
					if (jsonObject.has("data")) {
						JSONObject data = jsonObject.getJSONObject("data");
						HashMap<String, String> dataMap = new HashMap<String, String>();
						Iterator<String> keyiter = data.keys();
						while (keyiter.hasNext()) {
							String key = keyiter.next();
							if (pyyName.contains(key)) {
								dataMap.put(key + "_" + ext, pyy(data.optString(key)));

								dataMap.put(key, data.optString(key));
							} else {
								dataMap.put(key, data.optString(key));
							}
						}
						finalr.add(new YdbParseItem(dataMap, tableName, partion, json.length()));

					}
				}
				return new YdbParse(true, finalr.toArray(new YdbParseItem[finalr.size()]));
			} else {
				if (logIntervelNotJson.allowlog())
					LOG.info("not json so skip " + json);
			}
		} catch (JSONException e) {
			if (logIntervelNormal.allowlog())
				LOG.error("parse error", e);
		}

		// Reached both for text with no brace and for any JSONException.
		return new YdbParse(false, new YdbParseItem[0]);
	}

	private String tablename_meta = null;
	private String partion_meta = null;

	@Override
	public void setReaderMeta(Object meta) {
		if (meta != null) {
			LOG.info("setReaderMeta" + String.valueOf(meta));
			HdfsTxtDataReader.PATH_Split ps = (HdfsTxtDataReader.PATH_Split) meta;
			this.partion_meta = ps.partion;
			this.tablename_meta = ps.tablename;
		}
	}

}
