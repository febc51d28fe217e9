/*
 * Runs the worker's heartbeat cycle endlessly, pausing ten seconds between cycles, and ends the
 * whole JVM with status 0 as soon as a cycle throws.
 */
package cn.net.zalsaza.blockcache;

class HeartbeatRunnable implements Runnable {
	final RealTimeWorker  worker;
	HeartbeatRunnable(RealTimeWorker worker){
		this.worker = worker;
	}
	@Override
	public void run() {
		while(true){
			//异常后退出worker
			try{
				this.worker.heartbeatCycle();	
			}catch(Throwable e){
				System.exit(0);
			}
			
			try{
				Thread.sleep(10000);
			}catch(InterruptedException e){
				
			}
		}
	}	
		
}
