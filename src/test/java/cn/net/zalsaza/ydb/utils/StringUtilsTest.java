package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The text helpers the small programs show: cutting at the first separator, the full-match rule
 * the cleaners use for leftover resource directories, and plain decimal numbers.
 */
public class StringUtilsTest {

	@Test
	public void cutMatchAndFormat() {
		assertArrayEquals(new String[] { "111", "3@@133" }, StringUtils.cutByFirstIndexof("111@@3@@133", "@@", "de"));
		assertArrayEquals(new String[] { "111@@3@@133", "de" }, StringUtils.cutByFirstIndexof("111@@3@@133", "@@@", "de"));
		assertArrayEquals(new String[] { "", "3@@133" }, StringUtils.cutByFirstIndexof("@@3@@133", "@@", "de"));
		assertArrayEquals(new String[] { "a", "de" }, StringUtils.cutByFirstIndexof("a@@", "@@", "de"));

		String resources = ".*[^-]+-[^-]+-[^-]+-[^-]+-[^-]+.*_resources";
		assertTrue(StringUtils.matchall("ff891708-1bb6-4fc9-aebf-97f67bf16277_resources", resources));
		assertFalse(StringUtils.matchall("ff891708-1bb6_resources", resources));

		assertEquals("0.00000001", Utils.FormatToString(1E-8));
		assertEquals("99999", Utils.FormatToString(99999D));
		assertEquals("99999.0000001", Utils.FormatToString(99999.0000001D));
		assertEquals("2147483647", Utils.FormatToString(Integer.MAX_VALUE));
	}
}
