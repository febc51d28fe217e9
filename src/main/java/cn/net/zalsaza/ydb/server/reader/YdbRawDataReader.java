/*
 * Adds to RawDataReader a setter that hands the reader a YdbImport.
 */
package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.server.YdbImport;

public interface YdbRawDataReader extends RawDataReader {
	public void   setImport(YdbImport yimprot);
}
