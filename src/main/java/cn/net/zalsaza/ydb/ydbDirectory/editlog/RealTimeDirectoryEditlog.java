/*
 * Wraps one FSEditLog behind a single lock for a realtime directory. createEditLog must run first;
 * recover then replays stored documents and enables purging, and writelog stamps each document
 * with its transaction id. Stored ops carry the document only when the binlog setting is on;
 * otherwise they are placeholders that replay skips. Writes flush every syncIntervel ops, sync
 * flushes and rolls the segment once rolltimelen has passed, and a failed write or flush makes the
 * log probe again and reopen its segment.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.EditLogFileInputStream;
import cn.net.zalsaza.blockcache.RealTimeDirectoryParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDirectoryEditlog implements IRealTimeDirectoryEditlog {
	public static Logger LOG = LoggerFactory.getLogger("RealTimeDirectoryEditlog");

	private boolean useBinlog = UniqConfig.INSTANCE().Realtime_UsedBinlog();

	private final RealTimeDirectoryParams params;
	private final Path editLogPath;

	public RealTimeDirectoryEditlog(RealTimeDirectoryParams param, Path editLogPath) {
		this.params = param;
		this.editLogPath = editLogPath;
	}

	private FSEditLog editlog = null;
	private Object editlogLOCK = new Object();
	/**
	 * Set by the first write and never cleared here, so sync and segment ends do nothing until
	 * something has been logged.
	 */
	private AtomicBoolean hasWriteData = new AtomicBoolean(false);

	@Override
	public long getLastWrittenTxId() {
		long lastTransactionId = 0;
		synchronized (editlogLOCK) {
			return editlog.getLastWrittenTxId();
		}
	}
	@Override
	public void endCurrentLogSegment(){
		try {
			if (hasWriteData.get()){
				synchronized (editlogLOCK) {
					logSyncWithEmptyData();
					editlog.endCurrentLogSegment();
				}
			}
		} catch (Throwable e) {
			LOG.error("close", e);
		}
	}
	@Override
	public void purgeLogsOlderThan(long key){
		if (isAllowWrite()==false){
			LOG.error(" isAllowWrite false purgeLogsOlderThan "+key);
			return ;
		}
		synchronized (editlogLOCK) {
			editlog.purgeLogsOlderThan(key);
		}
	}
	/**
	 * Counts ops logged since the last flush; every flush resets it to 0.
	 */
	private AtomicLong needSync=new AtomicLong();
	long syncIntervel=UniqConfig.INSTANCE().logSyncIntervel();
	long rolltimelen=UniqConfig.INSTANCE().logRollTimelen();
	private long editlogtime = MillisecondClock.CLOCK.now();
	@Override
	public void sync() {
		if (hasWriteData.get() == false){
			return ;
		}
		synchronized (editlogLOCK) {
			logSyncWithEmptyData();
			long n=MillisecondClock.CLOCK.now();
			// Example: with rolltimelen 60000 and the last roll at 1000, a sync at 61000 or later
			// closes the segment, and the next write opens a new one.
			if (n-editlogtime>=rolltimelen){
				editlogtime=n;
				editlog.endCurrentLogSegment();
			}
			LOG.info("editlogsync "+hasWriteData.get()+","+editlog.getLastWrittenTxId()+","+params.describe());
		}

	}
	private void logSyncWithEmptyData(){
		editlog.logSync();
		needSync.set(0);
	}
	@Override
	public void synclogNoScroll(){
		try {
			synchronized (editlogLOCK) {
				logSyncWithEmptyData();
			}
		} catch (Throwable e) {
			LOG.error("synclog_"+params.description, e);
			synchronized (editlogLOCK) {
				if (this.editlog!=null){
					this.editlog.recheck();
				}
			}
		}
	}
	@Override
	public void writelog(YdbInputDocument doc) {
		AddOp op = null;
		try {
			op = new AddOp();
			if (useBinlog) {
				op.setDoc(doc);
			} else {
				op.setDoc(null);
			}
			synchronized (editlogLOCK) {
				hasWriteData.set(true);
				long txid = editlog.logEdit(op);
				// With syncIntervel 100, the 100th write since the last flush triggers one, so at
				// most 99 ops wait unflushed between sync calls.
				if (needSync.incrementAndGet()>=syncIntervel){
					logSyncWithEmptyData();
				}
				// The id is set only after the op is logged; if logging throws, the document keeps
				// whatever id it had.
				doc.setTxid(txid);
			}
		} catch (Throwable e) {
			LOG.error("editlog_"+params.description, e);
			synchronized (editlogLOCK) {
				if (this.editlog!=null){
					this.editlog.recheck();
				}
			}
		}

	}
	private AtomicBoolean recoverFinish=new AtomicBoolean(false);

	@Override
	public boolean isAllowWrite() {
		return recoverFinish.get();
	}

	@Override
	public void createEditLog() {
		synchronized (editlogLOCK) {
			editlog = new FSEditLog(Utils.pathToString(editLogPath));
			try {
				 editlog.recoverUnclosedStreams();
			} catch (Throwable e) {
				LOG.info("recoverFromEditlog recoverUnclosedStreams:" +e);
			}
		}
	}
	@Override
	public long recover(long txid,long lastTransactionId,IRealTimeDirectoryEditlog.RecoverCall call) {
		synchronized (editlogLOCK) {
			Collection<EditLogFileInputStream> streams=__getInputStream(lastTransactionId);
			long maxLogId=__maxTxid();
			maxLogId=Math.max(maxLogId, lastTransactionId);
			lastTransactionId=__recoverStreams(txid, maxLogId,streams,call);
			lastTransactionId=Math.max(lastTransactionId, maxLogId);
			// Pushing the generator past everything seen keeps new ids above both replayed and
			// stored ones.
			editlog.setMax(lastTransactionId+1);
			recoverFinish.set(true);
			return lastTransactionId;
		}
	}
	private long __recoverStreams(long txid,long lastTransactionId,Collection<EditLogFileInputStream> streams,IRealTimeDirectoryEditlog.RecoverCall call) {
		if (streams != null && streams.size()>0) {
			for (EditLogFileInputStream elis : streams) {
				// Example: with the floor at 50, a stream covering 40..45 leaves it at 50, and one
				// covering 60..90 raises it to 90.
				long start=Math.max(elis.getFirstTxId(), lastTransactionId);
				long last=Math.max(elis.getLastTxId(), start);
				for (;;){
					AddOp addop=null;
					try{
						addop=(AddOp) elis.readOp();
						if (addop==null){
							LOG.error("readOp end");
							break;
						}
						// Null docs are sync markers or ops written with binlog off; they are
						// skipped.
						if (addop.getDoc()==null){
							continue;
						}

					}catch(Throwable e){
						LOG.error("readOp",e);
						break;
					}
					if (useBinlog){
						try {
							YdbInputDocument doc = addop.getDoc();
							doc.setTxid( addop.getTransactionId());
							// Only documents newer than the caller's txid are handed back; with
							// binlog off nothing is replayed.
							if (doc.getTxid()>txid) {
								call.callback(doc);
							} else {
								if (LOG.isDebugEnabled()) {
									LOG.debug("recoverFromEditlog txid is small " + doc.txid);
								}
							}
						} catch (Throwable e) {
							LOG.error("",e);
						}
					}
				}
				LOG.info("recoverStreams"+elis.getName()+","+elis.toString());
				lastTransactionId=Math.max(elis.getLastTxId(), last);
			}
			try {
				FSEditLog.closeAllStreams(streams);
			} catch (Throwable e) {
				LOG.error("closeAllStreams",e);
			}
		}
		return lastTransactionId;
	}
	private Collection<EditLogFileInputStream> __getInputStream(long lastTransactionId) {
		Collection<EditLogFileInputStream> streams=new ArrayList<EditLogFileInputStream>();
		editlog.selectInputStreams(streams, lastTransactionId);
		return streams;
	}
	private long __maxTxid(){
		return editlog.maxTxid();
	}
}
