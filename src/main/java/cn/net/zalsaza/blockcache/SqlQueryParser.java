/*
 * Turns one SQL SELECT, parsed with JSqlParser, into an ordered list of Solr-style parameter
 * arrays (table, paging, sort, facet and stat fields, filter queries, partitions), runs it on a
 * shared pool and reshapes the JSON reply. parseSql must be called first: it fills params,
 * columnNames, aliasNames, schema and errorCode, which executeAsync and the key-remapping helpers
 * all read. Within parseSql the extract steps append to params in a fixed order, and
 * buildFilterQuery resolves the schema from partitions already in params. executeAsync then checks
 * queue load, the split-mode guard and the parse error state before submitting a TimedQueryTask
 * and mapping raw column keys back to aliases. The two static id counters are shared by every
 * instance and are created lazily under prelock.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.QueryCustomParser;
import cn.net.zalsaza.ydb.core.util.QueryOp;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.jdbc.ObjectExpression;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.EditLogTransId;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

public class SqlQueryParser {

	private static Logger log = Logger.getLogger("SqlParser");
	
	
	/**
	 * Captured when the instance is built, so the final log line in executeAsync reports time
	 * since construction next to time since executeAsync began.
	 */
	long startTime = System.currentTimeMillis();

	@Override
	public String toString() {
		// Uses HTML line breaks because this text is sent back to callers in the "debugmsg" field.
		return "<br>\r\n sql=" + this.sql + ",<br>\r\n tablename="
				+ this.tableName + ",<br>\r\n colsAliasNames="
				+ Arrays.toString(aliasNames) + ",<br>\r\n colsNames="
				+ Arrays.toString(columnNames) + ",<br>\r\n params="
				+ this.params + "<br>\r\n";
	}

	
	/**
	 * validateSql rethrows any parse failure, so "ok" is printed only when the sample query parses
	 * and converts to Solr parameters.
	 */
	public static void runSample(String[] args)
	{
		StringBuffer sb = new StringBuffer();
		String split = "";
		for (int i = 0; i < 2048; ++i) {
			sb.append(split).append(i);
			split = ",";
		}

		validateSql("select phonenum as phonenum,usernick as usernick,ydb_sex as ydb_sex,ydb_province as ydb_province,ydb_grade as ydb_grade,ydb_age as ydb_age,ydb_blood as ydb_blood,ydb_zhiye as ydb_zhiye,ydb_earn as ydb_earn,ydb_prefer as ydb_prefer,ydb_consume as ydb_consume,ydb_day as ydb_day,amtdouble as amtdouble,amtlong as amtlong,content as content from ydb_example_shu   where    ydbpartion = '20150811'   and  ydbkv='ydb.apapter.limit:20'  limit 20");

		
		System.out.println("ok");
	}

	/**
	 * Each element is an array whose first entry is the parameter name and the rest are its
	 * values, e.g. ["fq","a:1","b:2"] adds fq twice; a one-entry array adds the name with no
	 * values, and optString turns numbers such as the request id into text.
	 */
	public static ModifiableSolrParams jsonToSolrParams(JSONArray jsons) {
		ModifiableSolrParams solrParams = new ModifiableSolrParams();
		for (int i = 0; i < jsons.length(); ++i) {
			JSONArray json2 = jsons.getJSONArray(i);
			String[] arr2 = new String[json2.length() - 1];
			for (int j = 1; j < json2.length(); ++j) {
				arr2[j - 1] = json2.optString(j);
			}
			solrParams.add(json2.getString(0), arr2);
		}
		return solrParams;
	}

	public ModifiableSolrParams toSolrParams() {
		return jsonToSolrParams(this.params);
	}

	/**
	 * Runs as a non-system request with a fresh, unset "over" flag and iserror false.
	 */
	public String execute(final boolean total, final boolean debug) {
		return execute(total, debug, false);
	}

	public String execute(final boolean total, final boolean debug,final boolean system) {
		AtomicBoolean over = new AtomicBoolean(false);
		return executeAsync(total, debug,system, over,false);
	}

	/**
	 * Builds the response in obj and picks exactly one of four branches: queue overload (code
	 * 301), split-mode block, a successful submit, or an error reply carrying errorCode/errorMsg.
	 */
	@SneakyThrows
	public String executeAsync(final boolean total, final boolean debug, final boolean system,
			AtomicBoolean over,final boolean iserror) {
        
		// Pools must exist before facetQueue is read below.
		ThreadPoolHolder.ensurePools();
		
		// Held in an AtomicLong so the submitted task can share it; the closing log compares it
		// with startTime.
		AtomicLong startTimeA =new AtomicLong( System.currentTimeMillis());
		log.info("execute pending:"+ThreadPoolHolder.facetQueue.size()+"@"+UniqConfig.INSTANCE().requestMaxPral()+"@"+UniqConfig.INSTANCE().requestQueuesize()+",sql"+this.sql);

        final  JSONObject obj = new JSONObject();

        obj.put("requestid", this.getRequestId());
        obj.put("msg", "");
        
        // System requests skip the queue check; others are rejected with code 301 once facetQueue
        // holds more than the configured requestQueuesize.
        if ((!system) &&(ThreadPoolHolder.facetQueue.size()>UniqConfig.INSTANCE().requestQueuesize())){
        	
            obj.put("code", 301);
            obj.put("msg", "目前积累的请求太多了，请稍后:"+ThreadPoolHolder.facetQueue.size()+"@"+UniqConfig.INSTANCE().requestMaxPral()+"@"+UniqConfig.INSTANCE().requestQueuesize());

            obj.put("count",0);
            obj.put("doccount",0);

            if (total) {
                obj.put("totalRecords", 0);
            }

            obj.put("timetaken",0);
            obj.put("list", new ArrayList());

            obj.put("testsplit",
			  "<br><br><br><br><hr>####################################################################<hr><hr><hr><br><br>\r\n");

            obj.put("debugmsg", this.toString());
            log.info("executeJson LinkQueue.over:"+ThreadPoolHolder.facetQueue.size()+",sql"+this.sql);
        }else if (SplitModeGuard.isBlocked(obj)) {

            if (total) {
                obj.put("totalRecords", 0);
            }
            obj.put("count", 0);
            obj.put("doccount", 0);
            obj.put("timetaken", 0);
            obj.put("list", new ArrayList());
        }else if ((this.errorCode == 0) && (obj.getInt("ydbau") == 1)) {

			YdbTimeoutSubmitService facetService = ThreadPoolHolder.getFacetService(system);
			// The task receives this parser, the shared start time and the over/iserror flags; the
			// code then waits on take() and get() for the task's JSON text.
			facetService.submitydb("sqlparser" + this.sql, 3600, new TimedQueryTask(this, startTimeA, over, iserror));
			Future<?> ret = facetService.take();

			String txt = (String) ret.get();
			JSONObject jobj = new JSONObject(txt);
			if (jobj.has("code")) {
				obj.put("code", jobj.get("code"));
			}

			if (jobj.has("networkcode")) {
				obj.put("networkcode", jobj.get("networkcode"));
			}

			// When total is set, the same count is also exposed as totalRecords.
			if (jobj.has("count")) {
				obj.put("count", jobj.get("count"));
				if (total) {
					obj.put("totalRecords", jobj.get("count"));
				}
			}

			if (jobj.has("doccount")) {
				obj.put("doccount", jobj.get("doccount"));
			}

			if (jobj.has("isfinish")) {
				obj.put("isfinish", jobj.get("isfinish"));
			}

			if (jobj.has("isError")) {
				obj.put("isError", jobj.get("isError"));
			}

			if (jobj.has("doccount")) {
				obj.put("doccount", jobj.get("doccount"));
			}

			if (jobj.has("timetaken")) {
				obj.put("timetaken", jobj.get("timetaken"));
			}

			if (jobj.has("msg")) {
				obj.put("msg", jobj.get("msg"));
			}

			// Each returned row is rebuilt with alias names in place of raw column names and the
			// values turned to strings by remapKeys or mergeInto.
			if (jobj.has("list")) {
				JSONArray pojos = new JSONArray();
				JSONArray datas = jobj.getJSONArray("list");

				for (int i = 0; i < datas.length(); i++) {
					JSONObject data = datas.getJSONObject(i);

					JSONObject datac = new JSONObject();
					// A row with neither "groupby" nor "stat" is a plain record and is only
					// remapped.
					if ((!data.has("groupby"))&&(!data.has("stat"))) {
						datac = remapKeys(data);
					} else {
						// The row's "ydballcount" supplies the value for count(*); without it
						// count(*) reports "0".
						String allcouts = "0";
						if (data.has("ydballcount")) {
							allcouts = String.valueOf(data.get("ydballcount"));
						}

						// With total the group keys and stat values are flattened into one object,
						// later keys overwriting earlier ones of the same alias; without total
						// they stay nested under "groupby" and "stat".
						if (total) {
							if (data.has("groupby")) {
								JSONObject groupobj = remapKeys(data
										.getJSONObject("groupby"));
								if (groupobj.length() > 0) {
									this.mergeInto(datac, groupobj);
								}
							}

							if (data.has("stat")) {
								JSONObject statobj = remapKeys(buildStatRow(
										data.getJSONObject("stat"), allcouts));
								this.mergeInto(datac, statobj);
							}

						} else {

							if (data.has("groupby")) {
								JSONObject groupobj = remapKeys(data
										.getJSONObject("groupby"));
								if (groupobj.length() > 0) {
									datac.put("groupby", groupobj);
								}
							}

							if (data.has("stat")) {
								JSONObject statobj = remapKeys(buildStatRow(
										data.getJSONObject("stat"), allcouts));
								datac.put("stat", statobj);
							}

						}
					}
					pojos.put(datac);

				}
				obj.put("list", pojos);

				// Debug output adds the untouched reply text and this parser's description, but
				// only when the reply had a list.
				if (debug) {
					obj.put("testsplit",
							"<br><br><br><br><hr>####################################################################<hr><hr><hr><br><br>\r\n");
					obj.put("rawjson_fordebug", txt);
					obj.put("debugmsg", this.toString());
				}
			}

		} else {
			// A missing "ydbau" flag wins over a parse error and is reported as code 335.
			if (obj.getInt("ydbau") != 1) {
				obj.put("code", 335);
				obj.put("msg", "ydb_" + 335 + "错误");
			} else {
				// errorCode is 406 after a parse failure, 405 when the table schema could not be
				// loaded and 404 when a selected field is missing from the schema.
				obj.put("code", this.errorCode);
				obj.put("msg", this.errorMsg);
			}

			obj.put("count", 0);
			obj.put("doccount", 0);

			if (total) {
				obj.put("totalRecords", 0);
			}
			obj.put("timetaken", 0);
			obj.put("list", new ArrayList());

			obj.put("testsplit",
					"<br><br><br><br><hr>####################################################################<hr><hr><hr><br><br>\r\n");
			obj.put("debugmsg", this.toString());

		}

        long currtime =System.currentTimeMillis();
        log.info("execute:"+(currtime-startTime )+"@"+(currtime-startTimeA.get() )+"\t"+this.sql);
		return obj.toString();
	}

	/**
	 * Walks the selected columns and, for each aggregate of the form func(field), reads that
	 * func's entry from the per-field stat object, e.g. "sum(amt)" yields solr["amt"]["sum"];
	 * columns that are not aggregates are left out, and a field absent from solr makes
	 * getJSONObject throw.
	 */
	public JSONObject buildStatRow(JSONObject solr, String allcount) {

		JSONObject data = new JSONObject();
		for (final String column : this.columnNames) {
			if (column.startsWith("count(")) {
				// Strips "count(" and ")", so "count(*)" gives "*" and uses the row total rather
				// than a stat entry.
				final String fieldName = column.substring(6, column.length() - 1);

				if (fieldName.equals("*")) {
					data.put(column, allcount);
				} else {
					data.put(column, solr.getJSONObject(fieldName)
							.get("count"));
				}

			}

			if (column.startsWith("sum(")) {
				data.put(column, solr
						.getJSONObject(column.substring(4, column.length() - 1))
						.get("sum"));
			}

			if (column.startsWith("max(")) {
				data.put(column, solr
						.getJSONObject(column.substring(4, column.length() - 1))
						.get("max"));
			}
			if (column.startsWith("min(")) {
				data.put(column, solr
						.getJSONObject(column.substring(4, column.length() - 1))
						.get("min"));
			}
			if (column.startsWith("avg(")) {
				data.put(column, solr
						.getJSONObject(column.substring(4, column.length() - 1))
						.get("avg"));
			}
		}
		return data;
	}

	/**
	 * Text substituted for values that YdbDocValues.isNullString flags, e.g. in remapKeys and
	 * mergeInto.
	 */
	public String fallback = "null";

	public String getFallback() {
		return fallback;
	}

	public void setFallback(String fallback) {
		this.fallback = fallback;
	}

	public String valueOrDefault(String txt) {
		if (YdbDocValues.isNullString(txt)) {
			return getFallback();
		} else {
			return txt;
		}
	}

	/**
	 * Produces a new object keyed by alias with string values; the onlyStatMarker key is dropped
	 * because it exists only to force a facet request when the query has stats but no group-by.
	 */
	public JSONObject remapKeys(JSONObject json) {
		JSONObject obj = new JSONObject();
		for (final Iterator iterator = json.keys(); iterator.hasNext();) {
			final String key = String.valueOf(iterator.next());
			if (SqlQueryParser.onlyStatMarker.equals(key)) {
				continue;
			}
			obj.put(this.rawToAlias(key), this.valueOrDefault(json.optString(key)));
		}
		return obj;
	}

	/**
	 * Request ids come from their own counter, separate from idGen; both counters are created on
	 * first use under prelock.
	 */
	static EditLogTransId requestIdGen = null;
	static Object prelock = new Object();

	private static long nextRequestId() {
		synchronized (prelock) {
			if (SqlQueryParser.requestIdGen == null) {
				SqlQueryParser.requestIdGen = new EditLogTransId();
			}
		}
		return SqlQueryParser.requestIdGen.incrementAndGet();
	}

	/**
	 * parseSql stores a positive id here; before that every call draws a new number, so two calls
	 * can return different ids.
	 */
	public long getRequestId() {
		if (this.requestId > 0)
			return this.requestId;

		return SqlQueryParser.nextRequestId();
	}

	static EditLogTransId idGen = null;
	/**
	 * columnNames and aliasNames are parallel arrays filled by extractColumns: index i holds the
	 * raw expression text and the alias of the i-th select item.
	 */
	private String sql;
	public String tableName;
	public String[] aliasNames;
	public String[] columnNames;

	private static long nextSqlId() {
		synchronized (prelock) {
			if (SqlQueryParser.idGen == null) {
				SqlQueryParser.idGen = new EditLogTransId();
			}
		}
		return SqlQueryParser.idGen.incrementAndGet();
	}

	/**
	 * Same renaming and null substitution as remapKeys, but written into an existing object and
	 * without dropping onlyStatMarker.
	 */
	public void mergeInto(JSONObject obj, JSONObject json) {
		for (final Iterator iterator = json.keys(); iterator.hasNext();) {
			final String key = String.valueOf(iterator.next());
			obj.put(this.rawToAlias(key), this.valueOrDefault(json.optString(key)));
		}
	}

	/**
	 * When true, buildFilterQuery loads no schema, so checkFieldExists checks nothing and
	 * buildClause treats every column as non-numeric.
	 */
	public boolean schemaLess = false;

	public SqlQueryParser(final boolean schemaLess) {
		this.schemaLess = schemaLess;
	}

	/**
	 * Ordered list of [name, values...] arrays that parseSql builds and jsonToSolrParams converts;
	 * repeated names add more values to the same parameter.
	 */
	JSONArray params = new JSONArray();

	/**
	 * Runs a full parse with a throwaway parser and then the parameter conversion; only thrown
	 * errors surface, so schema and field errors that only set errorCode (404, 405) pass.
	 */
	public static void validateSql(String sql)
	{

		log.info("validateSql:"+sql);
		try {
		SqlQueryParser sqlPaser = new SqlQueryParser(false);
		// "999" + 9999 gives "9999999", i.e. id 9,999,999; being positive, parseSql neither draws
		// a new id nor sends the syslog record.
		long id = Long.valueOf("999" + 9999);
		sqlPaser.parseSql(sql, id);

		sqlPaser.toSolrParams();

	} catch (Throwable e) {

		log.info("validateSql:"+sql, e);

		throw e;
	}
	}

	/**
	 * Key under which the query id is stored in a JobConf and sent as the first parameter of every
	 * parsed query.
	 */
	public static String globalIdKey = "ydb.sql.global.id";

	/**
	 * Draws a fresh id from idGen and stores it in the job so getSqlId returns it later.
	 */
	public static long initSqlId(final JobConf jobConf) {
		final long id = SqlQueryParser.nextSqlId();
		jobConf.setLong(SqlQueryParser.globalIdKey, id);
		return id;
	}

	/**
	 * A null JobConf or a stored id that is missing or not positive falls back to a new id, so
	 * callers always get a positive number.
	 */
	public static long getSqlId(final JobConf jobConf) {

		if (jobConf == null) {
			return SqlQueryParser.nextSqlId();
		}

		final long realid = jobConf.getLong(SqlQueryParser.globalIdKey, 0);
		if (realid <= 0) {
			return SqlQueryParser.nextSqlId();
		}
		return realid;
	}

	/**
	 * Stays -1 until parseSql assigns the id in use for this query.
	 */
	long requestId = -1;

	/**
	 * Order matters: params start with the id entry, extractTable must precede buildFilterQuery,
	 * which reads the table name and partitions from params to load the schema, and the column
	 * check runs last because only buildFilterQuery assigns schema.
	 */
	@SneakyThrows
	public void parseSql(final String sql, long requestids) {

		long requestid = requestids;
		try {
			// A non-positive caller id means an id is drawn here, and the finally block then logs
			// the parse to syslog.
			if (requestid <= 0) {
				requestid = SqlQueryParser.nextSqlId();
			}

			if (!this.schemaLess) {
			}
			log.info("parse sql:" + sql);
			try {
				this.requestId = requestid;
				this.params.put(Arrays.asList(new Serializable[] { SqlQueryParser.globalIdKey, requestid, }));

				this.sql = sql;
				PlainSelect select = this.parseSelect(String.valueOf(sql));
				this.extractColumns(select);
				this.extractTable(select);
				this.extractPaging(select);
				this.extractSort(select);
				this.extractFacets(select);
				this.buildFilterQuery(select);
				for (String col : this.columnNames) {
					checkFieldExists(col);
				}
			} catch (final Throwable e) {
				// Any failure in parsing or extraction is recorded as code 406 and rethrown
				// wrapped in IOException; the trailing parameters below are then not added.
				errorCode = 406;
				errorMsg = "parse sql error:" + e.toString();
				log.error("parse sql:" + sql, e);
				throw new IOException(e);
			}

			// Every query filters out documents whose higoempty_emptydoc_s field is 1.
			this.params
					.put(Arrays.asList(new String[] { "fq", "-higoempty_emptydoc_s:1" }));

			// Raw names and alias names are sent in the same order so the receiving side can pair
			// them by index.
			final ArrayList<String> colsParme = new ArrayList<String>();
			colsParme.add("ydb.parser.colsrawnames");
			for (String s : this.columnNames) {
				colsParme.add(s);
			}
			this.params.put(colsParme);

			final ArrayList<String> colsAliasParme = new ArrayList<String>();
			colsAliasParme.add("ydb.parser.colsaliasnames");
			for (String s : this.aliasNames) {
				colsAliasParme.add(s);
			}
			this.params.put(colsAliasParme);

			// Queries with no thedate or ydbpartion condition are pointed at the default
			// partition.
			if (!this.hasPartition) {
				ArrayList<String> pars = new ArrayList<String>();
				pars.add("ydb.partions");
				pars.add("ydb_default_partion");
				this.params.put(pars);
			}
		} finally {
			// Runs even when parsing failed, recording the id and a zero time length.
			if (requestids <= 0) {

				Map<String, String> comlex = new LinkedHashMap<String, String>();
				comlex.put("reqid_syn", String.valueOf(requestid));
				comlex.put("timelen_lyn", String.valueOf(0));
				SyslogDataReceiver.enqueue("SQL", "SqlParser", "parser", String.valueOf(sql), comlex);
			}
		}

	}

	int errorCode = 0;
	String errorMsg = "";

	/**
	 * Records, without throwing, a 404 for the field inside the parentheses of a function name,
	 * e.g. "sum(amt)" checks "amt"; it does nothing while schema is null, and names containing
	 * "higoempty" or "*" are skipped, so count(*) and the markers pass.
	 */
	public void checkFieldExists(String fullField) {

		if (this.schema != null) {

			if (fullField.indexOf("higoempty") >= 0) {
				return;
			}
			if (fullField.indexOf("*") >= 0) {
				return;
			}
			String realField = fullField;
			if ((fullField.indexOf("(") >= 0) || (fullField.indexOf(")") >= 0)) {
				realField = fullField.substring(fullField.indexOf("(") + 1, fullField.indexOf(")")).trim();
			}

			if (this.schema.getFieldOrNull(realField) == null) {
				errorCode = 404;
				errorMsg = "can not found field " + fullField + "@" + realField;
			}
		}
	}

	/**
	 * Functions are named by their full text such as "count(*)"; anything else is cast to Column,
	 * so a literal or other expression throws ClassCastException, which parseSql reports as 406.
	 */
	public String expressionName(Expression expr) {
		String value;
		Object column;
		if (expr instanceof Function) {
			column = null;
			value = ((Function) expr).toString();
		} else {
			column = ((Column) expr);
			value = ((Column) column).getColumnName();
		}
		return value;
	}

	/**
	 * "select amt as a, count(*)" gives columnNames [amt, count(*)] and aliasNames [a, count(*)];
	 * a bare * is recorded as allColumnMarker, and an item without an alias uses its own name as
	 * alias.
	 */
	private void extractColumns(final PlainSelect select) {
		if (select != null) {
			final List<String> cols = new ArrayList<String>();
			final List<String> aliasCols = new ArrayList<String>();
			final List<SelectItem> cis = select.getSelectItems();
			for (int i = 0; i < cis.size(); ++i) {
				String name = SqlQueryParser.allColumnMarker;
				String aliasName = null;
				if (cis.get(i) instanceof AllColumns) {
					name = SqlQueryParser.allColumnMarker;
				}
				if (cis.get(i) instanceof SelectExpressionItem) {
					final SelectExpressionItem ei = (SelectExpressionItem) cis
							.get(i);

					name = expressionName(ei.getExpression());
					aliasName = ei.getAlias();
				}
				if ((aliasName == null) || aliasName.isEmpty()) {
					aliasCols.add(name);
				} else {
					aliasCols.add(aliasName);
				}
				cols.add(name);
			}
			this.aliasNames = aliasCols.toArray(new String[aliasCols.size()]);
			this.columnNames = cols.toArray(new String[cols.size()]);
		}
	}

	IndexSchema schema = null;

	/**
	 * The FROM item is cast to Table, so a subquery in FROM throws and becomes a 406 parse error.
	 */
	private void extractTable(final PlainSelect select)   {
		final FromItem fi = select.getFromItem();
		this.tableName = ((Table) fi).getName();
		ArrayList<String> tp = new ArrayList<String>();
		tp.add("ydb.tablename");
		tp.add(this.tableName);
		this.params.put(tp);

	}

	/**
	 * Lets GROUP BY and ORDER BY use aliases: the alias is mapped to its raw expression and every
	 * '*' (and any '@') becomes countAllPlaceholder, e.g. "count(*)" becomes
	 * "count(higoempty_countall_l)".
	 */
	private String aliasToRaw(String str) {
		for (int i = 0; i < this.aliasNames.length; ++i) {
			if (str.equals(this.aliasNames[i])) {
				return this.columnNames[i].replace('*', '@').replaceAll("@",
						SqlQueryParser.countAllPlaceholder);
			}
		}
		return str.replace('*', '@').replaceAll("@",
				SqlQueryParser.countAllPlaceholder);
	}

	/**
	 * Inverse of aliasToRaw: the placeholder is turned back into '*' and the first column with
	 * that text gives the alias; unknown names are returned unchanged.
	 */
	private String rawToAlias(String str) {
		String realstr = str.replaceAll(SqlQueryParser.countAllPlaceholder, "*");
		for (int i = 0; i < this.columnNames.length; ++i) {
			if (realstr.equals(this.columnNames[i])) {
				return this.aliasNames[i];
			}
		}
		return realstr;
	}

	public static String countAllPlaceholder = "higoempty_countall_l";

	/**
	 * Adds the field inside each aggregate to resovers, with count(*) mapped to
	 * countAllPlaceholder, e.g. [sum(amt), count(*), name] adds {amt, higoempty_countall_l};
	 * prefixes are matched in lower case only.
	 */
	public static void collectStatFields(final String[] cols,
			final HashSet<String> resovers) {
		for (final String col : cols) {
			if (col.startsWith("count(")) {
				final String fieldName = col.substring(6, col.length() - 1);
				resovers.add(fieldName.equals("*") ? SqlQueryParser.countAllPlaceholder
						: fieldName);
			}
			if (col.startsWith("sum(")) {
				resovers.add(col.substring(4, col.length() - 1));
			}
			if (col.startsWith("max(")) {
				resovers.add(col.substring(4, col.length() - 1));
			}
			if (col.startsWith("min(")) {
				resovers.add(col.substring(4, col.length() - 1));
			}
			if (col.startsWith("avg(")) {
				resovers.add(col.substring(4, col.length() - 1));
			}
		}
	}

	/**
	 * Group-by columns become facet.field; aggregate fields become facet.cross.fl, with
	 * onlyStatMarker as the sole facet.field when there is no group-by; a query with no aggregates
	 * facets on all selected columns instead.
	 */
	private void extractFacets(final PlainSelect select) {
		final HashSet<String> collections = new HashSet<String>();
		final List<Expression> columns = (List<Expression>) select
				.getGroupByColumnReferences();
		if (columns != null) {
			for (final Expression exp : columns) {

				// A HashSet removes duplicate group-by columns, so the order of facet.field values
				// does not follow the SQL.
				collections.add(aliasToRaw(expressionName(exp)));
			}
		}

		if (collections.size() > 0) {
			final ArrayList<String> result = new ArrayList<String>();
			result.add("facet.field");
			for (final String fl : collections) {
				checkFieldExists(fl);
			}
			result.addAll(collections);
			this.params.put(result);
		}

		final HashSet<String> resovers = new HashSet<String>();
		SqlQueryParser.collectStatFields(this.columnNames, resovers);

		if (resovers.size() > 0) {
			final ArrayList<String> result2 = new ArrayList<String>();
			result2.add("facet.cross.fl");
			result2.addAll(resovers);
			for (final String fl2 : resovers) {
				checkFieldExists(fl2);
			}
			this.params.put(result2);

			if (collections.size() == 0) {
				final ArrayList<String> result_fo = new ArrayList<String>();
				result_fo.add("facet.field");
				result_fo.add(SqlQueryParser.onlyStatMarker);
				this.params.put(result_fo);
			}
		} else {
			final ArrayList<String> result2 = new ArrayList<String>();
			result2.add("facet.field");
			for (final String fl3 : this.columnNames) {
				checkFieldExists(fl3);
			}
			result2.addAll(Arrays.asList(this.columnNames));
			this.params.put(result2);
		}

	}

	private static String onlyStatMarker = "higoempty_foronlystat";
	private static String allColumnMarker = "higoempty_forallcolumn";

	/**
	 * Without a LIMIT clause the query pages from offset 0 with 20 rows.
	 */
	private void extractPaging(final PlainSelect select) {
		String offset = "0";
		String limit = "20";
		final Limit limitObj = select.getLimit();
		if (limitObj != null) {
			offset = String.valueOf(limitObj.getOffset());
			limit = String.valueOf(limitObj.getRowCount());
		}

		this.params.put(Arrays.asList(new String[] { "facet.cross.offset",
				offset }));
		this.params.put(Arrays
				.asList(new String[] { "facet.cross.limit", limit }));
	}

	/**
	 * Writes two parallel arrays in ORDER BY order: the sort fields and a desc flag per field,
	 * "true" for DESC and "false" for ASC.
	 */
	private void extractSort(final PlainSelect select) {
		final List<OrderByElement> orders = select.getOrderByElements();
		if (orders != null) {
			final ArrayList<String> orderby = new ArrayList<String>();
			orderby.add("facet.cross.sort.fl");
			final ArrayList<String> orderbyassc = new ArrayList<String>();
			orderbyassc.add("facet.cross.sort.desc");
			for (final OrderByElement elem : orders) {
				String col = aliasToRaw(expressionName(elem.getExpression()));
				String assc = elem.isAsc() ? "false" : "true";
				// count(*) is sent as "countall(higoempty_countall_l)" rather than its count(...)
				// form.
				if (col.equals("count(" + SqlQueryParser.countAllPlaceholder
						+ ")")) {
					orderby.add("countall(" + SqlQueryParser.countAllPlaceholder
							+ ")");
					orderbyassc.add(assc);
					continue;
				}
				orderby.add(col);
				orderbyassc.add(assc);
			}
			this.params.put(orderby);
			this.params.put(orderbyassc);
		}

	}

	/**
	 * Strips any depth of parentheses, e.g. ((a=1)) becomes a=1.
	 */
	protected Expression unwarp(Expression a) {
		if (a instanceof Parenthesis) {
			return unwarp(((Parenthesis) a).getExpression());
		} else {
			return a;
		}
	}

	/**
	 * Adds filter nodes to json and sets subjson's "filter" to the operator of a; chains of the
	 * same operator share one list, while a switch of operator or a parenthesis opens a nested
	 * subQuery group, e.g. a=1 AND b=2 OR c=3 gives an OR list holding an AND group [a, b] and the
	 * leaf c.
	 */
	public JSONArray buildFilters(Expression a, JSONArray json, JSONObject subjson) throws ParseException {
		if (a == null) {
			return json;
		}
		if ((a instanceof OrExpression) || (a instanceof AndExpression)) {

			subjson.put("subQuery", "1");
			subjson.put("filter", (a instanceof OrExpression) ? "OR" : "AND");

			BinaryExpression binExp = (BinaryExpression) a;

			for (Expression child : new Expression[] { binExp.getLeftExpression(), binExp.getRightExpression() }) {
				if (((child instanceof OrExpression) || (child instanceof AndExpression))
						&& ((child instanceof OrExpression) != (a instanceof OrExpression))) {
					JSONArray child_list = new JSONArray();
					JSONObject child_conf = new JSONObject();
					child_conf.put("subQuery", "1");
					child_conf.put("filter", (child instanceof OrExpression) ? "OR" : "AND");
					child_conf.put("list", child_list);
					json.put(child_conf);
					buildFilters(child, child_list, child_conf);
				} else {
					buildFilters(child, json, subjson);
				}
			}
		} else if (a instanceof Parenthesis) {

			// A parenthesised part always gets its own group, initially AND; the recursive call
			// switches it to OR when the inner expression is an OR.
			JSONArray subjson_list = new JSONArray();
			JSONObject subjson_conf = new JSONObject();
			subjson_conf.put("subQuery", "1");
			subjson_conf.put("filter", "AND");
			subjson_conf.put("list", subjson_list);

			Expression subexpr = unwarp(a);
			json.put(subjson_conf);
			buildFilters(subexpr, subjson_list, subjson_conf);
		} else {

			// Each leaf condition gets its own object, which stays empty when buildCondition only
			// records parameters, as for ydbkv or partitions.
			JSONObject filterJson = new JSONObject();
			buildCondition(a, filterJson);
			json.put(filterJson);
		}

		return json;
	}

	// Invokes a no-argument method by name; any failure yields null.
	private Object call(Object obj, String method) {
		try {
			Method me = obj.getClass().getMethod(method);
			return me.invoke(obj);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits on the given regex and trims each item, removing one leading and one trailing single
	 * quote, e.g. " 'a', 'b'" gives ["a","b"].
	 */
	private JSONArray splitList(String values, String split) {
		String[] arr = values.split(split);
		JSONArray list = new JSONArray();
		for (String s : arr) {
			list.put(s.trim().replaceAll("^'", "").replaceAll("'$", ""));
		}
		return list;
	}

	/**
	 * Set by any thedate or ydbpartion condition; parseSql falls back to the default partition
	 * only when it stays false.
	 */
	boolean hasPartition = false;
	/**
	 * Instance fields, so successive range comparisons on the same column in one query update the
	 * same object, and each one writes into params again.
	 */
	ExportSettings partionParm = new ExportSettings();
	TimeRange timeSetParm = new TimeRange();

	/**
	 * The left side must be a Column or a LongValue; a binary operator gives the operator text and
	 * the right value, taken via getValue or, for a function, its text, while other expressions
	 * such as IN keep their whole text as exps and a null value that String.valueOf turns into
	 * "null".
	 */
	protected ObjectExpression buildCondition(Expression a, JSONObject jsonObj) throws ParseException {
		ObjectExpression exp = new ObjectExpression();

		Object objCore = call(a, "getLeftExpression");
		if (objCore instanceof LongValue) {
			exp.setColumnname(((LongValue) objCore).getStringValue());
		} else {
			exp.setColumnname(((Column) call(a, "getLeftExpression")).getColumnName());
		}

		if (a instanceof BinaryExpression) {

			BinaryExpression tmpexpr = (BinaryExpression) a;
			exp.setExp(tmpexpr.getStringExpression());

			if (tmpexpr.getRightExpression() instanceof Function) {
				exp.setValue(call(tmpexpr.getRightExpression(), "toString"));
			} else {
				exp.setValue(call(tmpexpr.getRightExpression(), "getValue"));
			}

		} else {
			exp.setExp((String) call(a, "toString"));
		}

		JSONObject filterTag = new JSONObject();

		String exps = exp.getExp();
		String columnname = exp.getColumnname();

		String tmpval = String.valueOf(exp.getValue());

		// The value is URL-decoded and must be a JSON array in the [name, values...] form; it is
		// appended to params as is.
		if (columnname.equals("ydbparams")) {

			try {
				params.put(new JSONArray(URLDecoder.decode(tmpval, "utf-8")));
			} catch (final UnsupportedEncodingException e) {
			}

			return exp;

		}

		// 'ydb.apapter.limit:20' becomes the parameter ["ydb.apapter.limit","20"]; only the text
		// between the first and second colon is kept as the value.
		if (columnname.equals("ydbkv")) {

			try {
				String[] kvs = tmpval.split(":");
				params.put(new JSONArray(Arrays.asList(new String[] { kvs[0], URLDecoder.decode(kvs[1], "utf-8") })));
			} catch (final UnsupportedEncodingException e) {
			}

			return exp;

		}

		if (columnname.equals("thedate")) {

			ArrayList<String> pars = new ArrayList<String>();
			pars.add("ydb.partions");
			hasPartition = true;

			// The IN list is cut from the text after " IN ", its outer parentheses are removed and
			// each quoted item becomes a partition name.
			if (exps.indexOf("IN") >= 0) {

				String covns = exps.split(" IN ", 2)[1].replaceAll("^[ ]*\\(", "").replaceAll("\\)[ ]*$", "");

				JSONArray list = splitList(covns, ",");
				for (int i = 0; i < list.length(); ++i) {
					pars.add(list.getString(i));
				}

				this.params.put(pars);
			} else {

				// Range operators are passed to timeSetParm with an inclusive flag (true for >=
				// and <=) and it writes the resulting partitions into params; any other operator
				// lists the comma-separated values as partitions.
				if (exps.trim().equals(">")) {
					this.timeSetParm.setStart(tmpval, false);
					this.timeSetParm.fillPartitions(this.params);
				} else if (exps.trim().equals(">=")) {

					this.timeSetParm.setStart(tmpval, true);
					this.timeSetParm.fillPartitions(this.params);
				} else if (exps.trim().equals("<")) {

					this.timeSetParm.setEnd(tmpval, false);
					this.timeSetParm.fillPartitions(this.params);
				} else if (exps.trim().equals("<=")) {
					this.timeSetParm.setEnd(tmpval, true);
					this.timeSetParm.fillPartitions(this.params);
				} else {
					String[] tmparr = tmpval.split(",");
					for (String s : tmparr) {
						pars.add(s);
					}
					this.params.put(pars);
				}
			}

			return exp;
		}

		// Same pattern as thedate but through partionParm: > and >= go to setSql and < and <= go
		// to setPath, each with the inclusive flag.
		if (columnname.equals("ydbpartion")) {
			hasPartition = true;

			if (exps.trim().equals(">")) {
				this.partionParm.setSql(tmpval, false);
				this.partionParm.writeTo(this.params);
			} else if (exps.trim().equals(">=")) {
				this.partionParm.setSql(tmpval, true);
				this.partionParm.writeTo(this.params);
			} else if (exps.trim().equals("<")) {

				this.partionParm.setPath(tmpval, false);
				this.partionParm.writeTo(this.params);
			} else if (exps.trim().equals("<=")) {
				this.partionParm.setPath(tmpval, true);
				this.partionParm.writeTo(this.params);
			} else {
				ArrayList<String> pars = new ArrayList<String>();
				pars.add("ydb.partions");
				if (exps.indexOf("IN") >= 0) {
					String covns = exps.split(" IN ", 2)[1].replaceAll("^[ ]*\\(", "").replaceAll("\\)[ ]*$", "");

					JSONArray list = splitList(covns, ",");

					for (int i = 0; i < list.length(); ++i) {
						pars.add(list.getString(i));
					}

				} else {
					String[] tmparr = tmpval.split(",");
					for (String s : tmparr) {
						pars.add(s);
					}
				}

				this.params.put(pars);

			}

			return exp;
		}

		// A condition with this value is dropped, letting a query carry placeholder conditions
		// that produce no filter.
		if (tmpval.equals("ydb_ignore_for_input")) {

			return exp;
		}

		{

			// The value starts as a one-item JSON array; normalizeValue later flattens it back to
			// text.
			JSONArray vs = new JSONArray();
			vs.put(tmpval);
			filterTag.put("value", vs);
		}

		if (exps.equals("=")) {
			filterTag.put("operate", QueryOp.EQ);
		} else if (exps.equals("<>")) {
			filterTag.put("operate", QueryOp.NEQ);
		} else if (exps.equals(">=")) {

			filterTag.put("operate", QueryOp.GT_EQ);
		} else if (exps.equals(">")) {

			filterTag.put("operate", QueryOp.GT);
		} else if (exps.equals("<=")) {

			filterTag.put("operate", QueryOp.LT_EQ);
		} else if (exps.equals("<")) {

			filterTag.put("operate", QueryOp.LT);
		} else if (exps.toLowerCase().equals("like")) {

			filterTag.put("operate", QueryOp.CUSTOM_1000);

			if (columnname.equalsIgnoreCase("ydb_raw_query_s")) {
				filterTag.put("value", tmpval);
			} else if (columnname.equalsIgnoreCase("ydb_code_query_s")) {
				try {

					filterTag.put("value",
							URLDecoder.decode(tmpval, "utf-8"));
				} catch (UnsupportedEncodingException e) {
				}

			} else if (tmpval.startsWith("proximity@")) {

				// 'proximity@3@a@b' splits into [proximity, 3, a, b], joins the words as "a b" and
				// builds column_ptyn:"..."~3; a distance of 99999 is sent as ~0.
				String[] tmpse = tmpval.split("@");
				StringBuffer vaout = new StringBuffer();

				String split = "";
				for (int i = 2; i < tmpse.length; ++i) {
					vaout.append(split).append(tmpse[i]);
					split = " ";
				}
				if (tmpse[1].equals("99999")) {
					filterTag.put(
							"value",
							columnname
									+ "_ptyn:\""
									+ StringUtils
											.proximity_forSearch(vaout
													.toString()) + "\"~0");
				} else {
					filterTag.put(
							"value",
							columnname
									+ "_ptyn:\""
									+ StringUtils
											.proximity_forSearch(vaout
													.toString()) + "\"~"
									+ tmpse[1]);
				}

			} else if (tmpval.startsWith("contains@")) {

				// 'contains@x@a@b' targets the field column_x with the joined words, quotes
				// removed and special characters escaped.
				String[] tmpse = tmpval.split("@");
				StringBuffer vaout = new StringBuffer();
				String split = "";
				for (int i = 2; i < tmpse.length; ++i) {
					vaout.append(split).append(tmpse[i]);
					split = " ";
				}
				filterTag.put(
						"value",
						columnname
								+ "_"
								+ tmpse[1]
								+ ":"
								+ escapeTerm(stripQuotes(StringUtils
										.proximity_forSearch(vaout.toString()))));
			} else {
				// SQL '%' is turned into the Lucene wildcard, e.g. name LIKE 'ab%' gives name:ab*.
				filterTag.put(
						"value",
						columnname
								+ ":"
								+ stripQuotes(tmpval.replaceAll("%", "*")));
			}

			// buildClause ignores the key for CUSTOM_1000 and returns the value unchanged, so the
			// column is replaced by a random string.
			columnname = String.valueOf(Math.random());

		} else if (exps.toLowerCase().equals("fq")) {
			filterTag.put("operate", QueryOp.CUSTOM_1000);

			filterTag.put("value", tmpval);

			columnname = String.valueOf(Math.random());

		} else if (exps.indexOf("NOT IN") >= 0) {
			String covns = exps.split("NOT IN")[1].replaceAll("^[ ]*\\(", "")
					.replaceAll("\\)[ ]*$", "");

			filterTag.put("operate", QueryOp.NOT_IN);
			filterTag.put("value", splitList(covns, ","));

		} else if (exps.indexOf("IN") >= 0) {
			String covns = exps.split(" IN ", 2)[1].replaceAll("^[ ]*\\(", "")
					.replaceAll("\\)[ ]*$", "");

			filterTag.put("operate", QueryOp.IN);
			filterTag.put("value", splitList(covns, ","));
		} else {
			// Other operators are stored as they are; buildClause returns null for them unless
			// QueryCustomParser handles them, and the condition is then dropped.
			filterTag.put("operate", exps);
			filterTag.put("value", splitList(tmpval, ","));
		}

		jsonObj.put(columnname, filterTag);
		return exp;
	}

	/**
	 * Anything other than a plain SELECT, such as an update or a union, fails a cast here and is
	 * rethrown unchecked.
	 */
	@SneakyThrows
	public net.sf.jsqlparser.statement.select.PlainSelect parseSelect(
			final String sql) {

		net.sf.jsqlparser.statement.select.Select selectStatement = null;
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		StringReader sr = new StringReader(sql);

		net.sf.jsqlparser.statement.Statement statement = parserManager
				.parse(sr);

		selectStatement = (net.sf.jsqlparser.statement.select.Select) statement;

		PlainSelect s = (PlainSelect) selectStatement.getSelectBody();
		return s;
	}

	/**
	 * The root group defaults to AND and buildFilters may switch it to OR; the tree is serialised
	 * to JSON and converted to query strings once the schema is known.
	 */
	private void buildFilterQuery(final PlainSelect select) throws UnsupportedEncodingException, ParseException {
		Expression fe = unwarp(select.getWhere());

		JSONArray fg = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("subQuery", "1");
		jsonObj.put("filter", "AND");
		jsonObj.put("list", fg);

		JSONArray fjson = buildFilters(fe, fg, jsonObj);

		String tmpvale = fjson.toString();
		if (!this.schemaLess) {

			try {
				// Runs after buildFilters because the WHERE conditions have by then written their
				// ydb.partions entries into params; any failure leaves schema null and sets code
				// 405 without stopping the parse.
				final String[] partionName = YdbUniqPartions.getPartions(this
						.jsonToSolrParams(this.params));
				schema = IndexSchema.INSTANCE(SchemaPaths
						.pathPairFor(this.tableName, partionName));
			} catch (Throwable e) {
				schema = null;

				errorCode = 405;
				errorMsg = "can not found table name " + this.tableName + "\t" + String.valueOf(fe);

			}
		}

		ArrayList<String> queryRet = toSolrQueries(tmpvale, schema);

		ArrayList<String> fqRet = new ArrayList<String>();

		fqRet.add("fq");
		// With an OR root and several clauses all of them go into one fq joined by " OR ", since
		// separate fq values would each have to match; otherwise each clause is its own fq, and an
		// empty WHERE leaves just the name.
		if (queryRet.size() > 0) {
			if ("or".equals(jsonObj.get("filter").toString().toLowerCase()) && (queryRet.size() > 1)) {
				final StringBuffer sb = new StringBuffer();
				String split = "";
				for (final String line : queryRet) {
					sb.append(split).append(line);
					split = " OR ";
				}
				fqRet.add(sb.toString());

			} else {
				fqRet.addAll(queryRet);
			}
		}

		this.params.put(fqRet);
	}

	/**
	 * Recursive: a subQuery node becomes its children's clauses joined by its filter inside
	 * parentheses and is skipped when empty; a leaf object maps each column key to {operate,
	 * value} and produces one clause through normalizeValue and buildClause.
	 */
	public static ArrayList<String> toSolrQueries(String json, IndexSchema schema)
			throws UnsupportedEncodingException {
		ArrayList<String> rest = new ArrayList<String>();
		
		JSONArray json2 = new JSONArray(json.trim());
		
		for (int i = 0; i < json2.length(); i++) {
			JSONObject obj = json2.getJSONObject(i);

			if (obj.has("subQuery")) {

				String filter_type = "AND";
				if (obj.has("filter")) {
					filter_type = obj.getString("filter").toUpperCase();
				}

				JSONArray filter_json = obj.getJSONArray("list");

				final ArrayList<String> tmplist = toSolrQueries(filter_json.toString(), schema);
				if (tmplist.size() == 0) {
					continue;
				}

				if (tmplist.size() == 1) {
					rest.add(tmplist.get(0));
				}

				final StringBuffer sb = new StringBuffer();
				sb.append("(");
				String split = "";
				for (final String line : tmplist) {
					sb.append(split);
					sb.append(line);
					split = " " + filter_type + " ";
				}
				sb.append(")");
				rest.add(sb.toString());

			} else {

				final Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					final String key = iter.next();
					final JSONObject filer = obj.getJSONObject(key);
					final String originalVal = filer.optString("value");

					final String subvalue = normalizeValue(originalVal, filer.getString("operate"));
					final String result = buildClause(filer.getString("operate"), key, subvalue,schema);
					if (result != null) {
						rest.add(result);
					}
				}
			}
		}
		return rest;
	}

	/**
	 * Prefixes each Lucene special character and each space with a backslash, e.g. "a b:c" becomes
	 * "a\ b\:c"; "\\\\" in Java source is two backslashes, which appendReplacement reads as one
	 * literal backslash.
	 */
	public static String escapeQuery(boolean escape, final String inputValue) {

		StringBuffer sb = new StringBuffer();
		String p = "[+\\-&|!(){}\\[\\]^\"~?:(\\) ]";
		Pattern pa = Pattern.compile(p);
		Matcher m = pa.matcher(inputValue);

		while (m.find()) {
			m.appendReplacement(sb, "\\\\" + m.group());

		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Same as escapeQuery but '*' is escaped too, so IN values and contains terms are matched
	 * literally rather than as wildcards.
	 */
	public static String escapeTerm(final String escape) {
		StringBuffer sb = new StringBuffer();
		String p = "[+\\-&|!(){}\\[\\]^\"~?:(\\)* ]";

		Pattern pa = Pattern.compile(p);
		Matcher m = pa.matcher(escape);

		while (m.find()) {
			m.appendReplacement(sb, "\\\\" + m.group());

		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * QueryCustomParser gets the first chance and its non-null result wins; otherwise each
	 * operator maps to a Lucene clause, e.g. GT 5 gives col:{5 TO *} and IN "a,b" gives col:(a OR
	 * b), and unknown operators yield null.
	 */
	private static String buildClause(String operate, String column,
			String value, IndexSchema schema)
			throws UnsupportedEncodingException {

		String qustr = QueryCustomParser.CustFromQuery(operate, column, value,
				schema);
		if(qustr!=null) return qustr;
		
		final boolean neednotEsc = schema == null ? true
				: !YdbDocValues.isNumericField(schema, column);
		if (QueryOp.EQ.equalsIgnoreCase(operate)) {
			return column + ":" + escapeQuery(neednotEsc, value);
		} else if (QueryOp.NEQ.equalsIgnoreCase(operate)) {
			// Spaces become @space@ before escaping for the negation and range forms, while EQ
			// escapes them with a backslash.
			return "-"
					+ column
					+ ":"
					+ escapeQuery(neednotEsc, value.replaceAll(" ", "@space@"));
		} else if (QueryOp.GT.equalsIgnoreCase(operate)) {
			return column
					+ ":{"
					+ escapeQuery(neednotEsc, value.replaceAll(" ", "@space@"))
					+ " TO *}";
		} else if (QueryOp.LT.equalsIgnoreCase(operate)) {
			return column
					+ ":{*"
					+ " TO "
					+ escapeQuery(neednotEsc, value.replaceAll(" ", "@space@"))
					+ "}";
		} else if (QueryOp.GT_EQ.equalsIgnoreCase(operate)) {
			return column
					+ ":["
					+ escapeQuery(neednotEsc, value.replaceAll(" ", "@space@"))
					+ " TO *]";
		} else if (QueryOp.LT_EQ.equalsIgnoreCase(operate)) {
			return column
					+ ":[*"
					+ " TO "
					+ escapeQuery(neednotEsc, value.replaceAll(" ", "@space@"))
					+ "]";
		} else if (QueryOp.IN.equalsIgnoreCase(operate)
				|| QueryOp.NOT_IN.equalsIgnoreCase(operate)) {
			boolean notin = QueryOp.NOT_IN.equalsIgnoreCase(operate);

			String[] vs = value.split(",");
			final StringBuffer sb = new StringBuffer();
			String split = "";
			if (notin) {
				sb.append("-");
			}
			sb.append(column).append(":(");
			for (final String line : vs) {
				sb.append(split);
				sb.append(escapeTerm(line));
				split = " OR ";
			}
			sb.append(")");
			return sb.toString();
		} else if (QueryOp.CUSTOM_1000.equalsIgnoreCase(operate)) {

			return value;

		}
		return null;
	}

	/**
	 * For non-custom operators a JSON array text is joined with commas, and for IN and NOT IN all
	 * whitespace also becomes commas, e.g. ["a b","c"] with IN gives "a,b,c"; CUSTOM_1000 values
	 * are returned untouched.
	 */
	public static String normalizeValue(String value, final String operate) {
		if (!QueryOp.CUSTOM_1000.equals(operate) && value.startsWith("[")
				&& value.endsWith("]")) {
			JSONArray rajson = new JSONArray(value);
			int len = rajson.length();

			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < len; ++i) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(rajson.get(i));
			}

			value = sb.toString();
		}
		if (!QueryOp.CUSTOM_1000.equals(operate)) {
			if (QueryOp.IN.equals(operate) || QueryOp.NOT_IN.equals(operate)) {
				value = value.replaceAll(" ", ",").replaceAll("\t", ",")
						.replaceAll("\r", ",").replaceAll("\n", ",");
			}
		}
		return value;
	}

	/**
	 * Trims and removes every single quote, not only the outer ones.
	 */
	private String stripQuotes(final String phrase) {
		return phrase.trim().replaceAll("'", "");
	}

}
