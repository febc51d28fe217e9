/*
 * Hook for job-level settings; configure makes no change to the JobConf.
 */
package cn.net.zalsaza.blockcache;

import org.apache.hadoop.mapred.JobConf;

public class JobConfigurer {
	/**
	 * 设置job级别的配置
	 */
	public static void configure(JobConf job,boolean isSql) {
    }
}
