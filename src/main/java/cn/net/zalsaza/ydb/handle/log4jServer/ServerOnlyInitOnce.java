package cn.net.zalsaza.ydb.handle.log4jServer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * One-time setup of a server process, run on every UniqConfig.INSTANCE() call: inside a YARN
 * container the root logger also writes ya100.log in the container log directory, the log the
 * monitor page links for each worker. Elsewhere it does nothing.
 */
public class ServerOnlyInitOnce {
	private static final AtomicBoolean done = new AtomicBoolean(false);

	public static void init() {
		// Only the first caller gets past this, even when calls run at once. The flag stays set
		// after a failure, so setup is never tried again.
		if (!done.compareAndSet(false, true)) {
			return;
		}
		String logdir = System.getProperty("spark.yarn.app.container.log.dir");
		// When the property is absent, no file appender is added, and later calls will not look
		// for it again.
		if (logdir == null) {
			return;
		}
		Logger root = Logger.getRootLogger();
		try {
			RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %p %c: %m%n"),
					new File(logdir, "ya100.log").getAbsolutePath());
			appender.setName("ya100");
			root.addAppender(appender);
		} catch (IOException e) {
			// A failed appender is only logged through the existing root appenders; init itself
			// never throws.
			root.error("ServerOnlyInitOnce ya100.log " + logdir, e);
		}
	}
}
