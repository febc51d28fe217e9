/*
 * Contract for a source that returns lists of raw objects from read until close, with a Parser
 * attached through setParser.
 */
package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.utils.ConfigKVget;

import java.util.List;

public interface RawDataReader {
	void init(String sourcename, ConfigKVget cfg, int batchsize, int batchMaxFreshMs);

	List<Object> read();

	void close();

	void setParser(Parser parser);
}
