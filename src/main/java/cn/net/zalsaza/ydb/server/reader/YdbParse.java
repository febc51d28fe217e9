/*
 * Carries a parser's outcome: a validity flag and the rows, plus a write-ahead-log marker that
 * callers set after construction.
 */
package cn.net.zalsaza.ydb.server.reader;

import java.util.Arrays;

public class YdbParse {
	/**
	 * One shared failure value, holding an empty row array.
	 */
	public static YdbParse FAIL = new YdbParse(false, new YdbParseItem[0]);

	public YdbParse(boolean success, YdbParseItem[] data) {
		super();
		this.isvalidate = success;
		this.data = data;
	}

	/**
	 * False unless a caller sets it.
	 */
	boolean isWriteAheadLog = false;
	public boolean isvalidate;
	public YdbParseItem[] data;

	public boolean isWriteAheadLog() {
		return isWriteAheadLog;
	}

	public void setWriteAheadLog(boolean isWriteAheadLog) {
		this.isWriteAheadLog = isWriteAheadLog;
	}

	public boolean isvalidate() {
		return isvalidate;
	}

	public YdbParseItem[] getData() {
		return data;
	}

	public int getDataLength() {
		// A null row array counts as zero rows.
		return data == null ? 0 : data.length;
	}

	@Override
	public String toString() {
		return "YdbParse [isWriteAheadLog=" + isWriteAheadLog + ", isvalidate=" + isvalidate + ", data="
				+ Arrays.toString(data) + "]";
	}
}
