package cn.net.zalsaza.ydb.utils;

import org.apache.hadoop.conf.Configuration;

/**
 * Copies a Hadoop Configuration, so later changes to the copy leave the original alone.
 */
public class HadoopConfClone {
	public static Configuration clone2Conf(Configuration conf) {
		// The copy constructor also copies the resource list, so a reload of the copy reads the
		// same files.
		return new Configuration(conf);
	}
}
