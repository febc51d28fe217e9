package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The repeat checker reports a key it has seen and, for distinct keys, no repeat.
 */
public class RepeatCheckerTest {

	@Test
	public void repeatCheckerKnowsSeenKeys() {
		// Each of the 2000 keys is new on the first pass, so any repeat there is a false one. 5000
		// is never added.
		RepeatChecker checker = new RepeatChecker(1000000);
		int repeats = 0;
		for (long v = 0; v < 2000; v++) {
			repeats += checker.isRepeat(v) ? 1 : 0;
		}
		assertEquals(0, repeats);
		for (long v = 0; v < 2000; v++) {
			assertTrue(checker.isRepeat(v));
		}
		assertFalse(checker.isRepeat(5000));
	}
}
