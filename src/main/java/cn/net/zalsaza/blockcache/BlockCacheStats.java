/*
 * Process-wide block cache and query counters kept as static atomics and raised by the on*
 * methods. collectStats snapshots every counter into a 27-value list in a fixed order, logs it and
 * keeps it in a history keyed by hour. When the hour changes, it also adds the counters into
 * DailyCacheStats, zeroes them and lets DailyCacheStats roll the day. formatStats and formatEntry
 * turn such lists into HTML-style text, reading each value by position, so the list order and the
 * indices there must stay in step.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.LruMap;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BlockCacheStats {

    private static final Log log = LogFactory.getLog("BlockCacgeStat");
    /**
     * Public counters can be changed without going through the on* methods; like the private ones,
     * collectStats zeroes them at each hour change.
     */
    public static AtomicLong docValueCount = new AtomicLong(0);
    public static AtomicLong docValueSize = new AtomicLong(0);

    public static AtomicLong readerCount = new AtomicLong(0);
    public static AtomicLong dvReaderCount = new AtomicLong(0);
    public static AtomicLong readerBytes = new AtomicLong(0);
    public static AtomicLong dvReaderBytes = new AtomicLong(0);

    private static AtomicLong putWriteCount = new AtomicLong(0);
    private static AtomicLong putReadCount = new AtomicLong(0);
    private static AtomicLong putTsTotal = new AtomicLong(0);
    private static AtomicLong putTsOver10 = new AtomicLong(0);
    private static AtomicLong putTsMax = new AtomicLong(0);
    private static AtomicLong totalReadCount = new AtomicLong(0);
    private static AtomicLong hitReadCount = new AtomicLong(0);
    private static AtomicLong hitCurReadCount = new AtomicLong(0);
    private static AtomicLong hitWriteCount = new AtomicLong(0);
    private static AtomicLong hitCurWriteCount = new AtomicLong(0);
    private static AtomicLong statBits = new AtomicLong(0);
    private static AtomicLong invertBits = new AtomicLong(0);
    private static AtomicLong searchCount = new AtomicLong(0);
    private static AtomicLong groupbySocketCount = new AtomicLong(0);
    private static AtomicLong selectSocketCount = new AtomicLong(0);
    private static AtomicLong groupbyLocalCount = new AtomicLong(0);
    private static AtomicLong selectLocalCount = new AtomicLong(0);
    private static AtomicLong rowCount = new AtomicLong(0);
    private static AtomicLong rowSize = new AtomicLong(0);
    public static AtomicLong reuseCount = new AtomicLong(0);
    public static AtomicLong nonReuseCount = new AtomicLong(0);

    public static void onDocValue() {
        docValueCount.incrementAndGet();
    }

    public static void addDocValueSize(int sz) {
        docValueSize.addAndGet(sz);
    }

    /**
     * Counts one opened reader and adds its size; a size of zero or below still adds one byte, so
     * onReaderOpen(0) raises readerBytes by 1.
     */
    public static void onReaderOpen(int sz) {
        readerCount.incrementAndGet();
        if (sz > 0)
            readerBytes.addAndGet(sz);
        else
            readerBytes.incrementAndGet();
    }

    /**
     * Same size rule as onReaderOpen, applied to the doc-values field reader counters.
     */
    public static void onReaderField(int sz) {
        dvReaderCount.incrementAndGet();
        if (sz > 0)
            dvReaderBytes.addAndGet(sz);
        else
            dvReaderBytes.incrementAndGet();

    }

    // for write.
    public static void onPutWrite() {
        putWriteCount.incrementAndGet();
    }

    public static void onTotalRead() {
        totalReadCount.incrementAndGet();
    }

    /**
     * Records one timed put: tsSpan is summed into putTsTotal, and counted in putTsOver10 only
     * when strictly above 10, so a span of 10 is not counted. The largest span seen since the last
     * reset is kept as putTsMax.
     */
    public static void onPut(long tsSpan) {
        putReadCount.incrementAndGet();
        putTsTotal.addAndGet(tsSpan);
        if (tsSpan > 10)
            putTsOver10.incrementAndGet();
        putTsMax.set(Math.max(putTsMax.get(), tsSpan));
    }

    public static void onHit(boolean write) {
        if (write)
            hitWriteCount.incrementAndGet();
        else
            hitReadCount.incrementAndGet();
    }

    public static void onHitCurrent(boolean write) {
        if (write)
            hitCurWriteCount.incrementAndGet();
        else
            hitCurReadCount.incrementAndGet();
    }

    /**
     * onRows adds a whole batch while onDocument counts a single row; both feed the counters
     * printed as addDoc rows and sz.
     */
    public static void onRows(int rows, long sz) {
        rowCount.addAndGet(rows);
        rowSize.addAndGet(sz);
    }

    public static void onDocument(long sz) {
        rowCount.incrementAndGet();
        rowSize.addAndGet(sz);
    }

    /**
     * searchCount rises on every call, and at most one of the four per-type counters rises, since
     * each check compares against a distinct constant. qt must not be null, because equals is
     * called on it.
     */
    public static void onSearch(QueryType qt) {
        searchCount.incrementAndGet();

        if (qt.equals(QueryType.groupbySocket))
            groupbySocketCount.incrementAndGet();
        if (qt.equals(QueryType.selectTonNSocket))
            selectSocketCount.incrementAndGet();

        if (qt.equals(QueryType.groupbylocal))
            groupbyLocalCount.incrementAndGet();
        if (qt.equals(QueryType.selectTonNlocal))
            selectLocalCount.incrementAndGet();
    }

    public static void onInvertBits(int bits) {
        invertBits.addAndGet(bits);
    }

    public static void onStatBits(int bits) {
        statBits.addAndGet(bits);
    }

    public static void onNonReuse() {
        nonReuseCount.incrementAndGet();
    }

    public static void onReuse() {
        reuseCount.incrementAndGet();
    }

    /**
     * Wraps one snapshot in a one-entry map so that it prints in the same format as a set of
     * entries.
     */
    public static String formatEntry(String from, List<Long> last) {
        Map<String, List<Long>> currentStats = new HashMap<String, List<Long>>();
        currentStats.put(from, last);
        return formatStats(currentStats);
    }

    static String[] units = new String[]{"b", "kb", "mb", "gb", "tb"};

    /**
     * Divides by 1024 until the value falls below 1024 and takes the unit reached: 1536 becomes
     * 1.5 with kb, and 500 stays 500.0b. The #.0 pattern prints values under one without a leading
     * zero, so 0 shows as .0b.
     */
    private static String formatSize(double size) {
        String unit = "b";
        for (int i = 0; i < units.length; i++) {
            if (size < 1024) {
                unit = units[i];
                break;
            }

            size = size / 1024.0;
        }

        DecimalFormat df = new DecimalFormat("#.0");
        String formated = df.format(size);
        return formated + unit;


    }

    /**
     * Builds one block per map entry, each with four parts indented by full-width spaces: added
     * documents, readers and doc values, block reads, puts and hits, then searches. Values are
     * fetched by position, so every list must hold the 27 values in collectStats order, or get
     * throws IndexOutOfBoundsException.
     */
    public static String formatStats(Map<String, List<Long>> currentStats) {

        StringBuffer sb = new StringBuffer();

        String eol = "";
        for (Map.Entry<String, List<Long>> entry : currentStats.entrySet()) {
            List<Long> last = entry.getValue();
            String str = entry.getKey();
            String addstr = eol + str + "=addDoc rows:" + last.get(7) + ",sz:" + formatSize(last.get(8)) + "";
            str = addstr;
            // Indices 21 to 24 are reader count, doc-values reader count, reader bytes and
            // doc-values reader bytes, printed as a count pair then a byte pair; 25 and 26 are
            // doc-value count and size.
            addstr = str + "<br>　　　　reader(" + last.get(21) + ":" + last.get(22) + "," + last.get(23) + ":" + last.get(24) + ")";
            str = addstr;
            addstr = str + ",docvalues(" + last.get(25) + ":" + last.get(26) + ")";
            str = addstr;

            // Indices 0 to 6 are total reads, put reads and writes and the two hit pairs; 18 to 20
            // are the put time total, spans over 10 and the maximum; 16 and 17 are the reuse
            // counts.
            addstr = str + "<br>　　　　blk(totalRead:" + last.get(0) + "," +
                    " put[r:" + last.get(1) + ",ts:" + last.get(18) + ",ts10ms:" + last.get(19) + ",tsmax:" + last.get(20) + ", w:" + last.get(2) + "]," +
                    " hits[r:" + last.get(3) + ", w:" + last.get(4) + "]," +
                    " hitCur[r:" + last.get(5) + ", w:" + last.get(6) + "]," +
                    " field[reuse:" + last.get(16) + ", nonreuse:" + last.get(17) + "]," +
                    ")";
            str = addstr;

            // Index 9 is the search total, 10 and 15 the inverted and stat bit counts, and 11 to
            // 14 the four query types in enum order.
            addstr = str + "<br>　　　　search(total:" + last.get(9) + ",bits:[invert:" + formatMillions(last.get(10)) +
                    ":stat:" + formatMillions(last.get(15)) + "]," +
                    "groupbysocket:" + last.get(11) + "," +
                    "selectsocket:" + last.get(12) + "," +
                    "groupbylocal:" + last.get(13) + "," +
                    "selectlocal:" + last.get(14) + ")";
            str = addstr;

            sb.append(str);
            // Set after the first entry, so only later entries are preceded by a break.
            eol = "<br>\r\n";
        }

        return sb.toString();
    }

    /**
     * The division is done on longs before formatting, so the fraction is dropped: 2,500,000 gives
     * 2 and prints as 2.0 followed by the suffix.
     */
    public static String formatMillions(long lastDv) {
        DecimalFormat df = new DecimalFormat("#.0");
        String formated = df.format(lastDv / 1000000);
        return formated + "百万";

    }

    /**
     * Hourly snapshots keyed by yyyyMMddHH strings, held in a map obtained from LruMap.create(3).
     */
    static LinkedHashMap<String, List<Long>> history = new LruMap<String, List<Long>>().create(3);

    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized
     * collectStats.
     */
    static SimpleDateFormat fff = new SimpleDateFormat("yyyyMMddHH");
    /**
     * Hour key of the previous collectStats call; it is empty before the first call, so that call
     * never triggers a rollover.
     */
    static String lastTime = "";

    // When the hour changes, the hourly counters are added to the daily ones and reset.
    public static synchronized LinkedHashMap<String, List<Long>> collectStats() {
        String firstTime = fff.format(new Date(MillisecondClock.CLOCK.now()));
        // This order defines the indices formatStats reads, and it must match the list built in
        // DailyCacheStats.rollDay.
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

        // Taken only when an earlier call exists and the hour differs. The snapshot, holding
        // everything counted since the last reset, is stored under the finished hour's key rather
        // than the new one.
        if (!lastTime.isEmpty() && !lastTime.equals(firstTime)) {
            log.info("blockStatInfo=" + lastTime + "\t" + formatEntry(lastTime, currentStats));
            history.put(lastTime, currentStats);
            DailyCacheStats.readerCount.addAndGet(readerCount.get());
            DailyCacheStats.dvReaderCount.addAndGet(dvReaderCount.get());
            DailyCacheStats.readerBytes.addAndGet(readerBytes.get());
            DailyCacheStats.dvReaderBytes.addAndGet(dvReaderBytes.get());
            DailyCacheStats.docValueCount.addAndGet(docValueCount.get());
            DailyCacheStats.docValueSize.addAndGet(docValueSize.get());
            DailyCacheStats.putWriteCount.addAndGet(putWriteCount.get());
            DailyCacheStats.putReadCount.addAndGet(putReadCount.get());
            DailyCacheStats.putTsTotal.addAndGet(putTsTotal.get());
            DailyCacheStats.putTsOver10.addAndGet(putTsOver10.get());
            // The daily maximum keeps the larger of the two values instead of adding them.
            DailyCacheStats.putTsMax.set(Math.max(DailyCacheStats.putTsMax.get(), putTsMax.get()));

            DailyCacheStats.totalReadCount.addAndGet(totalReadCount.get());
            DailyCacheStats.hitReadCount.addAndGet(hitReadCount.get());
            DailyCacheStats.hitCurReadCount.addAndGet(hitCurReadCount.get());
            DailyCacheStats.hitWriteCount.addAndGet(hitWriteCount.get());
            DailyCacheStats.hitCurWriteCount.addAndGet(hitCurWriteCount.get());
            DailyCacheStats.invertBits.addAndGet(invertBits.get());
            DailyCacheStats.statBits.addAndGet(statBits.get());

            DailyCacheStats.searchCount.addAndGet(searchCount.get());

            DailyCacheStats.groupbySocketCount.addAndGet(groupbySocketCount.get());
            DailyCacheStats.selectSocketCount.addAndGet(selectSocketCount.get());
            DailyCacheStats.groupbyLocalCount.addAndGet(groupbyLocalCount.get());
            DailyCacheStats.selectLocalCount.addAndGet(selectLocalCount.get());
            DailyCacheStats.rowCount.addAndGet(rowCount.get());
            DailyCacheStats.rowSize.addAndGet(rowSize.get());
            DailyCacheStats.reuseCount.addAndGet(reuseCount.get());
            DailyCacheStats.nonReuseCount.addAndGet(nonReuseCount.get());
            reuseCount.set(0);
            nonReuseCount.set(0);
            docValueCount.set(0);
            docValueSize.set(0);
            readerCount.set(0);
            dvReaderCount.set(0);
            readerBytes.set(0);
            dvReaderBytes.set(0);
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
            // Within the same hour the key repeats, so each call replaces that hour's earlier
            // snapshot with the running totals.
            history.put(firstTime, currentStats);
            log.info("blockStatInfo=" + firstTime + "\t" + formatEntry(firstTime, currentStats));
        }

        lastTime = firstTime;

        // A new map is returned, so changes to it do not reach history. Daily keys have 8
        // characters and never overwrite the 10-character hour keys.
        LinkedHashMap<String, List<Long>> deep = new LinkedHashMap<String, List<Long>>(history);
        // rollDay runs after the hourly values have been added, so on the first call of a new day
        // the finished day's snapshot includes its last hour.
        deep.putAll(DailyCacheStats.rollDay());
        return deep;
    }
}
