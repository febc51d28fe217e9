package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Keeps the first uncaught error of a thread in the given reference, for the owner to take later.
 */
public class YdbUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	static Logger LOG = Logger.getLogger("YdbUncaughtExceptionHandler");

	final AtomicReference<Throwable> error;

	public YdbUncaughtExceptionHandler(AtomicReference<Throwable> error) {
		this.error = error;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		LOG.error("uncaught " + t.getName(), e);
		// Only the first error is stored; later ones are logged only. The owner clears it by
		// setting null.
		error.compareAndSet(null, e);
	}
}
