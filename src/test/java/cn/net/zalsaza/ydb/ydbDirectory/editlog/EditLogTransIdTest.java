package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Transaction ids are minute * 10^8 + counter: setMax moves to a later minute (never back) and the
 * counter past the given one, and later ids keep rising from there.
 */
public class EditLogTransIdTest {

	@Test
	public void idsRiseFromTheLargestSeen() {
		EditLogTransId ids = new EditLogTransId();
		long minute = 9912312359L * 100000000L;
		assertEquals(minute + 51, ids.setMax(minute + 50));
		assertEquals(minute + 52, ids.incrementAndGet());
		assertEquals(minute + 63, ids.addAndGet(10));
		assertEquals(minute + 64, ids.setMax(1607302229L * 100000000L + 13));
		assertEquals(minute + 1000, ids.setMax(minute + 999));
		assertEquals(minute + 1000, ids.get());
	}
}
