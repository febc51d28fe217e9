/*
 * Generates increasing transaction ids of the form minute stamp (yyMMddHHmm) times 100000000 plus
 * a counter, so the ids sort by time. Every call that yields an id runs under one lock, rereads
 * the clock only when the refresh check fires, and records its result for get(). setMax pushes the
 * generator past an id read back from a log.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class EditLogTransId {

	private static TimerPools TIMER = null;
	private static Object TIMER_LOCK = new Object();

	public static TimerPools getTimer() {
		synchronized (TIMER_LOCK) {
			if (TIMER == null)
				TIMER = new TimerPools("EditLogTransId");
			return TIMER;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		EditLogTransId edit = new EditLogTransId();
		for (int i = 0; i < 10; i++) {
			System.out.println(edit.incrementAndGet());
			System.out.println(edit.addAndGet(10));
			System.out.println(edit.setMax(160730222_100000013L));
			System.out.println(edit.setMax(160730222_500000013L));
			System.out.println(edit.setMax(160730222_900000013L));
			System.out.println(edit.setMax(160730232_900000013L));
			System.out.println(edit.setMax(160730222_900000013L));
			System.out.println("====");
			Thread.sleep(1000);
		}
	}

	/**
	 * The constructor already consumes the first id, so get() holds a real id from the start.
	 */
	public EditLogTransId() {
		check = new RefreshCheck(getTimer(), 10);
		ts = getTs();
		incrementAndGet();
	}

	long ts;

	AtomicLong myTransactionId = new AtomicLong(0);
	AtomicLong myTransactioncurrent = new AtomicLong(0);

	RefreshCheck check;

	Object lock = new Object();

	public long incrementAndGet() {
		synchronized (lock) {
			resetTs();
			// Example: with a stamp of 5 and the counter reaching 13, the id is 500000013. Past
			// 99999999 the counter wraps within the same stamp.
			long ret = ts * SPAN + (myTransactionId.incrementAndGet() % SPAN);
			myTransactioncurrent.set(ret);
			return ret;
		}
	}

	public long addAndGet(long delta) {
		synchronized (lock) {
			resetTs();
			myTransactionId.addAndGet(delta);
			long ret = ts * SPAN + (myTransactionId.incrementAndGet() % SPAN);
			myTransactioncurrent.set(ret);
			return ret;
		}
	}

	private void resetTs() {
		if (check.check()) {
			long n = getTs();
			resetTs(n);
		}
	}

	/**
	 * The stamp only moves forward, and each forward move restarts the counter at zero.
	 */
	private void resetTs(long n) {
		if (n > ts) {
			ts = n;
			myTransactionId.set(0);
		}
	}

	public long setMax(long txid) {
		synchronized (lock) {
			resetTs();
			// The incoming id is split into stamp and counter. The generator adopts the larger
			// stamp, then the larger counter, so apart from counter wrap the returned id is above
			// txid.
			long last_ts = txid / SPAN;
			resetTs(last_ts);
			long last_txid = txid % SPAN;
			myTransactionId.set(Math.max(last_txid, myTransactionId.get()));
			long ret = ts * SPAN + (myTransactionId.incrementAndGet() % SPAN);
			myTransactioncurrent.set(ret);
			return ret;
		}
	}

	public long get() {
		synchronized (lock) {
			return myTransactioncurrent.get();
		}
	}

	private static long SPAN = 100000000L;

	/**
	 * Caps txid at the id that opens the minute maxPurger seconds ago, then raises it to at least
	 * the id that opens the minute minPurger seconds ago.
	 */
	public static long getAllowPurgerId(long txid) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
		long t1 = SPAN
				* Long.parseLong(format.format(new Date(MillisecondClock.CLOCK
						.now() - (1000l * UniqConfig.INSTANCE().maxPurger()))));
		long t2 = SPAN
				* Long.parseLong(format.format(new Date(MillisecondClock.CLOCK
						.now() - (1000l * UniqConfig.INSTANCE().minPurger()))));
		return Math.max(Math.min(txid, t1), t2);
	}

	private long getTs() {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
		return Long.parseLong(format.format(new Date(MillisecondClock.CLOCK
				.now())));
	}
}
