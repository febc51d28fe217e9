package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Factories for executors whose threads carry the pool's name and a priority. A RunWithName task
 * runs under its timeout watch (see YdbTimeoutSubmitService) and is dropped when its MaxQueue
 * tasks are already waiting.
 */
public class NamedThreadPool {
	static Logger LOG = Logger.getLogger("NamedThreadPool");

	public static enum Thread_pri {
		/**
		 * Thread priorities 1, 5 and 10.
		 */
		low(Thread.MIN_PRIORITY), normal(Thread.NORM_PRIORITY), high(Thread.MAX_PRIORITY);

		final int priority;

		Thread_pri(int priority) {
			this.priority = priority;
		}
	}

	/**
	 * Fixed pool: size threads that stay, tasks wait in the given queue.
	 */
	public static AutoShutdownPool createWithNameFix(int size, String name, Thread_pri pri,
			BlockingQueue<Runnable> queue) {
		// With a bounded queue, a full queue makes the executor reject tasks
		// (RejectedExecutionException by default).
		return new AutoShutdownPool(name, size, pri.priority, false, queue);
	}

	public static AutoShutdownPool createWithNamePoolFix(int size, String name) {
		return createWithNameProiFix(Thread_pri.normal.priority, size, name);
	}

	public static AutoShutdownPool createWithNameLowPoolFix(int size, String name) {
		return createWithNameProiFix(Thread_pri.low.priority, size, name);
	}

	public static AutoShutdownPool createWithNameHighPoolFix(int size, String name) {
		return createWithNameProiFix(Thread_pri.high.priority, size, name);
	}

	public static AutoShutdownPool createWithNameProiFix(int priority, int size, String name) {
		// A null queue means an unbounded LinkedBlockingQueue: never more than size threads, and
		// nothing is rejected.
		return new AutoShutdownPool(name, size, priority, false, null);
	}

	/**
	 * Cached pool: up to size threads, each ending after a minute idle.
	 */
	public static AutoShutdownPool createWithNamePoolCache(int size, String name) {
		// idleTimeout true lets even core threads end after the 60 second keep-alive.
		return new AutoShutdownPool(name, size, Thread_pri.normal.priority, true, null);
	}

	public static AutoShutdownPool createWithNameHighPoolCache(int size, String name) {
		return new AutoShutdownPool(name, size, Thread_pri.high.priority, true, null);
	}

	/**
	 * A task with a name for logs, a start time and a timeout in seconds (0: none).
	 */
	public static abstract class RunWithName implements Runnable {
		public abstract long getStartTs();

		public abstract String debugmsg();

		/**
		 * 0 means no timeout; warntimetout works the same way.
		 */
		public int timetout() {
			return 0;
		}

		public int warntimetout() {
			return 0;
		}

		/**
		 * Queued tasks allowed before this one is dropped.
		 */
		public int MaxQueue() {
			// Integer.MAX_VALUE means the task is never dropped.
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Holds one executor and shuts it down once nothing refers to the holder any more.
	 */
	public static class AutoFinalizePool {
		public final ThreadPoolExecutor pool;

		AutoFinalizePool(ThreadPoolExecutor pool) {
			this.pool = pool;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			pool.shutdown();
		}
	}

	/**
	 * A named pool; getAutoFinalizePool(true) swaps in a fresh executor (new threads, no
	 * thread-locals), the old one ends when its last user lets go of it.
	 */
	public static class AutoShutdownPool implements Executor {
		final String name;
		final int size;
		final int priority;
		final boolean idleTimeout;
		final BlockingQueue<Runnable> queue;
		final AtomicInteger threadCount = new AtomicInteger(0);
		private AutoFinalizePool current = null;

		AutoShutdownPool(String name, int size, int priority, boolean idleTimeout, BlockingQueue<Runnable> queue) {
			this.name = name;
			this.size = size;
			this.priority = priority;
			this.idleTimeout = idleTimeout;
			this.queue = queue;
			// The first executor is built right away, so current is never null afterwards.
			getAutoFinalizePool(false);
		}

		/**
		 * Synchronized, so concurrent callers all get the same executor and a renewal replaces it
		 * only once.
		 */
		public synchronized AutoFinalizePool getAutoFinalizePool(boolean renew) {
			if (renew || current == null) {
				BlockingQueue<Runnable> q = queue == null ? new LinkedBlockingQueue<Runnable>() : queue;
				ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, q,
						new ThreadFactory() {
							@Override
							public Thread newThread(Runnable r) {
								// The counter belongs to the holder, so numbering goes on across
								// renewals. A pool "q" of size 2 renewed once names its threads
								// q_1, q_2, then q_3, q_4.
								Thread t = new Thread(r, name + "_" + threadCount.incrementAndGet());
								// Daemon threads, so a pool never keeps the JVM alive.
								t.setDaemon(true);
								t.setPriority(priority);
								return t;
							}
						});
				// Core and max are both size, so the 60 second keep-alive matters only when core
				// threads may time out.
				executor.allowCoreThreadTimeOut(idleTimeout);
				if (current != null) {
					LOG.info("renew pool " + name);
				}
				// The old holder stays alive for as long as callers still hold it.
				current = new AutoFinalizePool(executor);
			}
			return current;
		}

		@Override
		public void execute(Runnable command) {
			if (command instanceof RunWithName) {
				RunWithName task = (RunWithName) command;
				// Counts only waiting tasks, not running ones, and is read without a lock, so
				// MaxQueue is a soft limit.
				int queued = getAutoFinalizePool(false).pool.getQueue().size();
				if (queued >= task.MaxQueue()) {
					LOG.warn("skip " + name + "," + task.debugmsg() + ",queued:" + queued);
					// The caller is not told; the task is only logged as skipped.
					return;
				}
				// The Future is discarded here; a failure is still logged by NamedCall.
				new YdbTimeoutSubmitService<Object>(this).submitWithname(new NamedCall(task));
				return;
			}
			getAutoFinalizePool(false).pool.execute(command);
		}

		/**
		 * Unlike execute, submit applies no MaxQueue check.
		 */
		public Future<?> submit(Runnable command) {
			if (command instanceof RunWithName) {
				return new YdbTimeoutSubmitService<Object>(this).submitWithname(new NamedCall((RunWithName) command));
			}
			return getAutoFinalizePool(false).pool.submit(command);
		}

		public <T> Future<T> submit(Callable<T> task) {
			if (task instanceof YdbTimeoutSubmitService.CallableWithName) {
				return new YdbTimeoutSubmitService<T>(this).submitWithname((YdbTimeoutSubmitService.CallableWithName<T>) task);
			}
			return getAutoFinalizePool(false).pool.submit(task);
		}
	}

	/**
	 * Runs a RunWithName with its name on the thread, logging a failure.
	 */
	static class NamedCall implements YdbTimeoutSubmitService.CallableWithName<Object> {
		final RunWithName task;

		NamedCall(RunWithName task) {
			this.task = task;
		}

		@Override
		public Object call() throws Exception {
			Thread t = Thread.currentThread();
			String threadName = t.getName();
			// The thread is named like "q_3@<debugmsg>" while the task runs and is restored in
			// finally, so a pooled thread never keeps a finished task's name.
			t.setName(threadName + "@" + task.debugmsg());
			try {
				task.run();
			} catch (RuntimeException e) {
				LOG.error("RunWithName " + task.debugmsg(), e);
				throw e;
			} catch (Error e) {
				LOG.error("RunWithName " + task.debugmsg(), e);
				throw e;
			} finally {
				t.setName(threadName);
			}
			return null;
		}

		@Override
		public String debugmsg() {
			return task.debugmsg();
		}

		@Override
		public int timetout() {
			return task.timetout();
		}

		@Override
		public int warntimetout() {
			return task.warntimetout();
		}

		@Override
		public long getStartTs() {
			return task.getStartTs();
		}
	}
}
