/*
 * Holds a timed pause flag for one instance. setPause records the flag and a deadline secs seconds
 * from now, and getIsPause reports the pause until that deadline passes.
 */
package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MergerPauseSignal {
	private static final Log LOG = LogFactory.getLog(MergerPauseSignal.class.getName());
	AtomicBoolean isPause = new AtomicBoolean(false);
	AtomicLong PauseTs = new AtomicLong(0);
	AtomicLong PauseSecs = new AtomicLong(0);
	AtomicLong txid = new AtomicLong(0);

	public void setPause(boolean ispause, long secs) {
		LOG.info("ReaderPauseSignal set pause " + ispause + "," + secs);
		txid.incrementAndGet();
		isPause.set(ispause);
		// The deadline is in milliseconds: secs 5 at now 10000 gives 15000.
		PauseTs.set(MillisecondClock.CLOCK.now() + 1000 * secs);
		PauseSecs.set(secs);
	}

	public boolean getIsPause() {
		if (isPause.get()) {
			// Still paused at the deadline itself; the first call after it clears the flag, so
			// later calls skip the clock read.
			if ((MillisecondClock.CLOCK.now() <= PauseTs.get())) {
				return true;
			} else {
				isPause.set(false);
			}
		}
		return false;
	}
}
