/*
 * Drives AggregateEvaluator through Hive's two-phase protocol. partial() runs a PARTIAL1 evaluator
 * over pipe rows and returns terminatePartial, recording the partial ObjectInspector in a one-slot
 * array. merge() feeds those partials to a FINAL evaluator initialised with that inspector. Both
 * helpers keep the protocol's order: init, then getNewAggregationBuffer, then iterate or merge,
 * then terminate.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.AggregationBuffer;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.Mode;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.junit.Test;

/**
 * The partial path of the Y aggregates (Ysum, Ymaxstring, ...): the map side's "count,value" partials
 * are read through the partial inspector and merged on the reduce side.
 */
public class AggregateEvaluatorTest {

	/**
	 * Two string arguments: the field name and the pipe row.
	 */
	static final ObjectInspector[] INPUT = { PrimitiveObjectInspectorFactory.javaStringObjectInspector,
			PrimitiveObjectInspectorFactory.javaStringObjectInspector };

	/** One map-side partial over the given pipe rows ("field,count,sum,max,min;..."). */
	static Object partial(AggType type, ObjectInspector[] partialOI, String... pipes) throws Exception {
		AggregateEvaluator evaluator = new AggregateEvaluator(type);
		// Handed out through the array because the FINAL side has to be initialised with the
		// inspector the partial side produced.
		partialOI[0] = evaluator.init(Mode.PARTIAL1, INPUT);
		AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
		for (String pipe : pipes) {
			// The field name is always "amt". A row whose leading field differs adds nothing, as
			// sumOverPartials shows with its "other" row.
			evaluator.iterate(buffer, new Object[] { "amt", pipe });
		}
		return evaluator.terminatePartial(buffer);
	}

	static Object merge(AggType type, ObjectInspector partialOI, Object... partials) throws Exception {
		AggregateEvaluator evaluator = new AggregateEvaluator(type);
		evaluator.init(Mode.FINAL, new ObjectInspector[] { partialOI });
		AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
		for (Object p : partials) {
			evaluator.merge(buffer, p);
		}
		return evaluator.terminate(buffer);
	}

	@Test
	public void sumOverPartials() throws Exception {
		ObjectInspector[] oi = new ObjectInspector[1];
		Object p1 = partial(AggType.sum, oi, "amt,2,10.5,6,4.5", "other,5,100,100,100");
		Object p2 = partial(AggType.sum, oi, "amt,1,3,3,3");
		// From "amt,2,10.5,6,4.5" the partial keeps count 2 and sum 10.5. The "other" row, with
		// sum 100, is left out.
		assertEquals("2,10.5", ((StringObjectInspector) oi[0]).getPrimitiveJavaObject(p1));
		// Merged sum: 10.5 from the first partial plus 3 from the second gives 13.5.
		assertEquals(13.5, (Double) merge(AggType.sum, oi[0], p1, p2), 1e-9);
	}

	@Test
	public void maxStringWithAnEmptyPartial() throws Exception {
		ObjectInspector[] oi = new ObjectInspector[1];
		Object empty = partial(AggType.maxString, oi);
		// The rows are read as field,count,sum,max,min, so the max column holds "zeta" and "beta".
		Object p = partial(AggType.maxString, oi, "amt,1,0,zeta,alpha", "amt,2,0,beta,beta");
		// An empty partial merged first does not displace the later "zeta", the larger of "zeta"
		// and "beta".
		assertEquals("zeta", merge(AggType.maxString, oi[0], empty, p));
	}

	@Test
	public void minAfterAnEmptyPartial() throws Exception {
		ObjectInspector[] oi = new ObjectInspector[1];
		Object p = partial(AggType.minString, oi, "amt,1,0,zeta,alpha", "amt,2,0,beta,beta");
		// Here the empty partial comes last: the min column's "alpha" (against "beta") survives
		// it.
		assertEquals("alpha", merge(AggType.minString, oi[0], p, partial(AggType.minString, oi)));
		Object n = partial(AggType.min, oi, "amt,1,3,3,3");
		// The same rule holds for the numeric min: 3.0 stays after an empty partial.
		assertEquals(3.0, (Double) merge(AggType.min, oi[0], n, partial(AggType.min, oi)), 1e-9);
	}
}
