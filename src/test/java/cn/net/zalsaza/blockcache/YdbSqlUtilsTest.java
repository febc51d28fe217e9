package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Double-quoted SQL literals become single-quoted, escaped quotes kept; text that already has
 * single quotes keeps its double ones.
 */
public class YdbSqlUtilsTest {

	@Test
	public void quotesBecomeSingle() {
		assertEquals("where id='124' and myn='45\"6' ", YdbSqlUtils.normalizeQuotes("where id='124' and myn='45\"6' "));
		assertEquals("where id='124' and myn='45\\\"6' ", YdbSqlUtils.normalizeQuotes("where id=\"124\" and myn=\"45\\\"6\" "));
		assertEquals("a='x\\'y'", YdbSqlUtils.normalizeQuotes("a=\"x\\'y\""));
	}
}
