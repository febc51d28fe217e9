package cn.net.zalsaza.ydb.utils;

/**
 * Key-value view of a configuration source (yaml map, SparkConf or Hadoop Configuration).
 */
public interface ConfigKVget {
	/**
	 * Returns Object because the source decides the value's type; set always takes a string.
	 */
	public Object get(String key);

	public void set(String key, String value);
}
