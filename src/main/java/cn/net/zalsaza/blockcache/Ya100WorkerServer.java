/*
 * Process-wide singleton that owns one maximum-priority background thread running
 * WorkInfoReporter. getInstance creates it and starts it on the first call. start and stop guard
 * the thread under a private lock so at most one reporter runs at a time.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ya100WorkerServer {
	public static Logger LOG = LoggerFactory.getLogger("Ya100WorkerServer");

	private Thread worker = null;
	private Object lock = new Object();
	private static Ya100WorkerServer instance = null;

	public static synchronized Ya100WorkerServer getInstance() {
		if (instance == null) {
			instance = new Ya100WorkerServer();
			instance.start();
		}
		return instance;
	}

	/**
	 * startTime is reset on each start. createdAt below is fixed at construction and is the value
	 * the reporter logs.
	 */
	private AtomicLong startTime = new AtomicLong(
			MillisecondClock.CLOCK.now());

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stop();
	}

	public void stop() {
		LOG.info("######free server######################");
		synchronized (lock) {
			if (worker != null) {

				try {
					// An interrupt only cuts short the reporter's current sleep, because its loop
					// catches the interrupt and continues. Clearing worker lets a later start
					// launch another thread.
					worker.interrupt();
					worker = null;

				} catch (Throwable ignored) {
				}
				worker = null;
			}
		}
	}

	public void start() {
		synchronized (lock) {
			if (worker == null) {
				startTime.set(MillisecondClock.CLOCK.now());
				worker = new Thread(new WorkInfoReporter(this),
						"solrRequestServer_ya100");
				worker.setPriority(Thread.MAX_PRIORITY);
				worker.start();
			}
		}

	}

	final long createdAt = MillisecondClock.CLOCK.now();
}
