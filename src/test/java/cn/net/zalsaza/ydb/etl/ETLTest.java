/*
 * Fills an ETL's params and per-column descriptors, has genBatch write the load script into a
 * buffer, and checks that script by substring. The setup is one Oracle source table loaded through
 * Hive into an engine table, partitioned by quarter, with created as the increment field. The
 * assertions cover date conversion, connection options, a skipped column, the Hive and engine
 * column lists, and the quarter arithmetic of the partition value.
 */
package cn.net.zalsaza.ydb.etl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The load script /etl returns, for columns described as the servlet describes them
 * (sourceType,hiveName,hiveType,ydbName,ydbType) with a DATE column as the increment field.
 */
public class ETLTest {

	@Test
	public void scriptCarriesColumnsRangeAndPartition() {
		ETL etl = new ETL();
		etl.getParams().put(ETL.YDB_PARTITION, "season");
		etl.getParams().put(ETL.PART_FIELD_STEP, "season");
		etl.getParams().put(ETL.PART_FIELD, "created");
		etl.getParams().put(ETL.JDBC_URL, "jdbc:oracle:thin:@127.0.0.1:1521:orcl");
		etl.getParams().put(ETL.JDBC_PASSWORD, "pw1");
		etl.getParams().put(ETL.JDBC_TABLE, "orders");
		etl.getParams().put(ETL.HIVE_TABLE, "etl_hive_orders");
		etl.getParams().put(ETL.HIVE_TABLE_LOCATION, "/data/etl/etl_hive_orders");
		etl.getParams().put(ETL.YDB_TABLE, "orders");
		etl.getParams().put(ETL.EXPORT_FL + "*", "*");
		// Each NAMES value has five comma-separated fields. photo's ydbType is skipfield, so the
		// script must not mention photo anywhere.
		etl.setValue(ETL.NAMES + "id", "NUMBER_LONG,id,bigint,id,tlong");
		etl.setValue(ETL.NAMES + "created", "DATE,created,string,created,tlong");
		etl.setValue(ETL.NAMES + "photo", "BLOB,photo,string,photo,skipfield");
		// setValue ignores a key that has no known prefix.
		etl.setValue("not.a.known.key", "x");
		assertFalse(etl.getParams().containsKey("not.a.known.key"));

		StringBuffer script = new StringBuffer();
		etl.genBatch(script, "", "table:[orders]");
		String s = script.toString();
		// With a DATE increment field, the select turns created into a 14-digit timestamp with
		// TO_CHAR. The range filter turns the shell variables back with to_date using the same
		// pattern.
		assertTrue(s, s.contains("TO_CHAR(created, 'yyyymmddhh24miss')"));
		assertTrue(s, s.contains("created between to_date('${ydb_increment_fl_start}', 'yyyymmddhh24miss')"));
		assertTrue(s, s.contains("--connect \"jdbc:oracle:thin:@127.0.0.1:1521:orcl\""));
		// the script's echo of the sqoop command hides the password that the command carries
		String echo = s.substring(s.indexOf("echo sqoop"), s.indexOf('\n', s.indexOf("echo sqoop")));
		assertFalse(echo, echo.contains("pw1"));
		assertTrue(s, s.contains("--password \"pw1\""));
		assertFalse(s, s.contains("photo"));
		// The trailing newlines pin id to whole column lines: bigint in the Hive definition and
		// tlong in the engine one.
		assertTrue(s, s.contains("id bigint\n") && s.contains("id tlong\n"));
		assertTrue(s, s.contains("insert into table ydbpartion"));
		// The engine-side increment filter is a range query between the two shell variables, with
		// the quotes escaped for the shell.
		assertTrue(s, s.contains("created  like \\'([${ydb_increment_fl_start} TO ${ydb_increment_fl_end}] )\\'"));
		assertTrue(s, s.contains("'id',id") && s.contains("'created',created"));
		// a quarter's range starts at its first month: Q3 -> 07-01 .. 09-30
		assertTrue(s, s.contains("ydb_increment_season_month=$(((${ydb_increment_season}-1)*3+1))"));
		// The partition value is the year of ydb_timestamp followed by the two-character quarter
		// variable, placed inside date's format string.
		assertTrue(s, s.contains("ydb_partion=`date -d \"${ydb_timestamp}\" +\"%Y${ydb_partion_season_2len}\"`"));
	}
}
