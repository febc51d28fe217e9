/*
 * Hive table function that takes one array column and, for each input row, emits one row (y_1,
 * y_2) for every pair of elements at distinct positions i < j, so an array of n elements yields
 * n·(n−1)/2 rows. initialize checks the argument and records its inspector, which process then
 * uses to read each row's array.
 */
package cn.net.zalsaza.ydb.handle.orbit;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.TaskExecutionException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

public class Yexplode_list_to_pair extends GenericUDTF {

	/**
	 * Set by initialize; process casts it to a list inspector, so initialize must run before any
	 * row is processed.
	 */
	private transient ObjectInspector inputOI = null;

	@Override
	public StructObjectInspector initialize(ObjectInspector[] args)
			throws UDFArgumentException {

		if (args.length != 1) {
			throw new UDFArgumentException(
					"Yexplode_list_to_pair() takes only one argument");
		}

		ArrayList<String> fieldNames = new ArrayList<String>();
		ArrayList<ObjectInspector> fieldOIs = new ArrayList<ObjectInspector>();

		switch (args[0].getCategory()) {
		case LIST:
			inputOI = args[0];
			fieldNames.add("y_1");
			fieldNames.add("y_2");
			// Both output columns reuse the array's element inspector, so pair values are
			// forwarded as read, without conversion.
			fieldOIs.add(((ListObjectInspector) inputOI)
					.getListElementObjectInspector());
			fieldOIs.add(((ListObjectInspector) inputOI)
					.getListElementObjectInspector());
			break;
		default:
			throw new UDFArgumentException(
					"explode() takes an array as a parameter");
		}

		return ObjectInspectorFactory.getStandardStructObjectInspector(
				fieldNames, fieldOIs);
	}

	/**
	 * Shared output row: slot 0 is set once per outer element and slot 1 once per inner element,
	 * and the same array is forwarded each time.
	 */
	private final transient Object[] forwardListObj = new Object[2];

	@Override
	public void process(Object[] o) throws HiveException {

		switch (inputOI.getCategory()) {
		case LIST:
			ListObjectInspector listOI = (ListObjectInspector) inputOI;
			List<?> list = listOI.getList(o[0]);
			// A null array produces no rows; an empty or one-element array also produces none
			// because the inner loop never runs.
			if (list == null) {
				return;
			}
			// emit every unordered pair of distinct positions
			for (int i = 0; i < list.size(); i++) {
				forwardListObj[0] = list.get(i);
				// Pairs are taken by position, so equal values at different positions still form a
				// pair; for example [a,b,c] gives (a,b), (a,c), (b,c).
				for (int j = i + 1; j < list.size(); j++) {
					forwardListObj[1] = list.get(j);
					forward(forwardListObj);
				}
			}
			return;
		default:
			throw new TaskExecutionException(
					"Yexplode_list_to_pair() can only operate on an array or a map");
		}

	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "Yexplode_list_to_pair";
	}

}
