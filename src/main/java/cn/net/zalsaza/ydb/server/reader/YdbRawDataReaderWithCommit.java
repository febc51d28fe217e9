/*
 * Adds steps that parse raw bytes into a YdbParse, write one parse for a long result, commit using
 * a long and a list of parses, and process one parse.
 */
package cn.net.zalsaza.ydb.server.reader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public interface YdbRawDataReaderWithCommit extends YdbRawDataReader {
	public YdbParse Parse(byte[] data) throws UnsupportedEncodingException;
	public long walWrite(YdbParse ydbparse);
	public void walMayCommit(long commititem, ArrayList<YdbParse> items); 
	
	public void process(YdbParse ydbParse);

}
