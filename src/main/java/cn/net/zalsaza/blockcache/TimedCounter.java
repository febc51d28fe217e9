/*
 * A counter paired with a timestamp for rate-limiting. increment, reset, checkInterval and
 * getCount all hold the same lock object, and toString prints the count and the formatted
 * timestamp.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

public class TimedCounter {
    @Override
    public String toString() {
        return " [v:" + count + ", ts:" + DateFormat.get_yyyyMMddHHmmss().format(timestamp) + "]";
    }

    long timestamp = 0;
    long count = 0;

    public TimedCounter() {

    }

    Object lock = new Object();

    public void reset() {
        synchronized (lock) {
            count = 0;
        }
    }

    public void increment() {
        synchronized (lock) {
            count = count + 1;
        }
    }

    /**
     * Returns true and stores the time when more than interval has passed since the last true
     * result. Since timestamp starts at 0, the first call is true whenever now exceeds interval.
     * Example with interval 1000 and last true at 5000: now 5800 gives false, and now 6001 gives
     * true and stores about 6001, from a second clock read. reset leaves the timestamp alone.
     */
    public boolean checkInterval(long interval) {
        synchronized (lock) {
            if (MillisecondClock.CLOCK.now() - timestamp > interval) {
                timestamp = MillisecondClock.CLOCK.now();
                return true;
            } else {
                return false;
            }
        }
    }

    public synchronized long getCount() {
        synchronized (lock) {
            return count;
        }
    }
}
