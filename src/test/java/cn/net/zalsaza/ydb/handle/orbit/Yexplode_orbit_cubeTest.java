/*
 * Feeds two smallint rows through the cube-exploding table function and records only the first
 * output column of each forwarded row, checking which cells a value and step produce.
 */
package cn.net.zalsaza.ydb.handle.orbit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.udf.generic.Collector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.junit.Test;

public class Yexplode_orbit_cubeTest {

	@Test
	public void eachRowGivesTheCellsOfItsOwnValues() throws Exception {
		Yexplode_orbit_cube udtf = new Yexplode_orbit_cube();
		ObjectInspector smallint = PrimitiveObjectInspectorFactory.javaShortObjectInspector;
		StructObjectInspector out = udtf.initialize(new ObjectInspector[] { smallint, smallint });
		// Column 0's inspector is used to turn each forwarded object back into a Java `Short` so
		// it compares equal to the expected boxed shorts.
		final PrimitiveObjectInspector y0 = (PrimitiveObjectInspector) out.getAllStructFieldRefs().get(0).getFieldObjectInspector();
		final List<Object> cells = new ArrayList<Object>();
		udtf.setCollector(new Collector() {
			public void collect(Object input) {
				cells.add(y0.getPrimitiveJavaObject(((Object[]) input)[0]));
			}
		});
		// With step 5, value 17 falls in cell 15 (17/5 = 3, times 5), then the neighbours 20 and
		// 10 follow: own cell, the next one up, the next one down.
		udtf.process(new Object[] { (short) 17, (short) 5 });
		udtf.process(new Object[] { (short) 42, (short) 5 });
		// Row 42 gives 40, 45, 35 and nothing from row 17 repeats, so no cells carry over from one
		// `process` call to the next.
		assertEquals(Arrays.<Object> asList((short) 15, (short) 20, (short) 10, (short) 40, (short) 45, (short) 35), cells);
	}
}
