/*
 * Holds one process-wide worker that keeps heartbeats going for a set of partition slots. On the
 * first call getInstance runs init, which registers the slots, waits for each check and starts a
 * reader per slot, and then start, which launches a HeartbeatRunnable thread that calls
 * heartbeatCycle repeatedly. A cycle throws if any send or check fails.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100HiveTableInputFormat;
import cn.net.zalsaza.ydb.heartbeat.TaskHeatbeat;
import cn.net.zalsaza.ydb.heartbeat.TaskHeatbeatCheck;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class RealTimeWorker{


	private static Logger logger = Logger.getLogger("Ya100RealTimeWorker");

	private Thread workerThread = null;

	private Object lock = new Object();

	private static RealTimeWorker instance = null;
	
	/**
	 * Only the arguments of the first call take effect; later calls just log theirs and get the
	 * same instance back.
	 */
	public static synchronized RealTimeWorker getInstance(int numExecuter, int cores,String index,String tag) {
		logger.info("WorkerStart INSTANCE " + numExecuter+ "," + cores+ ","+index+","+tag);
		if (instance == null){
			instance = new RealTimeWorker();
			instance.init(numExecuter,cores,index);
			instance.start();
		}
		return instance;
	}
	
	private AtomicLong lastStartTime = new AtomicLong(System.currentTimeMillis());

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.stop();
	}

	/**
	 * The reference is cleared under the lock so that a later start can create a new thread.
	 */
	public void stop() {

		logger.info("######free server######################");
		synchronized (lock) {
			if(workerThread!=null){
				try{
					
					workerThread.interrupt();
					workerThread = null;
				}catch(Throwable e){
					
				}
				workerThread = null;
			}
        }
	}

	public void start()
	{
		synchronized (lock) 
		{
			if(workerThread==null)
			{
				lastStartTime.set(System.currentTimeMillis());
				
				workerThread = new Thread(new HeartbeatRunnable(this),"solrRequestServer_ya100");
				workerThread.setPriority(java.lang.Thread.MAX_PRIORITY);
				workerThread.start();
			}
		}
	
	}

	final long createdAt=System.currentTimeMillis();
	
	/**
	 * Each cycle runs in this order: worker heartbeat, every readiness check, every slot
	 * heartbeat, then a sleep whose length hbSpoutintervel derives from initTime. The first
	 * failure ends the cycle as a RuntimeException.
	 */
	public void heartbeatCycle() {
		try {
			this.taskManager.sendHeartbeat();
		} catch (Throwable e1) {
			throw new RuntimeException(e1);
		}
		/*
		 * prepareLoad报错的spout直接抛出异常
		 */
		for(TaskHeatbeatCheck check : heartbeatChecks){
			Throwable ex = check.getException();
			if (ex != null) {
				throw new RuntimeException(ex);
			}
		}
		/*
		 * 发送心跳到spout
		 */
		for(TaskHeatbeat hb : heartbeats){
			try {
				hb.heartBeat();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		
		try {
			Thread.sleep(1000L*UniqConfig.INSTANCE().hbSpoutintervel(this.initTime));
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	private long initTime=0;
	private TaskHeatbeatCheck heartbeatChecks[]=null;
	private TaskHeatbeat heartbeats[]=null;
	private YdbWorkerServer taskManager;
	public void init(int numExecuter,int cores,String index) {
		this.initTime = System.currentTimeMillis();
		// The number of slots per worker is cores capped by the configured maximum.
		int rtExecuteCores=Math.min(cores,UniqConfig.INSTANCE().Ya100ExecutorCoresMax());
		
		logger.info("ya100  startRealTimeWork execute numExecuter:"+numExecuter+",numCores:"+cores);
		int totalTask=numExecuter*rtExecuteCores;
		this.heartbeatChecks=new TaskHeatbeatCheck[rtExecuteCores];
		int executor=Integer.parseInt(Ya100HiveTableInputFormat.executorId());
		

		int from=Integer.parseInt(index);
		int core=(from-1);
		PartitionRegistry.setProgress(executor, from);
		for(int i=0;i<rtExecuteCores;i++){
			// Slots start at index minus one and are spaced numExecuter apart; with 3 executors, 2
			// slots and index 2 they are 1 and 4, with totalTask 6.
			int serverIndex=core+i*numExecuter;
			PartitionRegistry.addPartition(serverIndex);
			heartbeatChecks[i]=new TaskHeatbeatCheck(serverIndex);
			try {
				// A readiness failure is only logged, and the slot is still used below.
				heartbeatChecks[i].waitGetReady();
			} catch (Throwable e1) {
				logger.info("waitGetReady",e1);
			}
		}
		this.heartbeats=new TaskHeatbeat[rtExecuteCores];
		for(int i=0;i<rtExecuteCores;i++){
			int serverIndex=core+i*numExecuter;
			heartbeats[i]=new TaskHeatbeat(serverIndex,heartbeatChecks[i]);
			// One reader is started per slot, and each is given the total slot count.
			new YdbReaderServer(serverIndex,totalTask).startReaders();
		}
        		
		// This is assigned last, so heartbeatCycle cannot run until init has completed.
		taskManager=YdbWorkerServer.getInstance();
	}

	
}
