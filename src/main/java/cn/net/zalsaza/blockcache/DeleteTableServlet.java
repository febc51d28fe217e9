/*
 * Runs table truncation and deletion for HTTP requests and for direct calls. doPost registers a
 * DeleteTaskStatus in the shared registry under a random id, submits a background task and replies
 * with JSON at once. For each table, runDeleteTask sends a reader pause and then calls
 * destroyTable repeatedly. destroyTable sends partitions in batches of truncate statements through
 * YdbSqlWait and re-reads the partition stats to see what remains. On success it can delete the
 * table's index and schema directories and issue a purge query. A final forced pass runs if no
 * retry succeeds, and a zero-second pause is always sent at the end.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbSqlWait;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.cluster.YdbTaskInfo.ShardStat;
import com.alipay.bluewhale.core.utils.StormUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class DeleteTableServlet extends HttpServlet {
	private static final long serialVersionUID = 4842677860265375344L;
	private static Logger LOGGER = Logger.getLogger("DeleteTableServlet");

	public static final String[] urlPatterns = new String[] { "/truncatetable" };

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * With no partition names, returns the loader's own map. Otherwise it builds a new map of only
	 * the named partitions that exist, so unknown names are dropped. For example, names {a,x}
	 * against stats {a,b} give {a}.
	 */
	public static HashMap<String, ShardStat> filterShardStats(String dbtable, String[] partions) {
		HashMap<String, ShardStat> allpatitions = ShardStatLoader.getPartitionStats(dbtable);
		if (partions == null || partions.length == 0) {
			return allpatitions;
		}
		HashMap<String, ShardStat> allpatitions2 = new HashMap<String, ShardStat>();
		for (String partion : partions) {
			if (allpatitions.containsKey(partion)) {
				allpatitions2.put(partion, allpatitions.get(partion));
			}
		}
		return allpatitions2;
	}

	// Sends a reader pause command for the given number of seconds.
	public static void pauseReader(int timeout) {

		// The pause is expressed as ydbkv key:value conditions in a count query on y_system_log,
		// with the seconds concatenated into the text.
		String addindeSql = "select count(*) from y_system_log where  ydbkv='ydb.reader.pause:true'"
				+ " and ydbkv='ydb.reader.pause.secs:"
				+ timeout + "' "
				+ " limit 0,10";

		SqlQueryParser sp = new SqlQueryParser(false);
		sp.parseSql(addindeSql, 0);
		// Failures are logged and reported but not rethrown, so a failed pause never stops the
		// delete that follows.
		try {
			String result = sp.execute(false, false, true);
			LOGGER.info("PauseKafka addindeSql:" + addindeSql + "," + StringUtils.cutForLog(result));
		} catch (Throwable t) {
			LOGGER.error("PauseKafka addindeSql:" + addindeSql, t);
			HeartBeatRunTimeExceptions.reportException("addindeSql", t);
		}
	}

	/**
	 * Sends one truncate statement covering all the given partitions and waits through YdbSqlWait
	 * using the second retry setting. The finally block runs even when that statement throws, so
	 * the directory cleanup still happens.
	 */
	public static void truncatePartitions(String id, DeleteTaskStatus status, ArrayList<String> partitions,
			String dbtable, boolean cleanfile) throws Exception {
		try {

			// Builds a quoted, comma-separated list: fix is empty only before the first item, so
			// [p1,p2] becomes 'p1','p2'.
			StringBuffer finalpatitions = new StringBuffer();
			String fix = "";
			for (String p : partitions) {
				finalpatitions.append(fix).append("'").append(p).append("'");
				fix = ",";
			}
			// The truncate, partition delete, waiting and async options are all carried as ydbkv
			// conditions appended to the query.
			String sql = "select count(*) from "
					+ dbtable
					+ " where ydbpartion in ("
					+ finalpatitions
					+ ")"
					+ " and ydbkv='ydbcommit.force.purger.partions:true'"
					+ " and ydbkv='ydb.truncate:true'"
					+ " and ydbkv='ydb.delete.partion:true'"
					+ " and ydbkv='ydb.sqlcommand.waiting:true' "
					+ " and ydbkv='ydb.sql.command:true' "
					+ " and ydbkv='async.run:true'"
					+ " limit 0,10";

			LOGGER.info("truncatePartions " + sql);
			status.setSql(sql);
			YdbSqlWait.runAndWaitFinish(id, status, UniqConfig.INSTANCE().deletetable_retry2(),sql);
		} finally {
			// destroyTable passes its force flag here. Each non-blank partition directory is
			// deleted recursively, but only when the path contains the index directory name after
			// its first character.
			if (cleanfile) {
				for (String p : partitions) {
					if (p != null && !p.trim().isEmpty()) {
						String path = IndexPaths.tablePath(dbtable, p);
						if (path.indexOf(IndexPaths.INDEX_DIR_NAME) > 0) {
							FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
							fs.delete(new Path(path), true);
						}

					}

				}
			}
		}
	}

	/**
	 * Visits every entry in the registry's cache with BufferAppender, producing one HTML fragment
	 * per status.
	 */
	public static String dumpStatus() {
		StringBuffer sb = new StringBuffer();
		DeleteTaskRegistry.getInstance().tasks.forEach(new BufferAppender(sb));
		return sb.toString();
	}

	/**
	 * Synchronous variant. It splits the comma-separated partitions, registers a fresh status,
	 * runs the whole delete in the caller's thread and then marks the stage finished. It returns
	 * true unless an exception propagates.
	 */
	public static boolean deleteTable(String dbtable, String sql, boolean cleanfile_force, String allpartitions_str)
			throws Exception {
		String[] allpartitions = new String[] {};
		if (allpartitions_str != null) {
			allpartitions = Utils.split(allpartitions_str, ",");
		}
		String id = UUID.randomUUID().toString();
		DeleteTaskStatus status = new DeleteTaskStatus();
		DeleteTaskRegistry.getInstance().tasks.put(id, status);
		runDeleteTask(id, status, dbtable, sql, cleanfile_force, allpartitions);
		status.setStage("finish@" + sql);
		return true;

	}

	/**
	 * The 600-second pause is sent before any truncation, and the finally block always sends a
	 * 0-second pause, even when the forced pass throws.
	 */
	static boolean runDeleteTask(String id, DeleteTaskStatus status, String dbtable, String sql,
			boolean cleanfile_force, String[] allpartitions) throws Exception {
		try {
			DeleteTableServlet.pauseReader(600);
			// When partitions are named, cleanfile is turned off, so a partial delete never
			// removes the table-wide index and schema directories.
			boolean cleanfile = cleanfile_force;
			if (allpartitions.length > 0) {
				cleanfile = false;
			}
			status.setStage(dbtable + "@" + sql);
			boolean truncateOK = false;
			// Makes up to deletetable_retry1 attempts. It sleeps 15 seconds only after an attempt
			// that returns false; a throw is logged and the next attempt starts at once.
			for (int retry = 0; retry < UniqConfig.INSTANCE().deletetable_retry1(); ++retry) {
				try {
					// Puts the status again on each attempt so the entry is present in the
					// expiring cache for the whole run.
					DeleteTaskRegistry.getInstance().tasks.put(id, status);
					truncateOK = DeleteTableServlet.destroyTable(id, status, dbtable, cleanfile, allpartitions, false);
					if (truncateOK) {
						break;
					}
					Thread.sleep(15000);
				} catch (Throwable t) {
					LOGGER.error("clean", t);
				}
			}
			// The forced pass cannot return false. It also deletes partition directories, and its
			// exceptions are not caught here.
			if (!truncateOK) {
				DeleteTaskRegistry.getInstance().tasks.put(id, status);
				DeleteTableServlet.destroyTable(id, status, dbtable, cleanfile, allpartitions, true);
			}
		} finally {
			DeleteTableServlet.pauseReader(0);
		}
		return true;
	}

	/**
	 * The response reports only whether submission worked: code 0 with the query string, or code 1
	 * with the error text. The delete itself finishes later in the pool.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("remote host: " + req.getRemoteHost() + ", remote port: " + req.getRemotePort() + ", remoteAddr: "
				+ req.getRemoteAddr());
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");

		final String id = UUID.randomUUID().toString();
		final DeleteTaskStatus status = new DeleteTaskStatus();
		DeleteTaskRegistry.getInstance().tasks.put(id, status);

		final String[] dbtables = Utils.split(req.getParameter("tablename"), ",");
		String[] allpartitions = new String[] {};
		if (req.getParameter("partions") != null) {
			allpartitions = Utils.split(req.getParameter("partions"), ",");
		}
		final String[] allpartitions2 = allpartitions;
		// String.valueOf turns a missing parameter into "null", so only the exact value "true"
		// enables forced file cleanup.
		final boolean cleanfile_force = String.valueOf(req.getParameter("isforce")).equals("true");

		// The decoded query string serves only as a label in the status stage and in logs.
		final String sql = req.getQueryString() != null ? URLDecoder.decode(req.getQueryString(), "UTF-8") : req
				.getQueryString();
		JSONObject reqtry = new JSONObject();
		try {
			reqtry.put("code", 0);
			reqtry.put("queryString", sql);
			ThreadPoolHolder.getFacetService(false).submitydb("sparksql_drop",
					604800, new DeleteTableTask(this, dbtables, id, status, sql,
							cleanfile_force, allpartitions2));
		} catch (Throwable e) {
			reqtry.put("code", 1);
			reqtry.put("msg", StormUtils.stringify_error(e));
			LOGGER.error("sql:" + sql, e);
		}

		resp.setContentType("application/json; charset=UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(reqtry.toString());
	}

	// Returns false while partitions are left and force is not set.
	public static boolean destroyTable(String id, DeleteTaskStatus status, String dbtable, boolean cleanfile,
			String[] allpartitions_str, boolean force) throws Exception {
		// Partition names are collected and flushed once the batch exceeds 10, so each statement
		// holds 11 names. For example, 25 partitions are sent as 11, 11 and then 3.
		HashMap<String, ShardStat> allpatitions = filterShardStats(dbtable, allpartitions_str);
		ArrayList<String> partitions = new ArrayList<String>();
		for (HashMap.Entry<String, ShardStat> entry : allpatitions.entrySet()) {
			partitions.add(entry.getKey());
			if (partitions.size() > 10) {
				DeleteTableServlet.truncatePartitions(id, status, partitions, dbtable, force);
				partitions.clear();
			}
		}
		if (partitions.size() > 0) {
			DeleteTableServlet.truncatePartitions(id, status, partitions, dbtable, force);
			partitions.clear();
		}
		// Stats are loaded again after truncation, so the map now holds only the partitions that
		// still exist.
		allpatitions = filterShardStats(dbtable, allpartitions_str);

		if (allpatitions.size() > 0 && force != true) {
			LOGGER.info("doDestory retry " + allpatitions.toString());
			return false;
		}
		// Table-wide cleanup is skipped unless cleanfile is set. Each directory is deleted only if
		// its path contains the table name after the first character.
		if (cleanfile) {
			Path schemapath = SchemaPaths.schemaPath(dbtable);
			Path tindex = IndexPaths.baseTablePath(dbtable);
			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			if (tindex.toString().indexOf(dbtable) > 0) {
				LOGGER.info("doDestory indexpath:" + tindex.toString());
				fs.delete(tindex, true);
			}
			if (schemapath.toString().indexOf(dbtable) > 0) {
				LOGGER.info("doDestory schemabase:" + schemapath.toString());
				fs.delete(schemapath, true);
			}
			
			// The schema purge request is sent on the default partition. Its failures are logged
			// at info level and do not change the true result.
			String createIndexSql = "select count(*) from y_system_log where " 
			+ "ydbpartion='ydb_default_partion' "
					 + " and ydbkv='ydbcommit.force.purger.partions:true'"
								+ " and ydbkv='ydb.hdfs.schema.purger:true' "
								+ " and ydbkv='ydb.sqlcommand.waiting:true' "
								+ " and ydbkv='ydb.sql.command:true' "
									+ " limit 0,10";
				SqlQueryParser sp = new SqlQueryParser(false);
				sp.parseSql(createIndexSql, 0);
				try {
					SqlQueryParser.validateSql(createIndexSql);
					String re = sp.execute(false, true);
					LOGGER.info("doDestory purger:" + re.toString());
				} catch (Throwable e) {
					LOGGER.info("doDestory purger:", e);
				}
		}

		return true;
	}

}
