/*
 * Holds the named worker pools that real-time directory tasks run on, each sized from UniqConfig
 * when this object is built, plus a DocListChannel. RealTimeDirectorUtils.getPools creates one
 * shared instance, so these sizes are read once per process.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class RealTimeDirectoryPools {
	/**
	 * Two hours in seconds; this class never reads it.
	 */
	public long timeoutSecs = 3600 * 2l;
	public AutoShutdownPool poolLuceneMerger = NamedThreadPool.createWithNameProiFix(
			UniqConfig.INSTANCE().getLuceneMgerger_pro(),
			UniqConfig.INSTANCE().flushdoclistPral(), "realtimedir_flush_doclist");	
	public AutoShutdownPool poolBinlogRecover = NamedThreadPool.createWithNamePoolFix(
			UniqConfig.INSTANCE().threadpools_binlog(), "realtimedir_binlog_recover");
	public AutoShutdownPool poolMaybeFlush = NamedThreadPool.createWithNameLowPoolFix(
			UniqConfig.INSTANCE().threadpools_maybeflush(), "realtimedir_maybe_doclistflush");	
	public AutoShutdownPool poolCommitBuffer = NamedThreadPool.createWithNameLowPoolFix(
			UniqConfig.INSTANCE().threadpools_commtertobuffer(), "realtimedir_commit_buffer");
	public AutoShutdownPool poolCommitDisk = NamedThreadPool.createWithNameLowPoolFix(
			UniqConfig.INSTANCE().threadpools_commtertodisk(), "realtimedir_commit_disk");
	public AutoShutdownPool poolMergerOne = NamedThreadPool.createWithNameLowPoolFix(
			UniqConfig.INSTANCE().threadpools_commtertomergerone(), "realtimedir_merger_one");
	/**
	 * The two SQL command pools read the same configured size but are separate pools with distinct
	 * names.
	 */
	public AutoShutdownPool poolSqlCommand = NamedThreadPool
			.createWithNameHighPoolFix(
					UniqConfig.INSTANCE().threadpools_sqlcommand(),
					"SQLCommandAsync");	
	public AutoShutdownPool poolSqlCommand2 = NamedThreadPool
			.createWithNameHighPoolFix(
					UniqConfig.INSTANCE().threadpools_sqlcommand(),
					"SQLCommandAsync2");
	public DocListChannel cleaner = new DocListChannel();	
}
