/*
 * Lazily creates one process-wide registry under LOCK, holding an expiring cache of delete task
 * statuses keyed by task id and shared by the servlet, tasks and dumpStatus.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class DeleteTaskRegistry {
	public ExpiringCache<String, DeleteTaskStatus> tasks = new ExpiringCache<String, DeleteTaskStatus>(
			UniqConfig.INSTANCE().dropTableOp(), new TimerPools("delete_table_servlet"), UniqConfig.INSTANCE()
			.CleanInfoHbTimeout(), null, null);
	public static Object LOCK = new Object();
	private static DeleteTaskRegistry instance = null;

	public static DeleteTaskRegistry getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new DeleteTaskRegistry();
			}
			return instance;
		}
	}
}
