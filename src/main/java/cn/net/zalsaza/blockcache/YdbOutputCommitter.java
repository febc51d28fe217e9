/*
 * Applies a table partition's output commit in two phases so that a crash does not lose it. commit
 * writes the request as a length-prefixed UTF-8 JSON file named by the job id under a shared
 * commit directory, applies it, and deletes the file only after success. The first caller also
 * replays leftover records in name order, so a commit cut off by a crash runs again at the next
 * start. Applying takes a lock per table and partition, waits for the partition path to exist,
 * submits an asynchronous SQL command and polls its status, retrying with sleeps until it finishes
 * or the retry limits run out.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class YdbOutputCommitter {
	private static Logger LOG = Logger.getLogger("YdbCommitterAsc");
	private static String COMMIT_DIR = "____ydbcommit";
	public static JSONObject  writeCommitRecord(String jobId, String partionPath,
			JSONObject params) {
		try {
			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			String commitdir = IndexPaths.indexPathOf(COMMIT_DIR);
			fs.mkdirs(new Path(commitdir));			
			
			JSONObject data = new JSONObject();
			data.put("jobid", jobId);
			data.put("partionpath", partionPath);
			// The lock key joins the table name and partition; for example, orders and p3 give
			// orders_p3. Commits to the same partition are therefore serialized in commitByJson.
			data.put("lockkey", params.get("ydb_tablename")+"_"+params.getString("ydb_partion"));
			data.put("params", params);
			// The file body is a four-byte length followed by that many UTF-8 bytes, which matches
			// the read in initCommitter.
			FSDataOutputStream ofile = fs.create(new Path(commitdir,jobId));
			byte[] strb = data.toString().getBytes("utf-8");
			ofile.writeInt(strb.length);
			ofile.write(strb);
			ofile.close();
			return data;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set once startup replay has run, or forced on by waitForInit. commit checks it before
	 * touching any records.
	 */
	public static AtomicBoolean initialized = new AtomicBoolean(false);
	public static Object initLock = new Object();
	public static void initCommitter(){
		synchronized(initLock){
		// Returning here still runs the finally below. initialized is set there on every exit,
		// including failure, so replay is attempted only once per process.
		if(initialized.get()) return;
		LOG.info("YdbOutputCommitter init start");
		try {
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		String commitdir = IndexPaths.indexPathOf(COMMIT_DIR);
		fs.mkdirs(new Path(commitdir));			
		FileStatus all [] = fs.listStatus(new Path(commitdir));
		if(all == null) return;
		ArrayList<String> statuses = new ArrayList<String>();
		for(FileStatus st: all){
			Path pathx = st.getPath();
			String name = pathx.getName();
			// Only names longer than ten characters are replayed; shorter entries are ignored.
			if(name.length() >10){
			  statuses.add(name);
			}
		}
		Collections.sort(statuses);
		LOG.error("YdbOutputCommitter int "+statuses.toString());
		for(String stx: statuses){
			try {
				FSDataInputStream ifs = fs.open(new Path(commitdir,stx));
				byte[] strb = new byte[ifs.readInt()];
				ifs.readFully(strb);;
				ifs.close();
				String data = new String(strb,"utf-8");
				JSONObject data2 = new JSONObject(data);
				commitByJson(data2,"init");
				// A record is deleted only after its replay succeeds. A failed one is logged and
				// stays on disk.
				deleteCommitRecord(stx);
			} catch (Throwable e) {
				LOG.error("YdbOutputCommitter commitByJson",e);
			}
		}
		LOG.info("YdbOutputCommitter init finished");
	} catch (Throwable e) {
		throw sneakyThrow(e);
	}finally{
		initialized.set(true);
	}
		}
	}
	public static void waitForInit(){
		if(initialized.get()) return;	
		int wc = 0;
		// wc counts one-second sleeps. Once it passes 7200, the flag is forced on so callers stop
		// waiting even if init never finished.
		while(!initialized.get()){
		try {
			Thread.sleep(1000);
			LOG.info("YdbOutputCommitter waitInit");
		} catch (InterruptedException ignored) {
			
		}//wait for about 2 hours
		if(wc++ >60*60*2){
			//force init
			initialized.set(true);
			break;
		}
	}	
		
	}
		
	public static void commit(String jobId, String partionPath,
			JSONObject params) {
		// If another thread is mid-replay, this call blocks on initLock until that thread
		// finishes, then returns at once.
		if(!initialized.get()) initCommitter();
		waitForInit();
		// The record is saved before it is applied, so a crash during commitByJson leaves it on
		// disk for replay.
		JSONObject commitRec = writeCommitRecord(jobId, partionPath, params);
		commitByJson(commitRec,"commit");
		deleteCommitRecord(jobId);

	}

	private static ExpiringCache<String,Object> lockMap = null;
	/**
	 * Synchronized so that two threads asking for the same key get the same object while the cache
	 * holds it. Each lookup puts the entry back.
	 */
	public static synchronized Object lockFor(String lockkey){
		if(lockMap == null){
			lockMap = new ExpiringCache<String,Object>(new TimerPools("YdbOutputCommitter_lockkey_timeout"),2*60*60,null);
		}
		Object r= lockMap.get(lockkey);
		if(r== null){
			r= new Object();
		}
		lockMap.put(lockkey, r);
		
		return r;
	}
	public static void  commitByJson(JSONObject record,String from) {
		LOG.info("YdbOutputCommitter commitByJson "+from+"\t" +record.toString());
		synchronized(lockFor(record.getString("lockkey"))){
		String partionPath = record.getString("partionpath");
		String jobId = record.getString("jobid");
		JSONObject params = record.getJSONObject("params");
		// The first check's result is discarded. The loop then sleeps 1.5 times asyncTimeout
		// between checks until the partition path exists, with no upper limit.
		YdbApi.checkPathExists(partionPath, true);
		while(!YdbApi.checkPathExists(partionPath, true)){
			try {
				Thread.sleep( (long)(YdbApi.asyncTimeout*1.5));
				
			} catch (InterruptedException ignored) {
				
			}
		}
		// addIndexSql reads only the returned code and requestid, not the count.
		String stm = "select count(*) from "+params.get("ydb_tablename")+" where ydbpartion='"+params.getString("ydb_partion")+"' and ydbkv='ydbcommit.force.purger.partions:true' "
				+ "and ydbkv='ydb.output.committer:"+jobId+"' "
				+ " and ydbkv='ydb.sqlcommand.waiting:true' "
				+ " and ydbkv='ydb.sql.command:true' "
				+ " and ydbkv='async.run:true' limit 0,10";
		addIndexSql(params,jobId,stm);
		}
		
		
	
	}

	private static void deleteCommitRecord(String jobId) {
		try {
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		String commitdir = IndexPaths.indexPathOf(COMMIT_DIR);
		Path pathx = new Path(commitdir,jobId);
		// A missing record is tolerated, so deleting it twice is harmless.
		if(fs.exists(pathx)){
			fs.delete(pathx,true);
		}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	private static boolean waitForAsync(JSONObject params, String jobId, String stm) {
		try {
			LOG.info("YdbOutputCommitter waitAsync init :" + jobId+","+stm);
		for (int i = 0; i < 600; i++) {
			try {
				SqlQueryParser p = new SqlQueryParser(false);
				p.parseSql(stm, 0L);
				String s = p.execute(false, false, true);
				if (i < 2) {
					LOG.info("YdbOutputCommitter waitAsync:" + jobId
							+ "," + stm + "," + s);
				} else {
					LOG.info("YdbOutputCommitter waitAsync:" + jobId
							+ "," + stm + ","
							+ StringUtils.cutForLog1024(s));
				}
				
				JSONObject re = new JSONObject(s);
				// A non-zero code or an isError flag ends polling with false so that addIndexSql
				// resubmits. isfinish true ends polling with success, and any other result polls
				// again.
				if (!re.optString("code").equals("0")
						|| (re.has("isError") && re.getBoolean("isError"))) {
					LOG.error("YdbOutputCommitter waitAsync: has error "
							+ jobId + "," + stm+"," + s);

					return false;
				}
				if (re.has("isfinish") && re.getBoolean("isfinish")) {
				  return true;
				}
			} catch (Throwable e) {
				// A failure to run or parse the status query also returns false instead of polling
				// again.
				LOG.info("YdbOutputCommitter waitAsync:" + jobId
						+ "," + stm, e);
				HeartBeatRunTimeExceptions.reportException("waitAsync", e);
				return false;
			}
			backoff(i);
		}
		throw new IOException("YdbOutputCommitter strsqlgetStatus timeout"
				+ stm);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static void addIndexSql(JSONObject params, String jobId, String stm) {

		//add async index sql
		long tsx = MillisecondClock.CLOCK.now();
		// Allows up to 600 submissions, each followed by a 30 to 60 second sleep when it did not
		// finish, so a failure surfaces only after at least five hours.
		for(int i =0; i < 600; i++){
		SqlQueryParser p = new SqlQueryParser(false);
		p.parseSql(stm, 0L);
		try {
			String s = p.execute(false, false, true);
			LOG.info("YdbOutputCommitter addindeSql:" + jobId
					+ "," + stm+"," + StringUtils.cutForLog(s));
			JSONObject re = new JSONObject(s);
			// Code 0 means the command was accepted. Its requestid is then polled through a second
			// query.
			if (re.optString("code").equals("0")) {
				// wait for the async request to finish
				String gsql = "select ydbsz_lyn from "+params.get("ydb_tablename")+" where ydbpartion='"+params.getString("ydb_partion")+"' and ydbkv='ydb.debug.output.committer:"+jobId+"' "
						+ "and ydbkv='async.get:"+re.optString("requestid")+"' limit 0,10";
				// A false from waitForAsync, or the exception it throws after its own 600 polls,
				// falls through to the retry sleep and a new submission.
				if(waitForAsync(params, jobId, gsql)){
					return;
				}
			}
		} catch (Throwable e) {
			LOG.error("YdbOutputCommitter addindeSql:" + jobId
					+ "," + stm, e);
			HeartBeatRunTimeExceptions.reportException("addindeSql", e);

		}
		sleepBeforeRetry();	
	}

	long timex = MillisecondClock.CLOCK.now() -tsx;
		LOG.info("YdbOutputCommitter addindeSql finish:ts:" +timex + "," + jobId
				+ "," + stm);
		throw sneakyThrow(new IOException("YdbOutputCommitter addindeSql failed "
				+ jobId + "," + stm));
	}
	private static void backoff(int i) {
		// The base delay grows by 500 ms per poll up to 10 s, and a random amount up to the same
		// again is added. Poll 0 sleeps 0.5 to 1 s; poll 19 and later sleep 10 to 20 s.
		long maxTime = Math.min(500  * (1 +i), 10000);			
		try {
			Thread.sleep((long) (maxTime + Math.random() * (maxTime)));
		} catch (InterruptedException ignored) {

		}
			
	}
	private static void sleepBeforeRetry() {
		// A random pause of 30 to 60 seconds spreads out the resubmissions.
		long maxTime = (long)(30000 +30000*Math.random());
		try {
			Thread.sleep(maxTime);
		} catch (InterruptedException ignored) {

		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
