/*
 * Logs a snapshot of the partition registry counts and the owner's creation time every 120
 * seconds, forever; any error while building or logging a snapshot is swallowed so the loop keeps
 * running.
 */
package cn.net.zalsaza.blockcache;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

class WorkInfoReporter implements Runnable {
	final Ya100WorkerServer owner;

	WorkInfoReporter(Ya100WorkerServer owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		while (true) {
			try {
				YdbWorkInfo w = new YdbWorkInfo(
						0,
						PartitionRegistry.getPartitions(), PartitionRegistry.getTotal(), PartitionRegistry.getCurrent(),
						owner.createdAt);
				Ya100WorkerServer.LOG.info("YdbWorkInfo "+w.toYa100String().replaceAll("<br>",
						"\r\n"));
			} catch (Throwable e) {
			}
			// An interrupt only ends the current sleep; the loop never exits.
			try {
				Thread.sleep((long) 120 * 1000);
			} catch (InterruptedException e) {

			}
		}
	}
}
