/*
 * Runs one paged SQL session. start submits a background job that inserts the query's result into
 * a partition of the table named after reqid. Callbacks push result rows into an in-memory queue
 * through putJsonList, and clients pull pages of them through more. Rows still queued when the
 * insert ends are flushed to a file in the session directory. Once isfinish is set and the queue
 * is empty, more serves the remaining rows line by line from that directory's files through
 * readLine, and deletes the directory when they run out.
 */
package cn.net.zalsaza.ydb.handle.more;

import cn.net.zalsaza.blockcache.SparkSqlRunner;
import cn.net.zalsaza.blockcache.ThreadPoolHolder;
import cn.net.zalsaza.ydb.handle.YdbHttpMaster;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;

public class MoreSession {

	static Logger LOG = Logger.getLogger("MoreSession");
	final String reqid;
	final String strSql;
	final int pagesize;
	final int interviel;
	final boolean isAsync;
	/**
	 * Set when the background job ends, with or without error, or by start when the session
	 * directory already exists; it switches more from the queue to the files.
	 */
	AtomicBoolean isfinish = new AtomicBoolean(false);
	/**
	 * Filled by putJsonList and cleared by stop, both under lock; drained by more and by the job's
	 * final flush.
	 */
	LinkedBlockingQueue<String> rows = new LinkedBlockingQueue<String>();

	String tablename;

	public MoreSession(String tablename, String reqid, String strSql, int pagesize, int interviel, boolean isAsync) {
		super();
		this.reqid = reqid;
		this.strSql = strSql;
		this.pagesize = pagesize;
		this.interviel = interviel;
		this.isAsync = isAsync;
		this.tablename = tablename;
	}

	/**
	 * Once set, putJsonList answers stopall, and a job still running deletes the session directory
	 * after its insert.
	 */
	AtomicBoolean isstop = new AtomicBoolean(false);

	/**
	 * Clearing under lock stops a concurrent putJsonList from adding rows after the clear. The
	 * directory is deleted here only if the job has already finished; otherwise the job deletes it
	 * after it sees isstop.
	 */
	public void stop() {
		isstop.set(true);
		synchronized (lock) {
			rows.clear();
		}
		if (isfinish.get()) {
			cleanSessionPath();
		}
	}

	/**
	 * Holds the runner's raw result when its code is not "0"; once isError is set, more returns
	 * this text on every call.
	 */
	AtomicReference<String> refError = new AtomicReference<String>("");
	AtomicBoolean isError = new AtomicBoolean(false);

	/**
	 * The partition directory ydbsession=<reqid> under the base path, which matches the partition
	 * the insert writes.
	 */
	final Path getSessionPath() {

		return new Path(getBasePath(), "ydbsession=" + reqid);

	}

	private Path getBasePath() {
		String string = UniqConfig.INSTANCE().getString(UniqConfig.YDB_PARSER_CLASS_PATH, "/data/zalsaza/ydb/rawdata");
		return new Path(string, tablename);
	}

	public void start() throws IOException {
		// An existing directory holds output from an earlier run, so no job is submitted and more
		// reads straight from the files.
		if (HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache()).exists(getSessionPath())) {
			isfinish.set(true);
		} else {
			ThreadPoolHolder.getMoreRequestService().submitydb("more_sql_servlet", 60 * 60 * 24 * 7, new Callable<String>() {
				public String call() {
					try {
						String host = YdbHttpMaster.get();

						String callbackUrl = "http://" + host + "" + MoreSqlServlet.PATH[0] + "?reqid=" + reqid;
						// Batch size is 0 for async sessions, otherwise three pages capped at 256
						// rows (pagesize 20 gives 60, pagesize 100 gives 256). The callback URL
						// carries reqid, so callbacks reach this session.
						String[] ss =  {
								"set " + YdbMoreTextOutputFormat.CALL_BACK_BATCH + "=" + (isAsync ? "0" : Math.min(pagesize * 3, 256)),
								"set " + YdbMoreTextOutputFormat.CALL_BACK_URL_KEY + "=" + callbackUrl,
								"set " + YdbMoreTextOutputFormat.CALL_BACK_INTERVEL + "=" + interviel,
								"set " + YdbMoreTextOutputFormat.CALL_BACK_LOCK_NAME + "=zksession" + reqid };
						String insertSql = "insert into table " + tablename + "  partition(ydbsession='" + reqid + "') " + strSql;
						String result = SparkSqlRunner.executeSql(false, ss, insertSql, System.currentTimeMillis());
						JSONObject object = new JSONObject(result);
						// Any result without a code of "0" marks the session as failed.
						if (!(object.has("code") && object.optString("code").equals("0"))) {
							isError.set(true);
							refError.set(result);
						}
						// stop skips the delete while the job is running, so the job deletes the
						// output itself.
						if (isstop.get()) {
							cleanSessionPath();
						}
						// Counts the flushed rows for the log line.
						long ll = 0l;

						// The byte written after each row is the newline character, so the flushed
						// file holds one row per line for readLine.
						int asInt;
						try {
							asInt = Byte.parseByte("\n");
						} catch (NumberFormatException e) {
							asInt = "\n".charAt(0);
						}
						FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
						// Queued rows are written to queue.flush.txt in the session directory. The
						// loop ends after the first 200 ms poll that returns nothing. Flush errors
						// are reported, not thrown.
						try {
							OutputStream out = fs.create(new Path(getSessionPath(), "queue.flush.txt"));
							while (true) {
								String r = rows.poll(200, TimeUnit.MILLISECONDS);
								if (r == null) {
									break;
								} else {
									ll++;
									Text t = new Text(r);
									out.write(t.getBytes(), 0, t.getLength());
									out.write(asInt);
								}
							}
							out.close();
							LOG.info("flush to hdfs " + ll + " " + insertSql);

						} catch (Throwable e1) {
							LOG.info("flush to hdfs " + insertSql, e1);
							HeartBeatRunTimeWarnExceptions.reportException("flush_to_hdfs", e1);

						}

						return result;
					} finally {
						// Setting isfinish in finally lets more switch to file reading even when
						// the insert throws.
						isfinish.set(true);
					}
				}

			});
		}
	}

	Object lock = new Object();

	/**
	 * Rejects the whole batch with deny once the queue already holds more than min(pagesize*10,
	 * 2048) rows; with pagesize 20 that limit is 200. The check runs before this batch is added,
	 * so one batch can take the queue past the limit.
	 */
	public String putJsonList(String jsonarray) throws InterruptedException {
		synchronized (lock) {
			if (isstop.get()) {
				return "stopall";
			}
			if (this.rows.size() > Math.min((pagesize * 10), 2048)) {
				return "deny";
			}

			JSONArray jsonArray = new JSONArray(jsonarray);

			for (int i = 0; i < jsonArray.length(); i++) {
				this.rows.put(jsonArray.getString(i));
			}
			return "success";
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		LOG.info("sparkSql " + " " + "cleanSessionPath " + " ");
		cleanSessionPath();
	}

	/**
	 * Failures are reported and logged, never thrown. After deleting this session's directory, it
	 * also clears old files under the base path whose names match the ydbsession and hive-staging
	 * patterns.
	 */
	public void cleanSessionPath() {
		try {
			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			Path sessionPath = getSessionPath();
			LOG.info("cleanSessionPath " + sessionPath);
			if (fs.exists(sessionPath)) {
				fs.delete(sessionPath, true);
			}
			HadoopUtil.cleanHistoryFile(fs, getBasePath(), 60 * 60 * 24 * 7, ".*ydbsession.*");

			HadoopUtil.cleanHistoryFile(fs, getBasePath(), 60 * 60 * 24 * 2, ".*hive-staging_hive.*");

		} catch (Throwable e) {
			HeartBeatRunTimeWarnExceptions.reportException("more_error", e);
			LOG.error("sparkSql " + " " + "cleanSessionPath " + " ", e);
		}

	}

	/**
	 * Incremented once for each page returned with code 0.
	 */
	AtomicLong page = new AtomicLong(0);
	Object lockrow = new Object();

	/**
	 * Calls are serialized by lockrow so two pages never take rows at the same time. For an async
	 * session whose job is still running, it returns code 2 with an empty list.
	 */
	public String more() throws InterruptedException {
		synchronized (lockrow) {
			if (isError.get()) {
				return refError.get();
			}
			long s = System.currentTimeMillis();
			ArrayList<String> arrayList = new ArrayList<String>();
			if (isAsync && !isfinish.get()) {
				JSONObject object = new JSONObject();
				object.put("code", 2);
				object.put("page", 0);
				object.put("requestid", 0);
				object.put("msg", "job isn`t finish please wait");
				object.put("pagesize", pagesize);
				object.put("intervel", interviel);
				object.put("timetaken", System.currentTimeMillis() - s);
				object.put("sessionpath", getSessionPath());
				object.put("strsql", strSql);
				object.put("testsplit", "");
				object.put("list", arrayList);
				return object.toString();
			} else {
				JSONObject object = new JSONObject();
				object.put("code", 0);
				object.put("page", page.incrementAndGet());
				object.put("requestid", 0);
				object.put("msg", "success");
				object.put("pagesize", pagesize);
				object.put("intervel", interviel);
				object.put("queuestoresize", rows.size());
				HashMap<String, Long> sourcemap = new HashMap<String, Long>();

				long fromqueue = 0l;
				// Loops until pagesize rows are collected. While rows can still arrive, an empty
				// 200 ms poll just retries, so a page waits for rows or for the job to end. Only
				// running out of files breaks early, giving a short or empty page.
				do {
					// The files are read only when the job is done and the queue is empty, so
					// queued rows are always served first.
					if (isfinish.get() && rows.size() <= 0) {
						String readLine = readLine(sourcemap);
						if (readLine == null) {
							cleanSessionPath();
							break;
						}
						object.put("isfromHdfs", "true");
						arrayList.add(readLine);
					} else {
						String poll = rows.poll(200, TimeUnit.MILLISECONDS);
						if (poll != null) {
							object.put("isfromQueue", "true");
							arrayList.add(poll);
							fromqueue++;
						}
					}

				} while (arrayList.size() < pagesize);
				// sourcemap holds a row count for each file read plus the count taken from the
				// queue.
				sourcemap.put("fromqueue", fromqueue);
				object.put("timetaken", System.currentTimeMillis() - s);
				object.put("sourcemap", sourcemap);
				object.put("sessionpath", getSessionPath());
				object.put("strsql", strSql);
				object.put("testsplit", "");
				object.put("list", arrayList);

				return object.toString();
			}

		}
	}

	/**
	 * 辅助对象 lock_file
	 */
	private Object lock_file = new Object();
	/**
	 * 链表对象
	 */
	private LinkedBlockingQueue<Path> listfiles = null;
	/**
	 * 输入流
	 */
	private FSDataInputStream in = null;

	/**
	 * 一行一行的数据
	 */
	private BufferedReader bf = null;
	private String currentFile = "";

	/**
	 * On the first call, lists the plain files in the session directory, skipping names starting
	 * with _, then reads them in turn. Returns null when every file is used up. A missing
	 * directory raises an IOException, which is rethrown unchecked. A read error drops the current
	 * reader and moves on to the next file.
	 */
	private String readLine(HashMap<String, Long> map) {
		try {
			synchronized (lock_file) {
				if (listfiles == null) {
					listfiles = new LinkedBlockingQueue<Path>();
					// 获取hdfs
					FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
					Path sessionPath = getSessionPath();
					if (!fs.exists(sessionPath)) {
						throw new IOException("can not found path:" + sessionPath);
					}
					for (FileStatus status : fs.listStatus(sessionPath)) {
						if (!status.isDirectory() && !status.getPath().getName().startsWith("_")) {
							listfiles.add(status.getPath());
						}
					}

				}
				while (true) {
					if (in == null || bf == null) {
						Path poll = listfiles.poll();
						if (poll == null) {
							return null;
						} else {
							currentFile = Utils.pathToString(poll);
							in = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache()).open(poll);
							bf = new BufferedReader(new InputStreamReader(in));
						}
					}
					try {
						String line = bf.readLine();
						if (line == null) {
							bf.close();
							in.close();
							in = null;
							bf = null;
							continue;
						}
						// Adds one to the row count kept for the current file in the caller's map.
						Long aLong = map.get(String.valueOf(currentFile));
						if (aLong == null) {
							aLong = 0l;
						}
						map.put(currentFile, ++aLong);
						return line;
					} catch (Throwable e) {
						HeartBeatRunTimeWarnExceptions.reportException("moreerror", e);
						LOG.error("readline " + " ", e);
						bf = null;
						in = null;
					}
				}

			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Rethrows the given throwable unchanged, without wrapping checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
