package cn.net.zalsaza.ydb.handle.more;

import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.YdbSqlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Progressable;

public class YdbMoreTextOutputFormat$YDBWriter implements FileSinkOperator.RecordWriter {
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
	
	

	public YdbMoreTextOutputFormat$YDBWriter(JobConf jc,Path outPath, Progressable progress, int rowSeparator)
			throws IOException {

		YdbMoreTextOutputFormat.LOG.info("YDBWriter init " + Utils.pathToString(outPath));

		this.jc=jc;

		this.outPath = outPath;
		FileSystem fs = outPath.getFileSystem(jc);
		this.outStream = fs.create(outPath,progress);
	
		this.finalRowSeparator = rowSeparator;
		strcallBackUrl=jc.get(YdbMoreTextOutputFormat.CALL_BACK_URL_KEY);
		zklockname=jc.get(YdbMoreTextOutputFormat.CALL_BACK_LOCK_NAME).replaceAll("lock", "zkasync");
		this.batch = jc.getInt(YdbMoreTextOutputFormat.CALL_BACK_BATCH,20);
		this.batchbytes=jc.getInt(YdbMoreTextOutputFormat.CALL_BACK_BATCHBYTES,1048576);
		this.interview_ms=1000L*jc.getInt(YdbMoreTextOutputFormat.CALL_BACK_INTERVEL,1);
		taskid=YdbMoreTextOutputFormat.getTaskId(new String[]{jc.get("mapreduce.task.id","empty")});
		if (taskid == null) {
			taskid = YdbMoreTextOutputFormat.getTaskIdByPath(Utils.pathToString(outPath));
		}
		this.maxRows=UniqConfig.INSTANCE().more_maxReturnRows();
	}


	ArrayList<String> data =new ArrayList<String>();
	AtomicLong datasize = new AtomicLong(0);
	
	long lastSendTs = 0;
	long starttime=System.currentTimeMillis();
	
	AtomicLong rows_total=new AtomicLong(0);
	
	public void write(Writable r) {
		if (r instanceof Text) {
			Text tr = (Text) r;
			rows_total.incrementAndGet();
			datasize.addAndGet(tr.getLength());
			data.add(tr.toString());
		}
		
			// the first batch is sent with a third of the configured row count
			if(datasize.get()>=this.batchbytes||data.size()>Math.max(10, this.isFirst.get()?this.batch/3:this.batch)){
				if(rows_total.get()>=this.maxRows){
					isSkipAll.set(true);
				}
				flushdata();
			}
	}

	
	AtomicBoolean isFirst=new AtomicBoolean(true);
	AtomicBoolean stopall=new AtomicBoolean(false);
	ZookeeperInfo zkInfo=null;
	Object lck=new Object();
	AtomicBoolean isSkipAll=new AtomicBoolean(false);
	public void flushdata() {
		try{
			if(stopall.get()){
				return;
			}
		boolean sendSucc=false;
		
		try {
			long nowtime=System.currentTimeMillis();
			if (batch > 0 && (nowtime - lastSendTs)>interview_ms) {
				lastSendTs = System.currentTimeMillis();
				if (this.isFirst.get()) {
					this.isFirst.set(false);
				}
				try {
					synchronized(lck){
						if(zkInfo ==null){
							zkInfo = new ZookeeperInfo(UniqConfig.INSTANCE().more_zookeeper_ydb_zk());
						}
					}
					
					long gett = System.currentTimeMillis();
					DistributedLock lock=null;
					try{
					lock = new DistributedLock(zkInfo, UniqConfig.INSTANCE().more_zookeeper_ydb_root(), zklockname );
					boolean getlock=lock.tryLock();
					if (getlock) {
						String oldstrcallBackUrl=this.strcallBackUrl;
						oldstrcallBackUrl+=(oldstrcallBackUrl.indexOf("?") > 0?"&":"?");
						
						oldstrcallBackUrl+= "diff="+(System.currentTimeMillis()-starttime);
						oldstrcallBackUrl+= "&ldiff="+(System.currentTimeMillis()-gett);
						oldstrcallBackUrl+= "&datasize="+datasize.get();
						oldstrcallBackUrl+= "&datarows="+data.size();

						String post="jsonlist=" + URLEncoder.encode(new JSONArray(data).toString(), "utf-8")+"&random="+System.currentTimeMillis();
						String ret = YdbSqlUtils.sendPost(oldstrcallBackUrl,post);
						YdbMoreTextOutputFormat.LOG.info("get lock succ send post "+oldstrcallBackUrl+","+this.datasize.get());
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
					
					outStream.write(((Text) rret).getBytes(), 0, ((Text) rret).getLength());
					outStream.write(finalRowSeparator);
				}
			}

		} catch (Throwable e) {
			YdbMoreTextOutputFormat.LOG.error("flushdata", e);
			throw new RuntimeException("flushdata", e);
		}
		} finally {
			data.clear();
			datasize.set(0);
		}
	}

	@SneakyThrows
	public void close(boolean abort) {
		try {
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
