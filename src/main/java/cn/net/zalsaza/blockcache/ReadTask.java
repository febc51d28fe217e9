/*
 * Runs one reader's background load on a named thread pool: run records its start time, hands the
 * reader's params, queue and schema to WorkerRequestHandler.preprocess, and puts any failure in
 * the reader's error queue for the reading thread to rethrow.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

class ReadTask extends NamedThreadPool.RunWithName{
	/**
	 * Holds -1 until run starts, and getStartTs reports the current time until then.
	 */
	AtomicLong startTs = new AtomicLong(-1);

	final ModifiableSolrParams params;
	final IndexSchema schema;
	final YdbRecordReader2 reader;
	ReadTask(YdbRecordReader2 task,ModifiableSolrParams params,IndexSchema  schema){
		this.reader = task;
		this.params = params;
		this.schema = schema;
	}
	public long getStartTs()
	{
		if(startTs.get()>0)
			return startTs.get();
		else return MillisecondClock.CLOCK.now();
		
	}
	@Override
	public void run() {
			startTs.set(MillisecondClock.CLOCK.now());
			try {
				WorkerRequestHandler.preprocess(( params), reader.queue,
						schema);
				YdbRecordReader2.log.info("handleYa100 finish "+ reader.uuid + " readeruuid YdbRecordReader ya100  lazysubmit"+ reader.logContext);
			}catch(Throwable e) {
				reader.errors.offer(e);
				YdbRecordReader2.log.error("handleYa100 ", e);
			}finally {
				try {
					YdbRecordReader2.log.info("queue taskFinish "+ reader.uuid + " readeruuid YdbRecordReader ya100  lazysubmit"+ reader.logContext);
					// Finishing in finally closes the queue whether or not preprocess failed, and
					// the null check covers stopReading having cleared the queue from another
					// thread.
					if(reader.queue!=null) {
						reader.queue.finish();
					}
						
				}catch(Throwable e) {
					YdbRecordReader2.log.error("handleYa100 taskFinish  ", e);
				}
			}
	}

	@Override
	public int timetout() {
		return 12*3600;
	}

	@Override
	public String debugmsg() {
		return "getPoolYa100Segments";
	}
	
}
