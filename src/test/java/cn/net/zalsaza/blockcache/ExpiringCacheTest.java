/*
 * Exercises ExpiringCache's bucket aging. Each cleanup() call turns the buckets, and entries that
 * age out are handed to the callback's expire, followed by commit. Most tests use a one-hour
 * timeout and turn the buckets by hand. The last test uses a one-second timeout and waits for the
 * cache's timer to do the work.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.net.zalsaza.ydb.utils.TimerPools;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExpiringCacheTest {

  /**
   * Synchronized because the cache's timer thread can call expire while the test thread reads.
   */
  static class Recorder implements CacheEvictionCallback<String, String> {
    final List<String> expired = new ArrayList<String>();
    int commits = 0;

    public synchronized void expire(String key, String value) {
      expired.add(key + "=" + value);
    }

    public synchronized void commit() {
      commits++;
    }

    synchronized int expiredCount() {
      return expired.size();
    }
  }

  @Test
  public void oldestBucketExpiresIntoCallbackAndPeekOrGetRestartsAge() {
    Recorder rec = new Recorder();
    // a long timeout keeps the timer quiet: the test turns the buckets itself
    ExpiringCache<String, String> cache = new ExpiringCache<String, String>(new TimerPools("test_expiring"), 3600, rec);
    cache.put("a", "1");
    cache.put("b", "2");
    cache.cleanup();
    cache.cleanup();
    assertEquals(2, cache.size());
    assertEquals("1", cache.peekOrGet("a"));
    assertEquals("2", cache.get("b"));
    // This is the third turn since both puts, and it expires b but not a. The get on b did not
    // restart its age, while the peekOrGet on a, made after two turns, did.
    cache.cleanup();
    assertEquals("[b=2]", rec.expired.toString());
    // Three turns so far, one of which expired an entry, and one commit recorded.
    assertEquals(1, rec.commits);
    assertNull(cache.get("b"));
    cache.cleanup();
    // a expires on the fifth turn: restarted after turn 2, plus the three turns an untouched entry
    // lasts.
    cache.cleanup();
    assertEquals("[b=2, a=1]", rec.expired.toString());
    assertEquals(0, cache.size());
  }

  @Test
  public void fullBucketAndFlushHandEntriesToCallback() {
    Recorder rec = new Recorder();
    // With a first argument of 2, the third put pushes out the oldest entry, a.
    ExpiringCache<String, String> cache = new ExpiringCache<String, String>(2, new TimerPools("test_expiring"), 3600, rec, null);
    cache.put("a", "1");
    cache.put("b", "2");
    cache.put("c", "3");
    assertEquals("[a=1]", rec.expired.toString());
    cache.flush();
    assertEquals(0, cache.size());
    assertEquals(3, rec.expired.size());
    // Three entries and three commits recorded in total across the overflow and the flush.
    assertEquals(3, rec.commits);
  }

  @Test
  public void timerExpiresEntries() throws Exception {
    Recorder rec = new Recorder();
    ExpiringCache<String, String> cache = new ExpiringCache<String, String>(new TimerPools("test_expiring"), 1, rec);
    cache.put("a", "1");
    long deadline = System.currentTimeMillis() + 10000;
    // Polls every 50 ms for up to 10 s, since the timer thread does the expiring.
    while (rec.expiredCount() == 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    // Read under rec's lock, the same one expire takes.
    synchronized (rec) {
      assertEquals("[a=1]", rec.expired.toString());
    }
    assertNull(cache.get("a"));
  }
}
