/*
 * Contract for turning each raw input object into a YdbParse, configured by init and optionally by
 * reader meta.
 */
package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.utils.ConfigKVget;

public interface Parser {
	void init(String sourcename, ConfigKVget cfg, int batchsize, int batchMaxFreshMs);

	YdbParse parse(Object line);

	void setReaderMeta(Object meta);
}
