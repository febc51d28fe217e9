/*
 * Feeds statements through SqlAdapter.MdrillCheck, SqlAdapter.parser and
 * AdapterParser.adapter.toMdrill and compares the resulting engine SQL, column names and column
 * types as exact strings or substrings. MdrillCheck returns null for a statement it does not take,
 * and parser throws a RuntimeException when a sort column is missing from the select list.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * The SQL the adapter hands the engine: pushdown statements become engine SQL with named result
 * columns and their types (a query without group by asks for one row); plain ones stay with Spark.
 */
public class AdapterParserTest {

	@Test
	public void pushdownStatementsBecomeEngineSql() {
		// A statement without the pushdown markers gives null.
		assertNull(SqlAdapter.MdrillCheck("select 1+1"));

		Adapter.MdrillInfo info = SqlAdapter.MdrillCheck("/*ydb.pushdown('->')*/select log_type,count(*) as cnt from y_system_log"
				+ " where ydbpartion='20150811' and log_type='a' group by log_type order by cnt desc limit 10 /*('<-')pushdown.ydb*/ ");
		assertEquals(Arrays.asList("log_type", "cnt"), info.columnName);
		assertEquals(Arrays.asList("string", "bigint"), info.columnType);
		// Every select column is named with "as", conditions are spaced and upper-cased, and an
		// ydbkv condition carrying the limit of 10 is appended before group by.
		assertEquals("select log_type as log_type,count(*) as cnt from y_system_log   where    ydbpartion = '20150811'"
				+ " AND log_type = 'a'   and  ydbkv='ydb.apapter.limit:10'  group by log_type order by cnt desc limit 10", info.mdrillsql);

		// AdapterParser is built directly, with no pushdown markers, from false and a fresh
		// AtomicLong.
		info = new AdapterParser(false, "select count(*) as cnt,sum(log_hour) from  y_system_log where ydbpartion in ('a','b')"
				+ " and ( x=1 and (y=1 or z=2)) limit 0,100", new AtomicLong()).adapter.toMdrill(new AtomicLong());
		// The unnamed sum gets the generated alias sum3_log_hour_4.
		assertEquals(Arrays.asList("cnt", "sum3_log_hour_4"), info.columnName);
		// Numeric literals become quoted strings, and "limit 0,100" without group by turns into
		// limit 1 in both the SQL and the ydbkv condition.
		assertEquals("select count(*) as cnt,sum(log_hour) as sum3_log_hour_4 from y_system_log   where    ydbpartion IN ( 'a', 'b')"
				+ " AND (  x = '1' AND (  y = '1' OR z = '2'))   and  ydbkv='ydb.apapter.limit:1'  limit 1", info.mdrillsql);
	}

	@Test
	public void mixedAndOrInListsNullTestsAndTypes() {
		String sql = new AdapterParser(false, "select count(*) as cnt from y_system_log where log_type='a' or log_type='b' and log_hour=1"
				+ " or log_type in ('LOGIN','b') or log_type is null limit 0,10", new AtomicLong()).adapter.toMdrill(new AtomicLong()).mdrillsql;
		// AND binds tighter than OR: only "log_type='b' and log_hour=1" is bracketed, while the
		// other alternatives stay at the OR level.
		assertTrue(sql, sql.contains("log_type = 'a' OR (  log_type = 'b' AND log_hour = '1') OR log_type IN ( 'LOGIN', 'b') OR log_type IS NULL"));

		Adapter.MdrillInfo info = SqlAdapter.MdrillCheck("/*ydb.pushdown('->')*/select log_type, avg(log_hour) as h, count(log_type) as c"
				+ " from y_system_log where ydbpartion='20150811' group by log_type limit 10/*('<-')pushdown.ydb*/");
		// avg maps to double and count to bigint, alongside the string group column.
		assertEquals(Arrays.asList("string", "double", "bigint"), info.columnType);

		sql = SqlAdapter.parser("/*ydb.pushdown('->')*/select log_type from y_system_log where log_type='a$1\\' limit 10/*('<-')pushdown.ydb*/");
		// A dollar sign and backslash inside a literal pass through unchanged.
		assertTrue(sql, sql.contains("a$1\\"));
	}

	@Test
	public void groupOrOrderByAColumnOutsideTheSelectList() {
		// Grouping by a column missing from the select list gives null rather than an exception.
		assertNull(SqlAdapter.MdrillCheck("/*ydb.pushdown('->')*/select count(*) as cnt from y_system_log group by log_type limit 10/*('<-')pushdown.ydb*/"));
		try {
			// Sorting by log_hour, which is not selected, must throw; fail() is reached only if it
			// does not.
			SqlAdapter.parser("/*ydb.pushdown('->')*/select log_type,count(*) as cnt from y_system_log group by log_type order by cnt,log_hour limit 10/*('<-')pushdown.ydb*/");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("log_hour is not in the select list"));
		}
	}
}
