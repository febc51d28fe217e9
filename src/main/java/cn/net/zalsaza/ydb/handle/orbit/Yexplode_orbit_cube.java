/*
 * Hive table function that takes arguments in (value, step) pairs and, for each input row, emits
 * every combination of three candidates per pair: the value rounded toward zero to a multiple of
 * its step, that plus one step, and that minus one step. initialize fixes one output column per
 * pair, typed after the pair's value argument. process reads and rounds each pair, builds the
 * candidate table and walks its cartesian product with the odometer in crossRecord. Each
 * combination goes to send, which writes it into reusable Writables and forwards it.
 */
package cn.net.zalsaza.ydb.handle.orbit;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

public class Yexplode_orbit_cube extends GenericUDTF {
	/**
	 * Inspectors for all arguments in call order; even slots hold values, odd slots their steps.
	 */
	PrimitiveObjectInspector[] input;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public StructObjectInspector initialize(ObjectInspector[] args)
			throws UDFArgumentException {

		if (args.length < 2) {
			throw new UDFArgumentLengthException(
					"Y_orbit_cube_explode arg.length must great then 2");
		}

		input = new PrimitiveObjectInspector[args.length];
		for (int i = 0; i < args.length; i++) {
			input[i] = (PrimitiveObjectInspector) args[i];
		}

		ArrayList fieldNames = new ArrayList();
		ArrayList fieldOIs = new ArrayList();
		index = 0;
		for (int i = 0; i < args.length; i += 2) {
			// Columns are named y_0, y_1, and so on by pair position.
			fieldNames.add("y_" + (index++));
			fieldOIs.add(parserObjectInspector(input[i]));
		}
		return ObjectInspectorFactory.getStandardStructObjectInspector(
				fieldNames, fieldOIs);
	}

	/**
	 * Numbers are narrowed with longValue, so fractional parts are dropped; anything else goes
	 * through its string form to Utils.parseLong.
	 */
	public long getVal(Object ob) {
		if (ob instanceof Number) {
			return ((Number) ob).longValue();
		} else {
			return Utils.parseLong(String.valueOf(ob));
		}
	}

	/**
	 * Maps each numeric category to the matching writable inspector so the column agrees with the
	 * Writable built by parserCreateVal; other categories keep the argument's own inspector.
	 */
	public static ObjectInspector parserObjectInspector(
			PrimitiveObjectInspector p) {
		org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory t = p
				.getPrimitiveCategory();
		switch (t) {
		case FLOAT:
			return PrimitiveObjectInspectorFactory.writableFloatObjectInspector;
		case DOUBLE:
			return PrimitiveObjectInspectorFactory.writableDoubleObjectInspector;
		case LONG:
			return PrimitiveObjectInspectorFactory.writableLongObjectInspector;
		case INT:
			return PrimitiveObjectInspectorFactory.writableIntObjectInspector;
		case SHORT:
			// A SHORT input is reported through the short inspector, matching the ShortWritable
			// created for it.
			return PrimitiveObjectInspectorFactory.writableShortObjectInspector;
		case BYTE:
			return PrimitiveObjectInspectorFactory.writableByteObjectInspector;
		default:
			return p;
		}
	}

	/**
	 * Builds a zeroed Writable of the value's type for send to overwrite on each output row; other
	 * categories get null, which send leaves as it is.
	 */
	public Object parserCreateVal(PrimitiveObjectInspector p) {
		long val = 0;
		org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory t = p
				.getPrimitiveCategory();
		switch (t) {
		case FLOAT:
			return new org.apache.hadoop.io.FloatWritable(val);
		case DOUBLE:
			return new org.apache.hadoop.io.DoubleWritable(val);
		case LONG:
			return new org.apache.hadoop.io.LongWritable(val);
		case INT:
			return new org.apache.hadoop.io.IntWritable((int) val);
		case SHORT:
			return new org.apache.hadoop.hive.serde2.io.ShortWritable((short) (int) val);
		case BYTE:
			return new org.apache.hadoop.io.ByteWritable((byte) (int) val);
		default:
			return null;
		}
	}

	/**
	 * Per-row working state: cube and cube_r hold each pair's value and step, rtn the output
	 * Writables, crossArgs the three candidates per pair, crossNum the row count (3 to the power
	 * of the pair count), and index is a pair cursor reused by process and send.
	 */
	Object[] rtn = null;
	int sz;
	long cube[] = null;
	long cube_r[] = null;
	int end;
	int index;
	long crossArgs[][];
	int crossNum;
	long crossRowArgs[];

	@Override
	public void process(Object[] o) throws HiveException {
		// Buffers are allocated on the first row; cube values are computed from each row's own
		// arguments.
		if (cube == null) {
			// Sizes come from the first row's argument count and are reused for every later row.
			sz = o.length / 2;
			end = o.length;
			cube = new long[sz];
			cube_r = new long[sz];
			rtn = new Object[sz];
			crossArgs = new long[sz][];
			crossRowArgs = new long[sz];
		}

		index = 0;
		crossNum = 1;

		for (int i = 0; i < end; i += 2) {

			cube[index] = getVal(input[i].getPrimitiveJavaObject(o[i]));
			cube_r[index] = getVal(input[i + 1]
					.getPrimitiveJavaObject(o[i + 1]));

			// A fresh Writable per pair on each input row; send overwrites it for every
			// combination.
			rtn[index] = parserCreateVal(input[i]);

			long t_c = cube[index];
			long t_r = cube_r[index];
			// Integer division truncates toward zero: value 17 with step 5 gives 15 and candidates
			// 15, 20, 10; value -17 with step 5 gives -15.
			t_c = t_r * (t_c / t_r);
			crossArgs[index] = new long[] { t_c, t_c + t_r, t_c - t_r };
			crossNum *= crossArgs[index].length;
			index++;
		}

		// Odometer digits, one per pair, each indexing one of the three candidates in crossArgs.
		int[] crossRowIdx = new int[sz];

		// emit the cartesian product of all candidate values
		for (int j = 0; j < crossNum; j++) {
			for (int i = 0; i < sz; i++) {
				crossRowArgs[i] = crossArgs[i][crossRowIdx[i]];
			}
			send(crossRowArgs);
			// Advances to the next combination after sending; with two pairs the digits run 00,
			// 01, 02, 10, … 22 over nine rows.
			crossRecord(crossArgs, crossRowIdx, crossArgs.length - 1);
		}
	}

	/**
	 * Increments digit i and, when it passes its candidate count, resets it and carries into digit
	 * i-1; digit 0 is not reset, which is reached only after the final combination.
	 */
	private static void crossRecord(long[][] args, int[] crossRowIdx, int i) {
		crossRowIdx[i]++;
		if (crossRowIdx[i] >= args[i].length && i > 0) {
			crossRowIdx[i] = 0;
			crossRecord(args, crossRowIdx, i - 1);
		}
	}

	/**
	 * Every forwarded row reuses the same rtn array and Writables, so each call overwrites the
	 * previous row's values; float and double columns receive the long widened.
	 */
	public void send(long[] args) throws HiveException {
		index = 0;
		for (int i = 0; i < end; i += 2) {
			org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory t = input[i]
					.getPrimitiveCategory();
			switch (t) {
			case FLOAT:
				((org.apache.hadoop.io.FloatWritable) rtn[index]).set(args[index]);
				break;
			case DOUBLE:
				((org.apache.hadoop.io.DoubleWritable) rtn[index]).set(args[index]);
				break;
			case LONG:
				((org.apache.hadoop.io.LongWritable) rtn[index]).set(args[index]);
				break;
			case INT:
				((org.apache.hadoop.io.IntWritable) rtn[index]).set((int) args[index]);
				break;
			case SHORT:
				((org.apache.hadoop.hive.serde2.io.ShortWritable) rtn[index]).set((short) (int) args[index]);
				break;
			case BYTE:
				((org.apache.hadoop.io.ByteWritable) rtn[index]).set((byte) (int) args[index]);
				break;
			default:
			}
			index++;
		}
		forward(rtn);
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "Y_orbit_cube_explode";
	}

}
