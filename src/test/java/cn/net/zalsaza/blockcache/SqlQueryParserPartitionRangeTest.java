/*
 * Parses SQL over table t1 and checks the partition list passed to workers against partition
 * directories made under a temporary index root. It also checks how a mixed AND/OR condition is
 * grouped in the filter query.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A ydbpartion range in the WHERE clause becomes the partition list the workers search, taken from
 * the table's partition directories.
 */
public class SqlQueryParserPartitionRangeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String[] partitionsOf(String sql) {
		SqlQueryParser parser = new SqlQueryParser(true);
		parser.parseSql(sql, 1);
		// The parser's error message becomes the failure text, so a parse error is shown rather
		// than just a nonzero code.
		assertEquals(parser.errorMsg, 0, parser.errorCode);
		String[] partitions = parser.toSolrParams().getParams("ydb.partions");
		// Sorting makes the comparison independent of the order in which the partition directories
		// were listed.
		Arrays.sort(partitions);
		return partitions;
	}

	@Test
	public void rangeBoundsSelectExistingPartitions() throws Exception {
		// Points the index root at the temporary folder, so the table's partitions are the
		// directories t1/index/<name>.
		UniqConfig.INSTANCE().getStormconf().set("ydb.hdfs.path.index", tmp.getRoot().getPath());
		for (String p : new String[] { "20150801", "20150802", "20150803", "20150804" }) {
			assertEquals(true, new File(tmp.getRoot(), "t1/index/" + p).mkdirs());
		}

		// The lower bound is inclusive and the upper bound exclusive, so of 0801 to 0804 only 0802
		// and 0803 are kept.
		assertArrayEquals(new String[] { "20150802", "20150803" },
				partitionsOf("select a from t1 where ydbpartion >= '20150802' and ydbpartion < '20150804'"));
		assertArrayEquals(new String[] { "20150801", "20150802" },
				partitionsOf("select a from t1 where ydbpartion <= '20150802'"));
		assertArrayEquals(new String[] { "20150804" },
				partitionsOf("select a from t1 where ydbpartion > '20150803'"));
		// A bound above every existing partition yields an empty list, not an error.
		assertArrayEquals(new String[0],
				partitionsOf("select a from t1 where ydbpartion > '20150804'"));
	}

	@Test
	public void andInsideOrStaysOneGroup() {
		SqlQueryParser parser = new SqlQueryParser(true);
		parser.parseSql("select a from t1 where a='1' and b='2' or c='3'", 1);
		// AND binds tighter than OR, so the first two conditions become one parenthesized group.
		assertEquals("(a:1 AND b:2) OR c:3", parser.toSolrParams().getParams("fq")[0]);
	}
}
