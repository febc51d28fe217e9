/*
 * Hive output format whose writer buffers text rows and posts them in batches to a callback URL
 * from the job configuration. A batch is written to the task's output file only when it was not
 * delivered. Each post is made under a ZooKeeper-based lock named from the job's lock name, at
 * most once per configured interval, and a reply containing stopall turns off all further
 * flushing. The static helpers pull a task number out of part, task or attempt names. The plain
 * getRecordWriter path writes values and drops keys.
 */
package cn.net.zalsaza.ydb.handle.more;

import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;
import org.apache.hadoop.mapred.Reporter;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.YdbSqlUtils;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import lombok.SneakyThrows;
import org.apache.hadoop.io.Text;

@SuppressWarnings("rawtypes")
public class YdbMoreTextOutputFormat<K extends WritableComparable, V extends Writable> extends
		TextOutputFormat<K, V> implements HiveOutputFormat<K, V> {

	static Logger LOG = Logger.getLogger("YdbMoreTextOutputFormat");
	public static String CALL_BACK_URL_KEY = "ydb.output.more.callbak";
	public static String CALL_BACK_BATCH = "ydb.output.more.batch.rows";
	public static String CALL_BACK_INTERVEL = "ydb.output.more.intervel";
	public static String CALL_BACK_BATCHBYTES = "ydb.output.more.batch.bytes";
	public static String CALL_BACK_LOCK_NAME = "ydb.output.more.lockname";

	public FileSinkOperator.RecordWriter getHiveRecordWriter(JobConf jc, Path outPath,
			Class<? extends Writable> valueClass, boolean isCompressed, Properties tableProperties,
			Progressable progress) throws IOException {
		int rowSeparator;
		// line.delim may be a byte number or a literal: "10" parses to 10, while "\n" fails to
		// parse and its first char is used.
		String rowSeparatorString = tableProperties.getProperty("line.delim", "\n");
		try {
			rowSeparator = Byte.parseByte(rowSeparatorString);
		} catch (NumberFormatException e) {
			rowSeparator = rowSeparatorString.charAt(0);
		}
	
		return new YDBWriter(jc,outPath, progress, rowSeparator);
	}

	@Override
	public RecordWriter<K, V> getRecordWriter(FileSystem ignored, JobConf job, String name,Progressable progress)
			throws IOException {
		// Keys are replaced by null, so the text writer outputs only the value.
		return new IgnoreKeyWriter<K, V>( super.getRecordWriter(ignored, job, name, progress));
	}

	/**
	 * Walks from the last path component up through its parents and returns the task id of the
	 * first component that matches, or null when none does.
	 */
	public static String getTaskIdByPath(String dest) {
		Path p0 = new Path(dest);
		while (p0 != null) {
			String path1 = p0.getName();
			String taskid = getTaskId(new String[] { path1 });
			if (taskid != null) {
				return taskid;
			}
			p0 = p0.getParent();
		}
		return null;
	}

	/**
	 * Returns null when no pattern matches and "0" when the matched digits are all zeros, since
	 * stripping leading zeros leaves them empty; "part-00003" gives "3" and "part-00000" gives
	 * "0".
	 */
	public static String getTaskId(String[] dirs) {
		String ret = getTaskIdwithzeroEmpey(dirs);
		if(ret == null){
			return null;
		}else if(ret.isEmpty()){
			return "0";
		}else{
			return ret;
		}
	}

	private static Pattern PART_PATTERN = Pattern.compile("part[-_]*.*[-_](\\d*)");
	
	private static Pattern TASK_PATTERN = Pattern.compile("task_\\d+_\\d+_[^_]*_(\\d*)");
	
	private static Pattern ATTEMPT_PATTERN = Pattern.compile("attempt_\\d+_\\d+[-_]*.*[-_](\\d*)_\\d*");
		
	/**
	 * For each name in turn, tries the part, task and attempt patterns in that order and returns
	 * the first capture with leading zeros removed.
	 */
	private static String getTaskIdwithzeroEmpey(String[] dirs) {
		for(String str:dirs){
		Matcher m = PART_PATTERN.matcher(String.valueOf(str));
		if (m.find()) {
			return m.group(1).trim().replaceAll("^0*", "");
		}

		Matcher m1 = TASK_PATTERN.matcher(String.valueOf(str));
		if (m1.find()) {
			return m1.group(1).trim().replaceAll("^0*", "");
		}
		
		Matcher m2 = ATTEMPT_PATTERN.matcher(String.valueOf(str));
		if (m2.find()) {
			return m2.group(1).trim().replaceAll("^0*", "");
		}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public static class IgnoreKeyWriter<K extends WritableComparable, V extends Writable> implements RecordWriter<K, V> {

		private final RecordWriter<K, V> mWriter;

		public IgnoreKeyWriter(RecordWriter<K, V> writer) {
			mWriter = writer;
		}

		@Override
		public synchronized void write(K key, V value) throws IOException {
			mWriter.write(null, value);
		}

		@Override
		public void close(Reporter reporter) throws IOException {
			mWriter.close(reporter);
		}
	}

	/**
	 * Rows are buffered in data, and every flush empties the buffer whether or not the rows were
	 * posted.
	 */
	public static class YDBWriter implements FileSinkOperator.RecordWriter {
		final int finalRowSeparator;
		final OutputStream outStream;
		final Path outPath;
		final JobConf jc;
		final int maxRows;
		final int batch;
		String taskid;
		final int batchbytes;
		final long interview_ms;
		private String strcallBackUrl;
		private String zklockname;



		public YDBWriter(JobConf jc,Path outPath, Progressable progress, int rowSeparator)
				throws IOException {

			YdbMoreTextOutputFormat.LOG.info("YDBWriter init " + Utils.pathToString(outPath));

			this.jc=jc;

			this.outPath = outPath;
			FileSystem fs = outPath.getFileSystem(jc);
			this.outStream = fs.create(outPath,progress);

			this.finalRowSeparator = rowSeparator;
			strcallBackUrl=jc.get(YdbMoreTextOutputFormat.CALL_BACK_URL_KEY);
			// The configured lock name has "lock" replaced by "zkasync" to name the ZooKeeper
			// lock.
			zklockname=jc.get(YdbMoreTextOutputFormat.CALL_BACK_LOCK_NAME).replaceAll("lock", "zkasync");
			// Defaults are 20 rows per batch, 1048576 bytes per batch and one second between
			// posts.
			this.batch = jc.getInt(YdbMoreTextOutputFormat.CALL_BACK_BATCH,20);
			this.batchbytes=jc.getInt(YdbMoreTextOutputFormat.CALL_BACK_BATCHBYTES,1048576);
			this.interview_ms=1000L*jc.getInt(YdbMoreTextOutputFormat.CALL_BACK_INTERVEL,1);
			// The fallback "empty" matches no pattern, so the task id is then taken from the
			// output path.
			taskid=YdbMoreTextOutputFormat.getTaskId(new String[]{jc.get("mapreduce.task.id","empty")});
			if (taskid == null) {
				taskid = YdbMoreTextOutputFormat.getTaskIdByPath(Utils.pathToString(outPath));
			}
			this.maxRows=UniqConfig.INSTANCE().more_maxReturnRows();
		}


		ArrayList<String> data =new ArrayList<String>();
		AtomicLong datasize = new AtomicLong(0);

		/**
		 * Zero makes the first flush eligible to post at once.
		 */
		long lastSendTs = 0;
		long starttime=System.currentTimeMillis();

		AtomicLong rows_total=new AtomicLong(0);

		/**
		 * Non-Text values are not buffered but still trigger the size check. With batch 20, a
		 * flush happens above max(10, 6) = 10 rows until a post is attempted, then above 20 rows,
		 * or at 1048576 bytes at any time.
		 */
		public void write(Writable r) {
			if (r instanceof Text) {
				Text tr = (Text) r;
				rows_total.incrementAndGet();
				datasize.addAndGet(tr.getLength());
				data.add(tr.toString());
			}

				// the first batch is sent with a third of the configured row count
				if(datasize.get()>=this.batchbytes||data.size()>Math.max(10, this.isFirst.get()?this.batch/3:this.batch)){
					// Once maxRows rows have been seen, undelivered batches are no longer written
					// to the file, though posting continues.
					if(rows_total.get()>=this.maxRows){
						isSkipAll.set(true);
					}
					flushdata();
				}
		}


		AtomicBoolean isFirst=new AtomicBoolean(true);
		/**
		 * Set when the callback replies stopall; flushdata then returns at once and its finally
		 * block drops the buffered rows.
		 */
		AtomicBoolean stopall=new AtomicBoolean(false);
		ZookeeperInfo zkInfo=null;
		Object lck=new Object();
		AtomicBoolean isSkipAll=new AtomicBoolean(false);
		/**
		 * Posts the buffer if the interval has passed and the lock is obtained; otherwise, or on
		 * any send failure, writes the buffer to the output file.
		 */
		public void flushdata() {
			try{
				if(stopall.get()){
					return;
				}
			boolean sendSucc=false;

			try {
				long nowtime=System.currentTimeMillis();
				// lastSendTs is updated before sending, so a failed or lock-less attempt still
				// delays the next one by interview_ms.
				if (batch > 0 && (nowtime - lastSendTs)>interview_ms) {
					lastSendTs = System.currentTimeMillis();
					if (this.isFirst.get()) {
						this.isFirst.set(false);
					}
					try {
						synchronized(lck){
							// The ZooKeeper connection is opened once per writer and reused; lck
							// guards its creation.
							if(zkInfo ==null){
								zkInfo = new ZookeeperInfo(UniqConfig.INSTANCE().more_zookeeper_ydb_zk());
							}
						}

						long gett = System.currentTimeMillis();
						DistributedLock lock=null;
						try{
						lock = new DistributedLock(zkInfo, UniqConfig.INSTANCE().more_zookeeper_ydb_root(), zklockname );
						// Without the lock no post is made, and the rows fall through to the file
						// write.
						boolean getlock=lock.tryLock();
						if (getlock) {
							String oldstrcallBackUrl=this.strcallBackUrl;
							oldstrcallBackUrl+=(oldstrcallBackUrl.indexOf("?") > 0?"&":"?");

							// diff is the time in ms since the writer was created; ldiff is the
							// time in ms since the lock attempt began.
							oldstrcallBackUrl+= "diff="+(System.currentTimeMillis()-starttime);
							oldstrcallBackUrl+= "&ldiff="+(System.currentTimeMillis()-gett);
							oldstrcallBackUrl+= "&datasize="+datasize.get();
							oldstrcallBackUrl+= "&datarows="+data.size();

							// The body is the rows as a URL-encoded JSON array plus a timestamp
							// parameter.
							String post="jsonlist=" + URLEncoder.encode(new JSONArray(data).toString(), "utf-8")+"&random="+System.currentTimeMillis();
							String ret = YdbSqlUtils.sendPost(oldstrcallBackUrl,post);
							YdbMoreTextOutputFormat.LOG.info("get lock succ send post "+oldstrcallBackUrl+","+this.datasize.get());
							// Delivery counts as successful only if the reply contains "success".
							sendSucc=(ret.indexOf("success") >=0 );
							if(ret.indexOf("stopall") >=0 ){
								this.stopall.set(true);
							}
						}else{
							YdbMoreTextOutputFormat.LOG.info("get lock fail so did not post "+this.strcallBackUrl+","+this.datasize.get());
						}
						}finally{
							if(lock!=null){
							lock.unlock();
							}
						}
					} catch (Throwable e) {
						YdbMoreTextOutputFormat.LOG.error("flushdata sendPost", e);
						sendSucc=false;
					}

				}

				// rows that were not delivered to the callback go to the output file
				if ((!sendSucc)&&(!isSkipAll.get())) {
					for (int i = 0; i < data.size(); i++) {
						Writable rret = new Text(data.get(i));

						// getLength bounds the write because the byte array of a Text may be
						// longer than its content.
						outStream.write(((Text) rret).getBytes(), 0, ((Text) rret).getLength());
						outStream.write(finalRowSeparator);
					}
				}

			} catch (Throwable e) {
				YdbMoreTextOutputFormat.LOG.error("flushdata", e);
				// Errors from writing the file are rethrown unchecked, so the task fails.
				throw new RuntimeException("flushdata", e);
			}
			} finally {
				// Clearing here also covers the stopall return and exceptions, so rows are never
				// flushed twice.
				data.clear();
				datasize.set(0);
			}
		}

		@SneakyThrows
		public void close(boolean abort) {
			try {
				// The last partial batch is flushed, and the ZooKeeper connection and output
				// stream are closed even when that flush throws.
				this.flushdata();
			} finally {
				if(zkInfo !=null){
					zkInfo.close();
				}
				zkInfo=null;
				outStream.close();
			}

		}
	}
}
