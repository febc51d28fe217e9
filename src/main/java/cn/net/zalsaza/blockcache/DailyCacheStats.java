/*
 * Day-level copies of the block cache counters, filled by BlockCacheStats.collectStats as each
 * hour ends. rollDay is called from collectStats after that transfer. It snapshots every counter
 * in the same 27-value order, logs the snapshot through BlockCacheStats.formatEntry and keeps it
 * in a history keyed by day. When the day key changes, it also zeroes the counters. collectStats
 * merges the returned history copy into its hourly one.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.LruMap;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DailyCacheStats {
    private static final Log log = LogFactory.getLog(DailyCacheStats.class);
    /**
     * Public so collectStats can add the hourly values. Each field mirrors the BlockCacheStats
     * counter of the same name, except that putTsMax holds a maximum rather than a sum.
     */
    public static AtomicLong docValueCount = new AtomicLong(0);
    public static AtomicLong docValueSize = new AtomicLong(0);
    public static AtomicLong readerCount = new AtomicLong(0);
    public static AtomicLong dvReaderCount = new AtomicLong(0);
    public static AtomicLong readerBytes = new AtomicLong(0);
    public static AtomicLong dvReaderBytes = new AtomicLong(0);
    public static AtomicLong putWriteCount = new AtomicLong(0);
    public static AtomicLong putReadCount = new AtomicLong(0);
    public static AtomicLong putTsTotal = new AtomicLong(0);
    public static AtomicLong putTsOver10 = new AtomicLong(0);
    public static AtomicLong putTsMax = new AtomicLong(0);
    public static AtomicLong totalReadCount = new AtomicLong(0);
    public static AtomicLong hitReadCount = new AtomicLong(0);
    public static AtomicLong hitCurReadCount = new AtomicLong(0);
    public static AtomicLong hitWriteCount = new AtomicLong(0);
    public static AtomicLong hitCurWriteCount = new AtomicLong(0);
    public static AtomicLong invertBits = new AtomicLong(0);
    public static AtomicLong searchCount = new AtomicLong(0);
    public static AtomicLong groupbySocketCount = new AtomicLong(0);
    public static AtomicLong selectSocketCount = new AtomicLong(0);
    public static AtomicLong groupbyLocalCount = new AtomicLong(0);
    public static AtomicLong selectLocalCount = new AtomicLong(0);
    public static AtomicLong rowCount = new AtomicLong(0);
    public static AtomicLong rowSize = new AtomicLong(0);
    public static AtomicLong statBits = new AtomicLong(0);
    /**
     * Daily snapshots keyed by yyyyMMdd strings, held in a map obtained from LruMap.create(3).
     */
    static LinkedHashMap<String, List<Long>> history = new LruMap<String, List<Long>>().create(3);

    /**
     * Used only inside the synchronized rollDay, since SimpleDateFormat is not thread-safe.
     */
    static SimpleDateFormat fff = new SimpleDateFormat("yyyyMMdd");
    /**
     * Day key of the previous rollDay call; it starts empty, so the first call only records a
     * snapshot.
     */
    static String lastTime = "";
    public static AtomicLong reuseCount = new AtomicLong(0);
    public static AtomicLong nonReuseCount = new AtomicLong(0);

    // When the day changes, the daily counters are logged, kept in the history and reset.
    public static synchronized LinkedHashMap<String, List<Long>> rollDay() {
        String firstTime = fff.format(new Date(MillisecondClock.CLOCK.now()));
        // Same order as in collectStats, so formatStats reads the right index for each value.
        List<Long> currentStats = Arrays.asList(
                totalReadCount.get(),
                putReadCount.get(),
                putWriteCount.get(),

                hitReadCount.get(),
                hitWriteCount.get(),
                hitCurReadCount.get(),
                hitCurWriteCount.get(),


                rowCount.get(),
                rowSize.get(),

                searchCount.get(),
                invertBits.get(),
                groupbySocketCount.get(),
                selectSocketCount.get(),
                groupbyLocalCount.get(),
                selectLocalCount.get(),
                statBits.get(),
                reuseCount.get(),
                nonReuseCount.get(),


                putTsTotal.get(),
                putTsOver10.get(),
                putTsMax.get(),

                readerCount.get(),
                dvReaderCount.get(),
                readerBytes.get(),
                dvReaderBytes.get(),
                docValueCount.get(),
                docValueSize.get()
        );

        // On a new day, the snapshot covers the finished day with all hours transferred into it.
        // It is logged and stored under the previous day's key before the counters are zeroed.
        if (!lastTime.isEmpty() && !lastTime.equals(firstTime)) {
            log.info("blockStatInfo=" + lastTime + "\t" + BlockCacheStats.formatEntry(lastTime, currentStats));
            history.put(lastTime, currentStats);

            docValueCount.set(0);
            docValueSize.set(0);
            readerCount.set(0);
            dvReaderCount.set(0);
            readerBytes.set(0);
            dvReaderBytes.set(0);
            reuseCount.set(0);
            nonReuseCount.set(0);
            putWriteCount.set(0);
            putReadCount.set(0);
            putTsTotal.set(0);
            putTsOver10.set(0);
            putTsMax.set(0);
            totalReadCount.set(0);
            hitReadCount.set(0);
            hitCurReadCount.set(0);
            hitWriteCount.set(0);
            hitCurWriteCount.set(0);
            invertBits.set(0);
            statBits.set(0);
            searchCount.set(0);

            groupbySocketCount.set(0);
            selectSocketCount.set(0);
            groupbyLocalCount.set(0);
            selectLocalCount.set(0);
            rowCount.set(0);
            rowSize.set(0);

        } else {
            // On the same day, the day's entry is replaced by the current totals, which hold only
            // hours already transferred and not the hour in progress.
            history.put(firstTime, currentStats);
            log.info("blockStatInfo=" + firstTime + "\t" + BlockCacheStats.formatEntry(firstTime, currentStats));
        }

        lastTime = firstTime;

        // A new map is returned, so the caller's putAll into its own copy leaves this history
        // unchanged.
        LinkedHashMap<String, List<Long>> deep = new LinkedHashMap<String, List<Long>>(history);
        return deep;

    }
}
