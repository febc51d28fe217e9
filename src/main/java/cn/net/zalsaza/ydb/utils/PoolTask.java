package cn.net.zalsaza.ydb.utils;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer job run by TimerPools: run() calls execute() and logs a failure under logMsg(), so a
 * failing job does not kill the timer thread.
 */
public abstract class PoolTask extends TimerTask {
	static Logger LOG = Logger.getLogger("PoolTask");

	public abstract void execute();

	public String logMsg() {
		return this.getClass().getName();
	}

	@Override
	public void run() {
		try {
			execute();
		} catch (Throwable e) {
			LOG.error("PoolTask " + logMsg(), e);
		}
	}
}
