/*
 * Adapts the two buffer classes to Hive's generic aggregate evaluator, choosing the buffer class
 * and the output types from the aggregate kind fixed at construction. Hive calls init for a mode,
 * then getNewAggregationBuffer per group, then iterate or merge, and finally terminatePartial or
 * terminate. Each of those calls only casts the buffer and forwards to it. Partial results travel
 * between stages as writable text, so merge turns them back into a string before handing them on.
 */
package cn.net.zalsaza.blockcache;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

public class AggregateEvaluator extends GenericUDAFEvaluator {

	/**
	 * Decides both the output inspector in init and the buffer class in getNewAggregationBuffer.
	 */
	private final AggType type;

	/**
	 * Set in init from the first argument and used only to derive the output type of the string
	 * kinds.
	 */
	private PrimitiveObjectInspector inputOI;

	@Override
	public ObjectInspector init(Mode m, ObjectInspector[] parameters)
			throws HiveException {
		super.init(m, parameters);
		// for data table input
		inputOI = (PrimitiveObjectInspector) parameters[0];
		// for mode 1 or 2 the output is the "count,value" text of terminatePartial
		if (Mode.PARTIAL1.equals(m) || Mode.PARTIAL2.equals(m)) {
			return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
		}
		// for mode 3 and 4 string types keep the input type, count fixed to
		// long, others double
		if (type.equals(AggType.minString) || type.equals(AggType.maxString)) {
			return ObjectInspectorUtils.getStandardObjectInspector(inputOI,
					ObjectInspectorUtils.ObjectInspectorCopyOption.JAVA);
		} else if (type.equals(AggType.count)) {
			return ObjectInspectorUtils.getStandardObjectInspector(
					PrimitiveObjectInspectorFactory.javaLongObjectInspector,
					ObjectInspectorUtils.ObjectInspectorCopyOption.JAVA);
		} else {
			return ObjectInspectorUtils.getStandardObjectInspector(
					PrimitiveObjectInspectorFactory.javaDoubleObjectInspector,
					ObjectInspectorUtils.ObjectInspectorCopyOption.JAVA);
		}
	}

	public AggregateEvaluator(AggType type) {
		this.type = type;

	}

	@Override
	public AggregateBuffer getNewAggregationBuffer()
			throws HiveException {
		// Only minString and maxString get the string buffer; every other kind, count and avg
		// included, shares the numeric buffer.
		if (type.equals(AggType.minString) || type.equals(AggType.maxString)) {
			return new StringAggregateBuffer(type);
		} else {
			return new NumericAggregateBuffer(type);
		}
	}

	@Override
	public void reset(GenericUDAFEvaluator.AggregationBuffer agg)
			throws HiveException {
		((AggregateBuffer) agg).reset();
	}

	@Override
	public void iterate(AggregationBuffer agg, Object[] parameters)
			throws HiveException {
		((AggregateBuffer) agg).iterate(parameters);
	}

	@Override
	public void merge(AggregationBuffer agg, Object partial)
			throws HiveException {
		// Null partials are skipped; the others are the Text of terminatePartial and must hold
		// "count,value".
		if (partial != null) {
			// Read with the writable string inspector, which matches the type init returns for the
			// partial modes.
			String value = PrimitiveObjectInspectorUtils.getString(partial,
					PrimitiveObjectInspectorFactory.writableStringObjectInspector);
			((AggregateBuffer) agg).merge(value);
		}
	}

	@Override
	public Object terminatePartial(AggregationBuffer agg)
			throws HiveException {
		return ((AggregateBuffer) agg).partialResult();
	}
	@Override
	public Object terminate(AggregationBuffer agg)
	           throws HiveException {
		// The result must match what init declared: a String for the string kinds, a Long for
		// count and a Double otherwise.
		return ((AggregateBuffer)agg).terminate();
	}

}
