/*
 * Base for the block cache: it holds the block size as static state, hands out one shared
 * ConcurrentCache, and declares get and put from LongArrayKey to BlockData. configure must run
 * before blocks are stored, because the subclass builds its map there.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CacheBase {
    private static final Log log = LogFactory.getLog(CacheBase.class);

    /**
     * Timing run of 10,000,000 put-and-get pairs on a fresh cache, which prints the elapsed
     * milliseconds.
     */
    public static void main(String[] args) {
        CacheBase instance = new ConcurrentCache();
        instance.configure(1002400, 16);

        System.out.println("start");
        long start = MillisecondClock.CLOCK.now();
        for (long i = 0; i < 100000; i++) {
            for (long j = 0; j < 100; j++) {
                LongArrayKey lk = new LongArrayKey(new long[]{i, j});
                instance.put(lk, new BlockData(2, true));
                instance.get(lk);
            }

        }

        long span = MillisecondClock.CLOCK.now() - start;
        System.out.println(span);
    }

    private static ConcurrentCache instance = null;

    public static synchronized CacheBase getInstance() {
        if (instance == null)
        {
            instance = new ConcurrentCache();
        }
        return instance;
    }

    /**
     * Static, so configure on any instance changes the block size seen everywhere; 13 bits gives
     * 8192 and 16 gives 65536.
     */
    public static int cacheBits = 13;
    public static int blockSize = 1 << CacheBase.cacheBits;


    public void configure(int capacityMB, int cacheBits) {
        this.cacheBits = cacheBits;
        blockSize = 1 << this.cacheBits;
        log.info("start cache:" + capacityMB + "," + this.cacheBits + "," + blockSize);

    }

    public abstract BlockData get(LongArrayKey path);

    public abstract void put(LongArrayKey key, BlockData blockData);
}
