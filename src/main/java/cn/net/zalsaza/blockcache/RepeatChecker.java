/*
 * Approximate repeat detector for long values that keeps a 16-bit fingerprint per slot in two
 * short arrays of main_size entries. isRepeat hashes v and v + 1 with CRC32, folds each hash to a
 * non-zero fingerprint, and picks a slot by hash % size and a lock by hash % 9. It reports true
 * when either slot already held its fingerprint, and it always overwrites both slots. Fingerprint
 * collisions can therefore report false repeats, and overwritten slots can miss real ones.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * 这里只用于判断key的数量级，没有必要精确到每一个数字
 *
 */
public class RepeatChecker
{

    private static Logger LOG = Logger.getLogger("RepeatCheck");

    public Object stripes[] =
    {
	new Object(), new Object(), new Object(), new Object(), new Object(), new Object(), new Object(), new Object(), new Object()
    };

    /**
     * A slot value of 0 means empty; foldToShort never returns 0, so an untouched slot never
     * matches.
     */
    public short[] slots1 = null;
    public short[] slots2 = null;

    public int size;

    /**
     * 采用双槽机制提高预测成功率
     *
     * @param main_size
     */
    public RepeatChecker(int main_size)
    {
	LOG.info("RepeatCheck:" + main_size);
	this.size = main_size;
	slots1 = new short[this.size];
	/// 确保接力
	slots2 = new short[this.size];
    }

    AtomicLong hits = new AtomicLong();
    AtomicLong total = new AtomicLong();

    /**
     * 限制统计日志的输出频率
     */
    LogRate rateLimiter = new LogRate(2);

    /**
     * 计算CRC
     */
    private static ThreadLocal<CRC32> crcHolder = new ThreadLocal<CRC32>();

    /**
     * 计算long值8个字节的CRC32
     *
     * @param v
     * @return
     */
    public static long hashLong(long v)
    {
	// Each thread reuses its own CRC32, so no instance is shared across threads; reset clears the
	// previous call's state.
	CRC32 crc = crcHolder.get();
	if (crc == null)
	{
	    crc = new CRC32();
	    crcHolder.set(crc);
	}
	//// 直接重计算算了
	crc.reset();
	// Bytes go in most significant first, e.g. v = 1 feeds seven zero bytes, then 0x01.
	crc.update((byte) (v >> 56));
	crc.update((byte) (v >> 48));
	crc.update((byte) (v >> 40));
	crc.update((byte) (v >> 32));
	crc.update((byte) (v >> 24));
	crc.update((byte) (v >> 16));
	crc.update((byte) (v >> 8));
	crc.update((byte) (v >> 0));
	return crc.getValue();
    }

    /**
     * 测试用,单
     *
     * @param args
     */
    public static void main(String[] args)
    {
	long old = MillisecondClock.CLOCK.now();
	//// 测试一亿重复个数
	RepeatChecker check = new RepeatChecker(100000000);
	int size = 16041660;
	for (long i = 0; i < size; i++)
	{
	    if (check.isRepeat(i))
	    {
	    }
	}
	////另一半
	int cnt = 0;
	for (long i = size; i < size * 2; i++)
	{
	    if (check.isRepeat(i))
	    {
		cnt++;
	    }
	}
	System.out.println(cnt);
	// Every value in the second loop is new, so cnt counts false repeats and this line prints
	// their rate.
	System.out.println(1.0d * cnt / (size));
	System.out.println(MillisecondClock.CLOCK.now() - old);
	check.logStats();
    }

    public void logStats()
    {
	LOG.info("reuseTimes hits:" + this.hits.get() + ",total:" + this.total.get() + ",size:" + this.size);
    }

    public boolean isRepeat(long v)
    {
	if (rateLimiter.allowlog())
	{
	    LOG.info("reuseTimes hits:" + this.hits.get() + ",total:" + this.total.get() + ",size:" + this.size);
	}
	total.incrementAndGet();
	long hashValue = Math.abs(hashLong(v));
	// The second probe hashes v + 1, giving a second slot and fingerprint in slots2.
	long hashValue2 = Math.abs(hashLong(v + 1));
	short sval = foldToShort(hashValue);
	short sval2 = foldToShort(hashValue2);

	int idx1 = (int) (hashValue % size);
	int idx2 = (int) (hashValue2 % size);
	int stripe_idx1 = (int) (hashValue % stripes.length);
	int stripe_idx2 = (int) (hashValue2 % stripes.length);

	boolean ret1 = false, ret2;
	// Each slot is compared and overwritten under one stripe lock, so the check and the
	// replacement happen as a single step for threads on that stripe.
	synchronized (stripes[stripe_idx1])
	{
	    ret1 = (sval == slots1[idx1]);
	    slots1[idx1] = sval;
	}
	synchronized (stripes[stripe_idx2])
	{
	    ret2 = (sval2 == slots2[idx2]);
	    slots2[idx2] = sval2;
	    ret2 = ret2 || ret1;
	}
	if (ret2)
	{
	    hits.incrementAndGet();
	}
	return ret2;
    }

    private short foldToShort(long n)
    {
	// XORs the four 16-bit chunks, e.g. 0x12345678 gives 0x5678 ^ 0x1234 = 0x444C; a result of 0
	// becomes -1.
	short ret = (short) ((short) n ^ (short) (n >> 16) ^ (short) (n >> 32) ^ (short) (n >> 48));
	if (ret == 0)
	{
	    ret = -1;
	}
	return ret;
    }
}
