/*
 * Writes operations into journal segments under one edits directory and numbers them with its own
 * id generator. The first logEdit opens lazily: openForWrite moves the next id past any log still
 * readable from it, then startLogSegment opens a segment and syncs it. logSync appends an empty
 * marker op and flushes. endCurrentLogSegment syncs, closes and finalizes the segment, so the next
 * logEdit opens a fresh one.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.EditLogFileInputStream;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.FSEditLogOp;
import org.apache.hadoop.io.IOUtils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.write.EditLogFileOutputStream;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.write.FileJournalManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;

public class FSEditLog {
	static final Log LOG = LogFactory.getLog(FSEditLog.class);



	private FileJournalManager journalSet = null;
	private EditLogFileOutputStream editLogStream = null;

	/**
	 * Holds -12345 until a segment starts; after that it is the first id of the open segment.
	 */
	private long curSegmentTxId = -12345;
	private String editsDirs;

	public FSEditLog(String editsDirs) {
		this.editsDirs = editsDirs;
		journalSet = new FileJournalManager(this.editsDirs);
	}
	boolean hasOpenForwrite=false;

	/**
	 * Clears the opened flag so that openForWrite probes again, then replaces the current segment.
	 * Each step runs even if the one before it failed.
	 */
	public  void recheck(){
		hasOpenForwrite=false;
		try{
			openForWrite();
		}catch(Throwable e){
			LOG.error("recheck openForWrite",e);
		}
		try{
			endCurrentLogSegment();
		}catch(Throwable e){
			LOG.error("recheck endCurrentLogSegment",e);
		}
		try{
			startLogSegment();
		}catch(Throwable e){
			LOG.error("recheck endCurrentLogSegment",e);
		}

	}
	private void lazyOpen() {
		if (editLogStream == null) {
			openForWrite();
			startLogSegment();
		}
	}

	public void openForWrite() {
		// Each probe takes a fresh id. While a stored log can still be read from that id, the
		// generator jumps 10240 ids ahead and probes again.
		while(hasOpenForwrite==false){
			long start = myTransactionId.incrementAndGet();
			LOG.error("openForWrite start="+start);
			List<EditLogFileInputStream> editsStreams = new ArrayList<EditLogFileInputStream>();
			journalSet.selectInputStreams(editsStreams, start);
			if (!editsStreams.isEmpty()) {
				String error = String
						.format("Cannot start writing at txid %s when there is a stream available for read: %s",
								start, editsStreams.get(0));
				LOG.error(error);
				myTransactionId.addAndGet(1024*10);
			} else {
				hasOpenForwrite=true;
				return;
			}
		}
	}
	void close() {
		endCurrentLogSegment();
	}
	public long logEdit(FSEditLogOp op) {
		lazyOpen();

		long start = myTransactionId.incrementAndGet();
		op.setTransactionId(start);
		try {
			editLogStream.write(op);
		} catch (IOException e) {

		}
		return start;
	}
	/**
	 * One shared marker op with a null doc and id -12346. It is built on first use and reused for
	 * every sync.
	 */
	static AddOp EMPTY=null;
	private void logEdit_ForSync(){
		try {
			editLogStream.write(emptySync());
		} catch (IOException e) {

		}
	}
	private AddOp emptySync(){
		if (EMPTY==null){
			EMPTY=new AddOp();
			EMPTY.setDoc(null);
			EMPTY.setTransactionId(-12346);
		}
		return (AddOp) EMPTY;
	}
	public void logSync() {
		if (editLogStream!= null){
			//写入一条空数据，以bufferReady状态变更刷盘
			logEdit_ForSync();
			editLogStream.setReadyToFlush();
			editLogStream.flush(getLastWrittenTxId());
		}
	}
	@SneakyThrows
	private void startLogSegment() {
		// The segment's first id comes from the generator itself, so logged ops start one id
		// higher.
		long lastTxId = myTransactionId.incrementAndGet();
		LOG.info("Starting log segment at " + lastTxId);

		try {
			editLogStream = journalSet.startLogSegment(lastTxId);
		} catch (IOException ex) {
			editLogStream = null;
			throw new IOException(
					"Unable to start log segment " + lastTxId + ": too few journals successfully started.", ex);
		}
		curSegmentTxId = lastTxId;
		logSync();
	}
	public void endCurrentLogSegment() {
		LOG.info("Ending log segment " + curSegmentTxId);
		logSync();

		// The segment is finalized as the range from its first id to the latest id handed out.
		// Nulling the stream makes lazyOpen start a new segment, while openForWrite is skipped
		// because its flag stays set.
		long lastTxId = myTransactionId.get();
		try {
			if (editLogStream != null) {
				editLogStream.close();
				editLogStream = null;
				journalSet.finalizeLogSegment(curSegmentTxId, lastTxId);
			}
		} catch (IOException e) {
		}
	}

	EditLogTransId myTransactionId = new EditLogTransId();

	long getCurSegmentTxId() {
		return curSegmentTxId;
	}

	long getLastWrittenTxId() {
		return myTransactionId.get();
	}

	public void setMax(long tx) {
		myTransactionId.setMax(tx);
	}

	/**
	 * Scans the directory's log files for the largest first or last id. A last id of -12345 is not
	 * counted, and an empty directory gives 0.
	 */
	public long maxTxid(){
		long max=0;
		List<FileJournalManager.EditLogFile> logFils= FileJournalManager.matchEditLogs(new Path(editsDirs));
		for (FileJournalManager.EditLogFile log:logFils){
			max=Math.max(max,log.getFirstTxId());
			if (log.getLastTxId()!=-12345){
				max=Math.max(max,log.getLastTxId());
			}
		}
		return max;
	}
	public void purgeLogsOlderThan(long maxtxid){
		// The requested id is first clamped to the time window set by the purge settings.
		long allowPurgerId=EditLogTransId.getAllowPurgerId(maxtxid);
		LOG.info("purgeLogsOlderThan:"+maxtxid+"@"+allowPurgerId);
		try{
			journalSet.purgeLogsOlderThan(allowPurgerId);
		}catch(IOException e){

		}
	}

	public void recoverUnclosedStreams() {
		this.journalSet.recoverUnfinalizedSegments();
	}

	public void selectInputStreams(Collection<EditLogFileInputStream> streams,
			long fromTxId) {
		this.journalSet.selectInputStreams(streams, fromTxId);
	}

	public static void closeAllStreams(Iterable<EditLogFileInputStream> streams) {
		  for (EditLogFileInputStream edits : streams) {
		    IOUtils.closeStream(edits);
		  }
	}

}
