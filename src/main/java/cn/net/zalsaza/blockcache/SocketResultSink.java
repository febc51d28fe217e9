/*
 * Batches result rows in memory and ships each batch over a socket stream. write fills the rows
 * array under rowLock. When the row or byte limit is reached, sendBatch serializes the filled part
 * with Kryo and submits a SocketSendTask to a one-thread shared pool, keeping at most maxPending
 * sends unfinished. flush and close send the remainder and wait until every send has finished. A
 * failed send leaves its error in errors, and the next sendBatch throws it.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.Storm_Utils;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class SocketResultSink extends LazyWriter {
	private static Logger log = Logger.getLogger("LazyWriterSocket");
	public static void main(String[] args) {
		Object[][] data = new Object[][]{{0,1,2,"888",4}};
		Object[] row = deserialize(serialize(data,data.length))[0];
		System.out.println(Arrays.toString(row));
		
		for(int i=0;i<row.length;i++){
			System.out.println(row[i].getClass());
		}
	}
	
	/**
	 * Only the first length rows are serialized; slots past rowCount may still hold rows from an
	 * earlier batch.
	 */
	public static byte[] serialize(Object[][] obj,int length){
		return KryoSerializer.serialize(Arrays.copyOf(obj, length));
	}
	
	public static Object[][] deserialize(byte[] data){
		return  KryoSerializer.deserialize(data, Object[][].class);
	}
	//缓存最大in  flight size
	private int maxPending = UniqConfig.INSTANCE().lazySocketCount();
	
	private int maxBytes = UniqConfig.INSTANCE().lazySocketbyteSize();
	
	private int maxRows = UniqConfig.INSTANCE().lazySocketSize();
	
	private Object[][] rows = new Object[maxRows][];
	
	DataOutputStream out;
	DataInputStream input;
	final LinkedBlockingQueue<Throwable> errors = new  LinkedBlockingQueue<Throwable>();

	public SocketResultSink(Object sendLock,DataInputStream input,DataOutputStream out){
		// This replaces the sendLock created by its field initializer, so sinks given the same
		// lock take turns on the shared streams.
		this.sendLock = sendLock;
		this.out = out;
		this.input = input;
	}
	
	@Override
	public void open(Path file){
		
	}
	
	int rowCount=0;
	int byteCount=0;
	
	private boolean isFull(){
		return rowCount >= maxRows || byteCount >= maxBytes;
	}
	
	
	@Override
	public void flush(){
		synchronized(this.rowLock){
			sendBatch();
			awaitPending(0);
		}
	}
	
	private static NamedThreadPool.AutoShutdownPool sharedPool= null;
	static Object poolLock = new Object();
	public static NamedThreadPool.AutoShutdownPool getPool(){
		synchronized(poolLock){
			if(sharedPool ==null)sharedPool = NamedThreadPool.createWithNamePoolCache(1,"LazyWriterSocket_POOL");
			return sharedPool;
		}
	}
	
	YdbTimeoutSubmitService<Object> submitter = new YdbTimeoutSubmitService<Object>(getPool());
	Set<Future<Object>>  pending =new HashSet<Future<Object>>();
	/**
	 * Pulls finished sends from submitter and drops them from pending until no more than size
	 * remain; a failed take is logged and the loop goes on.
	 */
	public void awaitPending(int size){
		while(pending.size() > size){
			try {
				Future<Object> fut = submitter.take();
				pending.remove(fut);
			} catch (Throwable e) {
				log.error("waitpending err:",e);
			}
		}
	}
	
	private void sendBatch(){
		try{
		if(rowCount <=0){
			return;
		}
		byte[] data = serialize(rows,rowCount);
		if(data == null || data.length <=0)return ;
		
				if(LogRateHolder.getInstance().socketLog.allowlog()){
					log.info("lazywriter socket send lines:"+rowCount+",bytes:"+byteCount+"@"+data.length);
				}
			 
				// An earlier send failure is surfaced here, before any new data is submitted.
				if(this.errors.size() >0){
					throw  new IOException(this.errors.poll());
				}
				Future<Object> fut = submitter.submitydb("",7200,new SocketSendTask(this, data));
				pending.add(fut);
				awaitPending(this.maxPending);
				// The counters reset only after a successful submit; the rows array is reused and
				// overwritten by the next batch.
				rowCount = 0;
				byteCount = 0;
			}catch(Throwable e){
			throw sneakyThrow(e);
		}
	}
	Object rowLock = new Object();
	Object sendLock = new Object();
	@Override
	public void write(Object[] row,String schema,String table)  {
		synchronized(rowLock){
			rows[rowCount] = row;
			byteCount+= Storm_Utils.sizeof(row);
			rowCount++;
			if(isFull()){
				sendBatch();
			}
			
		}
	}
	
	@Override
	public void close()  {
		flush();
	}

	// 不声明地重新抛出任意异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
