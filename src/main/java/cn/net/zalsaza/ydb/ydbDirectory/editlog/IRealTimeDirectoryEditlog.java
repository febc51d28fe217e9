/*
 * Contract for a document edit log: writes assign transaction ids, sync flushes or rolls segments,
 * recover replays stored documents through a RecoverCall, and isAllowWrite gates writes.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

public interface IRealTimeDirectoryEditlog {
	public long getLastWrittenTxId();
	public void endCurrentLogSegment();
	public void purgeLogsOlderThan(long txid);
	public void sync() ;
	public void synclogNoScroll();//不增加回滚日志，仅刷盘
	public void writelog(YdbInputDocument doc);
	public boolean isAllowWrite();
	public void createEditLog();
	public long recover(long txid,long lastTransactionId,IRealTimeDirectoryEditlog.RecoverCall call) ;

	public interface RecoverCall {
		public void callback(YdbInputDocument doc);
	}

}
