/*
 * Keeps one process-wide, time-limited pause in static state and lets reader threads wait on it.
 * setPause sets the pause and records it as lastInfo with a new txid. setPauseForSqlCommand
 * applies a temporary pause and returns the recorded state. RecoverForSqlCommand later restores
 * that state unless a setPause has happened since. PauseSignal blocks the caller while getIsPause
 * holds.
 */
package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReaderPauseSignal {
	private static final Log LOG = LogFactory.getLog(ReaderPauseSignal.class.getName());
	static AtomicBoolean isPause = new AtomicBoolean(false);
	static AtomicLong PauseTs = new AtomicLong(0);
	static AtomicLong PauseSecs = new AtomicLong(0);
	static AtomicLong txid = new AtomicLong(0);

	/**
	 * Guarded by lock; null until the first setPause or setPauseForSqlCommand.
	 */
	static SetPauseForSqlCommand lastInfo = null;
	static Object lock = new Object();

	public static class SetPauseForSqlCommand {
		boolean ispause;
		long ts;
		long secs;
		long txid;

		public SetPauseForSqlCommand(boolean ispause, long ts, long secs, long txid) {
			this.ispause = ispause;
			this.ts = ts;
			this.secs = secs;
			this.txid = txid;
		}

		@Override
		public String toString() {
			return "SetPauseForSqlCommand [ispause=" + ispause + ", ts=" + ts + ", secs=" + secs + ", txid=" + txid
					+ "]";
		}

	}

	public static SetPauseForSqlCommand setPauseForSqlCommand(boolean ispause, long secs) {
		LOG.info("setPauseForSqlCommand set pause " + ispause + "," + secs);
		synchronized (lock) {
			// Only the first call takes a snapshot. After that, the state recorded by the latest
			// setPause is kept, so repeated calls return the same snapshot until setPause replaces
			// it.
			if (lastInfo == null) {
				lastInfo = new SetPauseForSqlCommand(isPause.get(), PauseTs.get(), PauseSecs.get(), txid.get());
			}
		}
		// Unlike setPause, this does not increment txid, so the returned snapshot still matches
		// lastInfo.
		isPause.set(ispause);
		PauseTs.set(MillisecondClock.CLOCK.now() + 1000 * secs);
		PauseSecs.set(secs);
		synchronized (lock) {
			return lastInfo;
		}
	}

	/**
	 * Expects the value returned by setPauseForSqlCommand. A differing txid means setPause has
	 * replaced lastInfo, and the newer pause stays in force.
	 */
	public static void RecoverForSqlCommand(SetPauseForSqlCommand state) {
		synchronized (lock) {
			if (state.txid == lastInfo.txid) {
				LOG.info("RecoverForSqlCommand set pause " + lastInfo.toString());
				isPause.set(lastInfo.ispause);
				PauseTs.set(lastInfo.ts);
				PauseSecs.set(lastInfo.secs);
			} else {
				LOG.info("RecoverForSqlCommand has change " + lastInfo.toString());
			}
		}
	}

	public static void setPause(boolean ispause, long secs) {
		LOG.info("ReaderPauseSignal set pause " + ispause + "," + secs);
		txid.incrementAndGet();
		isPause.set(ispause);
		PauseTs.set(MillisecondClock.CLOCK.now() + 1000 * secs);
		PauseSecs.set(secs);
		synchronized (lock) {
			// Snapshots the values just set, so a later recover restores this pause.
			lastInfo = new SetPauseForSqlCommand(isPause.get(), PauseTs.get(), PauseSecs.get(), txid.get());
		}
	}

	public static String getInfo() {
		// ts shows the pause length in seconds; diff is now minus the deadline, which is negative
		// while paused.
		return "isPause:" + isPause.get() + ",ts:" + PauseSecs.get() + ",diff:"
				+ (MillisecondClock.CLOCK.now() - PauseTs.get());
	}

	/**
	 * Sleeps in one-second steps until the pause is cleared or expires. Interrupts are ignored, so
	 * an interrupt does not end the wait.
	 */
	public static void PauseSignal() {
		if (getIsPause()) {
			LOG.info("ReaderPauseSignal " + getInfo());
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			while (getIsPause()) {
				LOG.info("ReaderPauseSignal " + getInfo());
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public static boolean getIsPause() {
		if (isPause.get()) {
			// True through the deadline itself; once past it, the flag is cleared.
			if ((MillisecondClock.CLOCK.now() <= PauseTs.get())) {
				return true;
			} else {
				isPause.set(false);
			}
		}
		return false;
	}
}
