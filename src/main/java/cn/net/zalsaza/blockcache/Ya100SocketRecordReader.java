/*
 * Streams query rows from a remote worker over a plain socket and serves them through Hadoop's old
 * mapred RecordReader interface. Either constructor maps the requested column ids to slots in each
 * incoming value array and builds the request parameters, but nothing connects until the first
 * next call runs submit. submit connects, sends the serialized parameters, retries through
 * re-resolved hosts on failure, and reads a header that may carry the expected row total. Each
 * readRecord then pulls one batch into a reused holder, copies the value columns into the caller's
 * row and folds the trailing partition fields into the pipe column.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100WriteableBase;
import cn.net.zalsaza.ydb.handle.Ya100WriteableObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;

public class Ya100SocketRecordReader implements Serializable,RecordReader<LongWritable, Ya100WriteableBase> {

	private static final long serialVersionUID = 1L;
	private static Logger LOG = Logger.getLogger("Ya100SocketRecordReader");

	private Socket socket = null;

	private DataOutputStream output = null;
	private DataInputStream input = null;
	private AtomicLong rowCount = new AtomicLong(0);
	int[] columnSlots = null;
	int valueColumnCount;
	String[] partitionNames = null;

	String summary = "";

	public MultiLineReader session = null;

	/**
	 * When the configured fail count is zero or less, errors are thrown. Otherwise the reader
	 * marks itself failed and reports end of input.
	 */
	boolean failOnError = UniqConfig.INSTANCE().YdbworkFailCount() <= 0;

	/**
	 * Each constructor sets only one of these two fields. submit uses requestConfig whenever it is
	 * non-null.
	 */
	Ya100InputSplit requestConfig;
	Ya100InputSplit2 task;

	String host;
	String port;

	ModifiableSolrParams params = null;
	private boolean started = false;
	
	public Ya100SocketRecordReader(Ya100InputSplit2 task) {
		this.task = task;

		this.partitionNames = task.info.stat;
		Integer columnIds[] = task.info.colIds;
		// Slot codes per column id: -1 means not requested, -2 the partition column, -3 the pipe
		// column, and any other value is an index into the received value array.
		this.columnSlots = new int[task.info.colsMapping.length];
		for (int i = 0; i < columnSlots.length; i++) {
			columnSlots[i] = -1;
		}

		// Value slots are numbered in request order and skip the partition and pipe columns.
		// Example: with colIds {0,1,3}, colsMapping[1] as the partition name and cols[2] as the
		// pipe name, this gives columnSlots {0,-1,-2,-3}, valueColumns {0} and pipeColumn 3.
		int pos = 0;
		java.util.ArrayList<Integer> colarray = new java.util.ArrayList<Integer>();
		for (int i = 0; i < columnIds.length; i++) {
			if (task.info.colsMapping[columnIds[i]].equals("ydbpartion")) {
				columnSlots[columnIds[i]] = -2;
			} else if (task.info.cols[i].equals("ya100_pipe")) {
				columnSlots[columnIds[i]] = -3;
				pipeColumn = columnIds[i];
			} else {
				colarray.add(columnIds[i]);
				columnSlots[columnIds[i]] = pos;
				pos++;
			}
		}
		this.valueColumns = colarray.toArray(new Integer[colarray.size()]);

		// readRecord treats this count as the offset where the partition fields start in each
		// value array.
		this.valueColumnCount = 0;
		for (String c : task.info.cols) {
			if (!YdbSqlUtils.isPipeOrPartition(c, task.info)) {
				valueColumnCount++;
			}
		}

		params = new ModifiableSolrParams();
		params.add("ydb.ya100.path", task.paths);
		
		params.set("export.path", new String[] { "socket" });
		
		params.set("export.schema.info",
				new String[] { task.schemaInfo });
		params.set("export.socket.sql", new String[] { task.sql });
		params.set(SqlQueryParser.globalIdKey,
				new String[] { String.valueOf(task.info.sqlGid) });

		//lazy submit to avoid client side block
		this.host = task.ip;
		this.port = task.port;
		summary = task.toString() + "\t" + params.toString();
		LOG.info(this.taskId + " #####Ya100RecordReader local to  socket  " + summary);
		
	}
	/**
	 * Connects at most once per reader. started is set before any attempt, so a failed attempt is
	 * not repeated, and synchronized stops concurrent callers from opening two sockets.
	 */
	public synchronized void submit(){
		try {
		if(started){
			return;
		}
		byte[] data = Utils.serialize(params.getMap());

		String[] host_port = new String[0];
		this.started = true;
			{
			try {
				// try 1
				socket = new Socket(host, Integer.parseInt(port));
				socket.setSoTimeout(UniqConfig.INSTANCE().requestTimeout() * 1000);

				output = openOutput(socket);
				input = openInput(socket);
				if(this.requestConfig != null)
				  SocketHandleWork.send(data, requestConfig, output, input);
				else
					SocketHandleWork.send(data, task, output, input);
			} catch (Throwable e) {
				LOG.info(this.taskId + " #####Ya100RecordReader local to  socket  "+ summary,e);
				boolean ycid_send_success = false;
				// reconnect
				int retryMax = UniqConfig.INSTANCE().requestTimeoutRetries();

				// Before each retry, closeStreams drops whatever the previous attempt left open
				// and the thread waits ten seconds. getSplits then supplies a new host and port in
				// place of the original address.
				for (int i = 0; i < retryMax; i++) {
					closeStreams();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
					}
					// retry 2
					try {
						if(this.requestConfig != null)
							host_port = SocketHandleWork.getSplits(requestConfig);
							else
								host_port = SocketHandleWork.getSplits(task);
						socket = new Socket(host_port[0],
								Integer.parseInt(host_port[1]));

						socket.setSoTimeout(UniqConfig.INSTANCE().requestTimeout() * 1000);
						output = openOutput(socket);
						input = openInput(socket);
						if(this.requestConfig != null)
							SocketHandleWork.send(data, requestConfig, output, input);
							else
						   SocketHandleWork.send(data, task, output, input);
						ycid_send_success = true;

						break;
					} catch (Throwable e2) {
						LOG.info(this.taskId + " #####"+ i +"###Ya100RecordReader local to  socket  "+ summary+ "\t"+ "," + Arrays.toString(host_port),e2);
					}
				}
				// With failOnError off, a connect that failed on every attempt only sets failed
				// instead of throwing.
				if (!ycid_send_success) {
					if(failOnError){
					throw new IOException(this.host
						  + "," + Integer.parseInt(this.port)+ "," + Arrays.toString(host_port), e);
					}else{
						this.failed = true;
					}

				}
			}

		}
		try {
			// The first int is a header type. Only STREAM_START is followed by a long row total;
			// otherwise total keeps its default.
			int headerType = input.readInt();
			
			if(SelectTopNExporter.STREAM_START == headerType){
			   this.total = input.readLong();
			}

			// session wraps the same streams, and readRecord pulls its batches through it.
			this.session = new MultiLineReader(output, input);
		} catch (Throwable e) {
			if(failOnError){
			throw new IOException(this.host + "," + Integer.parseInt(this.port), e);
			}else{
				this.failed = true;
			}
		}
		LOG.info(this.taskId + " #####Ya100RecordReader local to  socket  lazy subimit"+ summary);
	
		
		
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	/**
	 * Builds the same column mapping as the other constructor. The partition and shard overrides
	 * are added only when non-empty, and no path or schema entries are sent.
	 */
	public Ya100SocketRecordReader(Ya100InputSplit requestConfig) 
{
		this.requestConfig = requestConfig;

		this.partitionNames = requestConfig.info.stat;
		Integer columnIds[] = requestConfig.info.colIds;
		this.columnSlots = new int[requestConfig.info.colsMapping.length];
		for (int i = 0; i < columnSlots.length; i++) {
			columnSlots[i] = -1;
		}

		int pos = 0;
		java.util.ArrayList<Integer> colarray = new java.util.ArrayList<Integer>();
		for (int i = 0; i < columnIds.length; i++) {
			if (requestConfig.info.colsMapping[columnIds[i]].equals("ydbpartion")) {
				columnSlots[columnIds[i]] = -2;
			} else if (requestConfig.info.cols[i].equals("ya100_pipe")) {
				columnSlots[columnIds[i]] = -3;
				pipeColumn = columnIds[i];
			} else {
				colarray.add(columnIds[i]);
				columnSlots[columnIds[i]] = pos;
				pos++;
			}
		}
		this.valueColumns = colarray.toArray(new Integer[colarray.size()]);

		this.valueColumnCount = 0;
		for (String c : requestConfig.info.cols) {
			if (!YdbSqlUtils.isPipeOrPartition(c, requestConfig.info)) {
				valueColumnCount++;
			}
		}

		

		
		this.host = requestConfig.ip;
		this.port = requestConfig.port;
		
		params = new ModifiableSolrParams();
		params.set("export.path", new String[] { "socket" });
		if(!requestConfig.partition.isEmpty()){
			params.set("ydb.partions.overwirte",
					new String[] { requestConfig.partition });
		}
		if(!requestConfig.task.isEmpty()){
			params.set("ydb.choose.shards", new String[] { requestConfig.task });
		}
		params.set("export.socket.sql", new String[] {  requestConfig.sql });
		params.set(SqlQueryParser.globalIdKey,
				new String[] { String.valueOf(requestConfig.info.sqlGid) });

		this.summary = requestConfig.toString() + "\t" +params.toString();
		LOG.info(this.taskId + " Ya100RecordReader socket  " + summary);
	}
	/**
	 * Stays at Integer.MAX_VALUE until the stream header supplies a count, which keeps progress
	 * near zero.
	 */
	long total = Integer.MAX_VALUE;
	public long getTotal() {
		return total;
	}
	/**
	 * Each close has its own try and nulls its field, so one failing close does not skip the
	 * others and a repeated call does nothing.
	 */
	private void closeStreams() {
		try {
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (Throwable idd) {

		}
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Throwable idd) {

		}
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Throwable idd) {

		}
	}

	@Override
	public void close() {

		closeStreams();

	}

	public LongWritable newKey() {

		return new LongWritable();
	}

	public Ya100WriteableBase newValue() {

		// The row array covers every mapped column id, because readRecord writes by column id
		// rather than by value slot.
		return new Ya100WriteableObject(new Object[this.columnSlots.length]);
	}

	public long getPos() {

		return this.rowCount.get();
	}

	public float getProgress() {

		// The added one avoids dividing by zero when the header reports zero rows. For example, 50
		// rows of a total of 99 gives 0.5.
		return (1.0f * rowCount.get()) / (total + 1);
	}
	/**
	 * Once this is set, every later readRecord closes the socket and returns false. That is how
	 * both end of stream and swallowed errors end the input.
	 */
	boolean failed = false;
	StringBuffer buffer  = new StringBuffer();
	ObjectArrayHolder rowBuffer = new ObjectArrayHolder();
	public boolean readRecord(LongWritable key, Ya100WriteableBase value) 
{
		try {
		if(this.failed){
			closeStreams();
			return false;
		}
		Ya100WriteableObject row = (Ya100WriteableObject)value;
		// The first call connects; later calls return at once because started is already set.
		this.submit();
		
		try {
			
			
			// key is the row number
			key.set(rowCount.incrementAndGet());
			
			// The key was just taken from the row counter before the read, so keys start at 1 and
			// the final end-of-stream call also advances the counter.
			Object cols[] = row.getCols();
			
			
			
			// readBatch fills the reused rowBuffer in place. A false result means the stream has
			// ended.
			if(!session.readBatch(this.rowBuffer)){
				// no more rows
				this.failed = true;
				closeStreams();
				return false;
			}
			Object values [] = rowBuffer.values;

			for(java.lang.Integer vl:this.valueColumns){
				int vlx = vl.intValue();
			  cols[vlx] =values[columnSlots[vlx]];
			}
			// update the partition information
			if (partitionNames.length > 0) {
				buffer.setLength(0);
				String splitter ="";
				for (int i = 0; i < partitionNames.length; i++) {
					// Partition fields follow the value columns, four per partition name. With
					// valueColumnCount 2 and names {p1,p2}, p1 takes values[2..5] and p2 takes
					// values[6..9], producing "p1,a,b,c,d;p2,e,f,g,h".
					int ix = valueColumnCount  + i*4;
				
					buffer.append(splitter);
					buffer.append(partitionNames[i]).append(",").append(values[ix]).append(",").append(values[ix+1]).append(",").append(values[ix+2]).append(",").append(values[ix+3]);
				    splitter =";";
				}
				cols[this.pipeColumn] = buffer.toString();
			}
			return true;
		} catch (Throwable e) {
			// The outer catch rethrows this IOException unchanged through sneakyThrow, because
			// this method declares no checked exceptions.
			if(failOnError){
			   throw new IOException(this.summary,e);
			}
			this.failed = true;
			return false;
		}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	/**
	 * Field initializers run before either constructor body, so this id is already set when the
	 * constructors log it.
	 */
	public String taskId = UUID.randomUUID().toString();
	Integer valueColumns[] = new Integer[0];
	/**
	 * Stays -1 unless a pipe column was requested.
	 */
	Integer pipeColumn = -1;
	private static DataOutputStream openOutput(Socket socket) throws IOException {
		// unbuffered output stream for socket

		OutputStream socketOutputStream = socket.getOutputStream();

		return new DataOutputStream(socketOutputStream);
	}

	private static DataInputStream openInput(Socket socket) throws IOException {
		// unbuffered input stream for socket
		InputStream socketInputStream = socket.getInputStream();

		return new DataInputStream(socketInputStream);
	}

	@Override
	public Ya100WriteableBase createValue() {
		return newValue();
	}
	@Override
	public LongWritable createKey() {
		return newKey();
	}
	@Override
	public boolean next(LongWritable key, Ya100WriteableBase value) {
		return readRecord(key, value);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
