/*
 * Reads rows for a Hadoop job from a StreamContext queue that a ReadTask fills on a shared thread
 * pool. A constructor turns the split into export params and an index schema, and initColumns maps
 * output columns to slots in each queued value array. The first readRow submits the task; each
 * call then copies mapped values into the caller's row and builds the pipe column text. Task
 * failures collect in errors and surface as IOException when the stream ends, and stopReading
 * stops the queue and cancels the task.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100WriteableBase;
import cn.net.zalsaza.ydb.handle.Ya100WriteableObject;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Lombok;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

public class YdbRecordReader2 implements Serializable,RecordReader<LongWritable,Ya100WriteableBase>{

	private static final long serialVersionUID = 1L;
	static Logger log = Logger.getLogger("Ya100LocalRecordReader");
	 private long pos = 0;// 读取的行号

	 int[] colIndex = null;
	 int fieldOffset;
	 String[] colNames = null;
	 
	String logContext = "";
	/**
	 * volatile because ReadTask reads it on the pool thread while stopReading may set it to null.
	 */
	public volatile StreamContext queue = new StreamContext();
	 
	public YdbRecordReader2(Ya100InputSplit split) {
		initColumns(split.info);
		
		// p2 only resolves partitions, paths and schema through ShardPartitions; the reader keeps
		// the separate params built below.
		ModifiableSolrParams p2 = new ModifiableSolrParams();
		p2.set("export.path", "socket");
		if(!split.partition.isEmpty()) {
			p2.set("ydb.partions.overwirte", split.partition);
		}
		if(!split.task.isEmpty()) {
			p2.set("ydb.choose.shards", split.task);
		}
		SqlQueryParser parser = new SqlQueryParser(true);
		
		parser.parseSql(split.sql, split.info.sqlGid);
		
		p2.add(parser.toSolrParams());
		// Writes the null marker back explicitly, using the text null when the parsed SQL set
		// none.
		String nullstr = p2.get("ydb.request.nullstr","null");
		p2.set("ydb.request.nullstr",nullstr);
		String[] strParts = p2.getParams("ydb.partions.overwirte");
		if(strParts!=null && strParts.length>0) {
			
			p2.set("ydb.partions", YdbUniqPartions.getPartions(strParts));
		}
		ShardPartitions partions =  ShardPartitions.fromParams(p2);
		
		params = new ModifiableSolrParams();
		params.set("export.path", "queue");
		params.add("ydb.ya100.path", partions.paths);
		params.set("export.socket.sql", split.sql);
		params.set(SqlQueryParser.globalIdKey, String.valueOf(split.info.sqlGid));
		logContext = split.toString() + "\t"+params.toString()+"\t"+StringUtils.cutForLog1024(Arrays.toString(this.colIndex))+"\t"+fieldOffset;
		
		log.info(uuid + " readeruuid YdbRecordReader ya100 local "+ logContext);
		schema = partions.schema;
	}
	public YdbRecordReader2(Ya100InputSplit2 split) {
		initColumns(split.info);
		
		params = new ModifiableSolrParams();
		params.set("export.path", "queue");
		params.add("ydb.ya100.path", split.paths);
		params.set("export.socket.sql", split.sql);
		params.set(SqlQueryParser.globalIdKey, String.valueOf(split.info.sqlGid));
		logContext = split.toString() + "\t"+params.toString()+"\t"+StringUtils.cutForLog1024(Arrays.toString(this.colIndex))+"\t"+fieldOffset;
		
		log.info(uuid + " readeruuid YdbRecordReader ya100 "+ logContext);
		schema =  SplitPlanner.createIndexSchema(split.schemaInfo);
	}


	 Integer pipeCol = -1;
	 Integer[] outputCols = new Integer[0];
	 
	 public void initColumns(ColsInfo info) {
		 this.colNames = info.stat;
		 Integer[] outSchema = info.colIds;

		// Example: colIds [0,2,3] with colsMapping[2] equal to ydbpartion and no pipe column gives
		// colIndex[0]=0, colIndex[1]=-1, colIndex[2]=-2, colIndex[3]=1 and outputCols [0,3].
		colIndex = new int[info.colsMapping.length];
		for (int i = 0; i < colIndex.length; i++)
			colIndex[i] = -1;
		int index = 0;
		ArrayList<Integer> usecolInts = new ArrayList<Integer>();
		for (int i = 0; i < outSchema.length; i++) {
			// -2 marks the partition column, -3 the pipe metadata column
			if ((info.colsMapping[outSchema[i]].equals("ydbpartion"))) {
				colIndex[outSchema[i]] = -2;
				continue;
			}
			if ((info.cols[i].equals("ya100_pipe"))) {
				colIndex[outSchema[i]] = -3;
				pipeCol = outSchema[i];
				continue;
			} else {
				usecolInts.add(outSchema[i]);
			}

			colIndex[outSchema[i]] = index++;
		}
		outputCols = usecolInts.toArray(new Integer[usecolInts.size()]);
		// fieldOffset counts the entries of info.cols that YdbSqlUtils.isPipeOrPartition does not
		// flag; readRow reads the pipe values from that index on.
		fieldOffset = 0;
		for(String s : info.cols) {
			if(! YdbSqlUtils.isPipeOrPartition(s, info)) {
				fieldOffset++;
			}
		}
	 }	

	 final ModifiableSolrParams params;
	 IndexSchema schema;
	 
		private boolean isStart = false;
		public String uuid = UUID.randomUUID().toString();
		
	 /**
	  * Synchronized with isStart, so at most one ReadTask is submitted per reader however often
	  * readRow calls this.
	  */
	 public synchronized void submitLazy() {
		 if(isStart) return;
		 isStart = true;
		 future = ThreadPoolHolder2.getExecutor().submit(new ReadTask(this,params,schema));
		 log.info(uuid + " readeruuid YdbRecordReader ya100  lazysubmit"+ logContext);
	 }
	 
	 /**
	  * True when the configured failure count is zero or less; readRow then rethrows each read
	  * error at once instead of ending the stream.
	  */
	 boolean failFast = UniqConfig.INSTANCE().YdbworkFailCount() <=0 ;
		
	 /**
	  * peek leaves the first error in place, so each later readRow call rethrows that same error.
	  */
	 final LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
	 Future<?> future = null;

	 /**
	  * 返回要读取的行数。
	  * @return
	  */
	 public long getLimit()
	 {
		 return this.limit;
	 }
	 
	 
	 long limit = Integer.MAX_VALUE;
	 @Override
	 protected void finalize() {
		try {
			super.finalize();
			close();
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	 }
	 public void stopReading(String info) {
		try {
			log.info(uuid + ","+info+" readeruuid set stop true lazy");
			// Clearing queue and future makes a second call, from close or finalize, do nothing,
			// and both blocks swallow their errors so stopping never throws.
			if(this.queue!=null) {
				this.queue.stop();
				this.queue.logFinish("close");
				this.queue = null;
			}
		} catch (Throwable e) {
			
		}
		try {
			if(future!=null) {
				if (!future.isDone()) {
					future.cancel(true);
				}
			}

		} catch (Throwable e) {

		}finally
		{
			future = null;
		}
		
	 }
	 public void close() {
		stopReading("byclose");
	 }

	 public LongWritable newKey() {
		return new LongWritable(0);
	 }

	 public Ya100WriteableBase newValue() {
		return new Ya100WriteableObject(new Object[this.colIndex.length]);
	 }

	 public long getPos() {
		return pos;
	 }

	 public float getProgress() {
		// Example: after 1000 rows with limit Integer.MAX_VALUE this is 1000/2147483648, about
		// 4.7e-7; the +1 keeps the divisor nonzero when limit is 0.
		return 1.0f * pos / (limit + 1);
	 }

	 boolean finished = false;

	 public boolean readRow(LongWritable key,Ya100WriteableBase value) {
		try {
		if (this.finished) {
			if(errors.size()>0)
				throw new IOException(logContext, errors.peek());
			stopReading("isfinish");
			return false;
		}
		submitLazy();
		Ya100WriteableObject cols = (Ya100WriteableObject) value;
		try {
			Object[] row = cols.getCols();
			// pos counts each call that reaches the queue, including the last one that finds no
			// more data.
			this.pos++;
			Object[] segs  = this.queue.read();
			// A null from the queue ends the stream; a stored task error turns that end into an
			// IOException instead of a clean false.
			if(segs == null) {
				 this.finished = true;
				 if(errors.size()>0)
						throw new IOException(logContext, errors.peek());
				 stopReading("bynext");
				 return false;
			}
			for (Integer colindex : outputCols) {
				
				row[colindex] = segs[colIndex[colindex]];

			}


			if(colNames.length>0) {
				buffer.setLength(0);
				
				// each entry takes four values after the regular fields
				String sep = "";
				// Example: with fieldOffset 3 and colNames [a,b], a uses segs[3..6] and b
				// segs[7..10], giving a,s3,s4,s5,s6;b,s7,s8,s9,s10.
				for(int i=0;i<this.colNames.length;i++) {
					int offset = this.fieldOffset+i*4;
					buffer.append(sep).append(colNames[i]).append(",").append(segs[offset]).append(",").append(segs[offset+1]).append(",").
					append(segs[offset+2]).append(",").append(segs[offset+3]);
					sep=";";
				}
				
				row[pipeCol] = buffer.toString();
			}
			return true;

		} catch (Throwable e) {
			log.info(logContext,e);
			// Without failFast, a read error marks the reader finished and becomes a clean end
			// unless the task also failed.
			if(failFast)
				throw new IOException(logContext,e);
			this.finished = true;
			if(errors.size()>0)
				throw new IOException(logContext, errors.peek());
			return false;
		}
		} catch (Throwable ex) {
			// Rethrows the IOException unchanged although the method declares no checked
			// exception.
			throw Lombok.sneakyThrow(ex);
		}

	 }
	 StringBuffer buffer = new StringBuffer();
	 public Ya100WriteableBase createValue() {
		return newValue();
		}
	 public LongWritable createKey() {
		return newKey();
	}
	 @Override
	 public boolean next(LongWritable key, Ya100WriteableBase value) {
				
		return readRow(key, value);
	 }
}
