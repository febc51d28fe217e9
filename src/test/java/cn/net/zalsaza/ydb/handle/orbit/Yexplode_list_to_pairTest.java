/*
 * Exercises the pair-exploding table function through the same `initialize`, `setCollector`,
 * `process`, `close` sequence Hive uses, recording each forwarded row as "first,second". A
 * four-item list must give every unordered pair in list order. A null or single-item list gives no
 * rows. An argument that is not a list is refused at `initialize`.
 */
package cn.net.zalsaza.ydb.handle.orbit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.udf.generic.Collector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.junit.Test;

public class Yexplode_list_to_pairTest {

	/** Initialises the function as Hive does, with an array of strings, and collects each forwarded row. */
	private static List<String> explode(List<String> list) throws Exception {
		Yexplode_list_to_pair udtf = new Yexplode_list_to_pair();
		StructObjectInspector out = udtf.initialize(new ObjectInspector[] { ObjectInspectorFactory
				.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector) });
		// The output row has exactly two columns, one for each member of a pair.
		assertEquals(2, out.getAllStructFieldRefs().size());
		final List<String> rows = new ArrayList<String>();
		// The collector must be in place before `process`, because rows are forwarded during that
		// call.
		udtf.setCollector(new Collector() {
			public void collect(Object input) {
				Object[] row = (Object[]) input;
				rows.add(row[0] + "," + row[1]);
			}
		});
		udtf.process(new Object[] { list });
		// `close` is called before returning so any row forwarded on close is counted too.
		udtf.close();
		return rows;
	}

	@Test
	public void emitsEveryUnorderedPairOfTheList() throws Exception {
		// Four items give 4·3/2 = 6 pairs, each (i, j) with i before j, ordered by the first item
		// and then the second.
		assertEquals(Arrays.asList("a,b", "a,c", "a,d", "b,c", "b,d", "c,d"), explode(Arrays.asList("a", "b", "c", "d")));
	}

	@Test
	public void emitsNothingForANullOrSingleItemList() throws Exception {
		assertEquals(0, explode(null).size());
		assertEquals(0, explode(Arrays.asList("a")).size());
	}

	@Test(expected = UDFArgumentException.class)
	public void refusesAnArgumentThatIsNotAList() throws Exception {
		new Yexplode_list_to_pair().initialize(new ObjectInspector[] { PrimitiveObjectInspectorFactory.javaStringObjectInspector });
	}
}
