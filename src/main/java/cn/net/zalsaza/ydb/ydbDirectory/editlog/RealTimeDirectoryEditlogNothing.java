/*
 * Edit log that does nothing: writes, syncs and purges are dropped, recover and getLastWrittenTxId
 * report 0, and isAllowWrite is always true, so callers never wait on recovery.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

public class RealTimeDirectoryEditlogNothing implements IRealTimeDirectoryEditlog {

	@Override
	public long getLastWrittenTxId() {
		return 0;
	}

	@Override
	public void endCurrentLogSegment() {
	}

	@Override
	public void purgeLogsOlderThan(long txid) {

	}

	@Override
	public void sync() {

	}

	@Override
	public void writelog(YdbInputDocument doc) {

	}

	@Override
	public boolean isAllowWrite() {
		return true;
	}

	@Override
	public void createEditLog() {
	}

	@Override
	public long recover(long txid,long lastTransactionId,IRealTimeDirectoryEditlog.RecoverCall call) {
		return 0;
	}
	@Override
	public void synclogNoScroll(){

	}
}
