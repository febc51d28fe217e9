/*
 * Parses messages from two sample data generators with `JsonPtynParser`, checks table, partition
 * and field values of the rows, and checks that input without usable rows is marked invalid.
 */
package cn.net.zalsaza.ydb.server.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.server.reader.kafka.KafkaMakeJsonData_gongan;
import cn.net.zalsaza.ydb.server.reader.kafka.YdbDemo_yousheng_12w;
import cn.net.zalsaza.ydb.utils.UniqConfigKv;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The JSON messages the data programs make, as the ingest parses them: one row per list entry,
 * table and partition from the envelope, numbers read as text.
 */
public class JsonPtynParserTest {

	@Test
	public void parsesTheDataProgramsMessages() {
		JsonPtynParser parser = new JsonPtynParser();
		// The parser is initialised with an empty settings map, so these results rely on no
		// configuration.
		parser.init("", new UniqConfigKv.HashMapKVget(new HashMap<String, Object>()), 0, 1);

		List<Object> trades = new KafkaMakeJsonData_gongan().read();
		// The trade generator gives 10 messages, and the first must yield at least two rows.
		assertEquals(10, trades.size());
		YdbParse parsed = parser.parse(trades.get(0));
		assertTrue(parsed.isvalidate());
		assertTrue(parsed.getData().length >= 2);
		YdbParseItem row = parsed.getData()[0];
		assertEquals("ydb_example_trade", row.getTableName());
		assertEquals("20160616", row.getPartion());
		// Each trade row's cardnum starts with its own tradeid followed by "_".
		assertTrue(String.valueOf(row.getDoc().get("cardnum")).startsWith(row.getDoc().get("tradeid") + "_"));

		List<Object> wide = new YdbDemo_yousheng_12w().read();
		// Leading text before the JSON, here "offset 7:", is still accepted, and the message
		// yields one row.
		parsed = parser.parse("offset 7:" + wide.get(0));
		assertTrue(parsed.isvalidate());
		assertEquals(1, parsed.getData().length);
		assertEquals("1", parsed.getData()[0].getDoc().get("strid"));
		// The wide field arrives as one comma-separated string of 120000 values.
		assertEquals(120000, String.valueOf(parsed.getData()[0].getDoc().get("c_mll")).split(",").length);

		// Text with no JSON, and JSON whose list is empty, both give invalid results.
		assertFalse(parser.parse("no json here").isvalidate());
		assertFalse(parser.parse("{\"list\":[]}").isvalidate());
	}
}
