/*
 * Decides which worker process owns a task id by using two cluster heartbeat tables, one for
 * active ownership and one for the latest claimant. waitGetReady writes a claim, then polls the
 * active table until the entry is absent, belongs to this server, or is stale. It then marks this
 * server active and schedules CheckNeedToExit every 30 seconds. CheckNeedToExit stops the JVM once
 * another server has claimed the task; otherwise it refreshes both entries.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.PoolTask;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.YdbWorkerServer;

import com.alipay.bluewhale.core.cluster.YdbTaskInfo;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskHeatbeatCheck {
	public static Logger LOG = LoggerFactory.getLogger("TaskHeatbeatCheck");
	int taskId;
	/**
	 * Sent with every heartbeat, so each entry carries this instance's start time.
	 */
	private long startTs=System.currentTimeMillis();
	public TaskHeatbeatCheck(int taskId) {
		this.taskId = taskId;
	}
	private TimerPools timers = null;
	public static String TaskCheckTable="ydb_taskcheck_current_active";
	public static String TaskCheckTable_kill="ydb_taskcheck_owner_set";

	// 通知更新
	private void MarkCurrentTaskActive() {
		YdbTaskInfo zkinfo = new YdbTaskInfo(taskId,YdbWorkerServer.getInstance().getTaskPort(), new HashMap<String, YdbTaskInfo.ShardCount>(),startTs);
		UniqConfig.getCluster().higo_heartbeat(TaskCheckTable, taskId, zkinfo);
	}
	private void SendKillOtherTask(){

        YdbTaskInfo zkinfo = new YdbTaskInfo(taskId,YdbWorkerServer.getInstance().getTaskPort(),
                new HashMap<String, YdbTaskInfo.ShardCount>(),startTs);
        UniqConfig.getCluster().higo_heartbeat(TaskCheckTable_kill, taskId, zkinfo);
	}

	public void waitGetReady(){
		SendKillOtherTask();
		int steptimes = 1000;
		int step =10 ;
		long targettimeout = UniqConfig.INSTANCE().taskTimeoutSecs();
		// Bounds the polling at about five times the timeout, for example 60 seconds gives
		// (61*5)/10 = 30 rounds of 10 seconds.
		int maxtimes = (int)((targettimeout+1) * 5 / step);
		for (int i = 0; i < maxtimes; i++) {
			YdbTaskInfo info = UniqConfig.getCluster().higo_info(TaskCheckTable,taskId);
			if((info == null) || (info.getUuid().equals(YdbWorkerServer.getServerId())) ||
			        ( System.currentTimeMillis() - info.getTimes() > targettimeout * steptimes )	){
				LOG.info("waitGetReady ok:"+info+"<>"+YdbWorkerServer.getServerId()+","+i);
				break;
			}
			LOG.info("waitGetReady sleep:"+info+"<>"+YdbWorkerServer.getServerId()+","+i);
			// Renews the claim each round, so the current holder's next CheckNeedToExit sees
			// another claimant and exits.
			SendKillOtherTask();
			try {
				Thread.sleep(step * steptimes);
			} catch (InterruptedException e) {
				// Interruption aborts the wait and propagates the original InterruptedException
				// unchanged.
				throw rethrow(e);
			}
		}
		SendKillOtherTask();
		MarkCurrentTaskActive();
		timers = new TimerPools("TaskHeatbeatCheck_"+taskId);
		// 每30秒更新一次
		timers.schedule(new PoolTask() {

			@Override
			public String logMsg() {
				return "BandwidthLimiter_fetchconf" + taskId;
			}

			@Override
			public void execute() {
				try {
					CheckNeedToExit();
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}

		}, 30000, 30000);
	}
	/**
	 * Synchronized so that concurrent checks do not interleave their removes and refreshes.
	 */
	public synchronized void CheckNeedToExit(){
        LOG.info("CheckNeedToExit:begin:"+taskId+","+YdbWorkerServer.getServerId());
        YdbTaskInfo info = UniqConfig.getCluster().higo_info(TaskCheckTable_kill, taskId);
        if((info !=null) && (!info.getUuid().equals(YdbWorkerServer.getServerId()))){
            YdbTaskInfo info2 = UniqConfig.getCluster().higo_info(TaskCheckTable, taskId);
            if((info2 !=null) && (info2.getUuid().equals(YdbWorkerServer.getServerId()))){
                // Only removes the active entry when this server owns it, so another server's
                // entry is left in place.
                UniqConfig.getCluster().higo_remove_task(TaskCheckTable,taskId);
                LOG.info("CheckNeedToExit:remove:" + info + "," + YdbWorkerServer.getServerId()+","+info2);
            }
            LOG.info("CheckNeedToExit:yes:"+info+","+YdbWorkerServer.getServerId()+","+info2);
            // Records why the process stopped before System.exit, which getException can read.
            exception.set( new Exception(new Exception(YdbWorkerServer.getServerId() + "<>" + info.toString())));
            System.exit(0);
        }
        LOG.info("CheckNeedToExit:no:"+info);
        // Refreshes both tables so other servers do not see this server's entries as stale.
        SendKillOtherTask();
	    MarkCurrentTaskActive();

	}
    /**
     * Stays null unless CheckNeedToExit decides to exit.
     */
    AtomicReference<Throwable> exception  = new AtomicReference<Throwable>(null);
    public Throwable getException(){
        return  exception.get();
    }

    // rethrows a checked exception unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
