/*
 * Hands rows from a writing thread to a reading thread through a bounded queue of LazyWriterBlock
 * batches. write fills writeBlock; when the block rejects a row, write enqueues it and starts a
 * fresh block. read drains readBlock and then takes the next block from the queue. finish enqueues
 * the last block and then the shared finishBlock marker, after which read returns null. stop makes
 * current and later enqueues throw, and lets a waiting reader give up with null.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class StreamContext extends LazyWriter{
	private static Logger logger = Logger.getLogger("LazyWriterQueue");
	private int lineCapacity = UniqConfig.INSTANCE().lazyqueueSize();;
	private int queueCapacity = UniqConfig.INSTANCE().lazyqueueCount();
	private int byteCapacity = UniqConfig.INSTANCE().lazyqueuebyteSize();;
	/**
	 * Shared by all instances and matched only by identity; it is never read and only marks the
	 * end of the stream.
	 */
	private static LazyWriterBlock finishBlock = new LazyWriterBlock(1,1024*10); //没有写入就完成的情况
	private LazyWriterBlock readBlock = new LazyWriterBlock(lineCapacity,byteCapacity);
	private LazyWriterBlock writeBlock = new LazyWriterBlock(lineCapacity ,byteCapacity);
	
	private LinkedBlockingQueue<LazyWriterBlock> blockQueue;
	private Object readLock = new Object();
	private Object writeLock = new Object();
	private AtomicLong readCount = new AtomicLong(0);
	private AtomicLong writeCount = new AtomicLong(0);
	
	
	public StreamContext(){
		blockQueue = new LinkedBlockingQueue<LazyWriterBlock>(queueCapacity);
	}
	
	@Override
	public void open(Path file){
		
	}
	/**
	 * While stopped, getPosition reports this fixed large value instead of the writer's own
	 * position.
	 */
	private  AtomicLong stoppedCount = new AtomicLong(1000000000);
	@Override
	public AtomicLong getPosition() {
		if(stopped.get()){
			return stoppedCount;
		}
		return super.getPosition();
	}
	
	
	AtomicBoolean stopped = new AtomicBoolean(false);
	private Object[] takeRecords() throws IOException{
		
		try{
			LazyWriterBlock block = blockQueue.poll(1,TimeUnit.SECONDS);	 //1秒快速尝试
			if(block != null){
				if(finishBlock == block){
					//不是一个有效Block
					logFinish("FINISH_TAG");
					return null;
				}
				// An empty block, such as the one finish enqueues when nothing was written after
				// the last full block, gives null here, and the code falls through to keep
				// polling.
				this.readBlock = block;
				Object[] result = readBlock.read();
				if(result!=null){
					// Only the first row of each block passes through here, so readCount counts
					// blocks reached rather than rows.
					readCount.incrementAndGet();
					return result;
				}
			}
		}catch(InterruptedException e1){
		}
		while(true){
		try{
			LazyWriterBlock block = blockQueue.poll(1,TimeUnit.SECONDS);	 //1秒快速尝试
			if(block == null){
				for(int i = 0; i< 7200;i++){ //最长寻找2小时
					if(stopped.get())return null;
					block = blockQueue.poll(1,TimeUnit.SECONDS);	 
					if(block!=null){
						break;
					}
				}
				if(block == null){
					throw new IOException("read timeout");
				}
			}
			
			if(finishBlock == block){
				///不是一个有效Block
				logFinish("FINISH_TAG");
				return null;
			}
			
			this.readBlock = block;
			Object[] result = readBlock.read();
			if(result!=null){
				readCount.incrementAndGet();
				return result;
			}
		}catch(InterruptedException e){
		}
		}
	}
	
	public Object[] read() throws IOException { // null 表示 epof
		// readBlock is only touched under readLock; handing blocks over through the
		// LinkedBlockingQueue makes the writer's rows visible to this thread.
		synchronized(readLock){
			Object[] row = readBlock.read();
			if(row!=null){
				return row;
			}
			return takeRecords();
		}
	}
	
	@Override
	public void write(Object[] row,String schema,String table)  {
		synchronized(writeLock){
			if(writeBlock.tryAdd(row)){
				return;
			}
			enqueue(writeBlock);
			writeBlock = new LazyWriterBlock(lineCapacity,byteCapacity);
			// The fresh block starts with both counters at zero, so this row is taken as long as
			// the configured limits are above zero.
			writeBlock.tryAdd(row);
		}
	}
	
	private void enqueue(LazyWriterBlock block){
		try{
		//说明已退出了
			if(stopped.get()){
				throw new IOException("has set stop");
			}
		try {
			if(blockQueue.offer(block,1,TimeUnit.SECONDS)){
				// writeCount also counts the finishBlock marker and any empty block that finish
				// enqueues.
				writeCount.incrementAndGet();
				return;
			};
		} catch (InterruptedException e) {
		}
		for(int i=0;i< 7200;i++){ //最长等待2小时
			//说明已退出了
			if(stopped.get()){
				throw new IOException("has set stop");
			}
			try {
				if(blockQueue.offer(block,1,TimeUnit.SECONDS)){
					writeCount.incrementAndGet();
					return;
				};
			} catch (InterruptedException e) {
			}
		}
		throw new  IOException("expires put");
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	
	@Override
	public void close()  {
		
	}
	
	public void logFinish(String once){
		logger.info(once+" taskFinish readCnt:"+readCount.get()+",writeCnt:"+writeCount.get());
	}
	
	public void stop(){
		stopped.set(true);
	}
	public void finish(){
		synchronized(writeLock){
			enqueue(writeBlock);
			enqueue(finishBlock);
				writeBlock = new LazyWriterBlock(lineCapacity,byteCapacity);
		}
	}

	// 不声明地重新抛出任意异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
