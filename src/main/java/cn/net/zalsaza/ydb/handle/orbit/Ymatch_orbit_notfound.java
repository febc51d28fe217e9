/*
 * Old-style Hive aggregate whose single evaluator builds an OrbitPathList from an orbit
 * description string, passes it each row's two numbers through match, and returns the list's
 * terminate result. Partial aggregates are the OrbitPathList objects themselves, combined in
 * merge; main builds one from a sample string and calls terminate without feeding any rows.
 */
package cn.net.zalsaza.ydb.handle.orbit;

import org.apache.hadoop.hive.ql.exec.UDAF;
import java.util.List;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluatorResolver;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import cn.net.zalsaza.ydb.handle.orbit.cube.OrbitPathList;
import java.util.zip.CRC32;

public class Ymatch_orbit_notfound extends UDAF {
	public Ymatch_orbit_notfound() {
		super(new resolver());
	}

	public static void main(String[] args) {
		String orbit_str = "201604290102:0,89333:0|201604281710:0,76537:0|201604281224:0,91676:0|201604290734:0,4373:0";
		ConcatUDAFEvaluator iud = new ConcatUDAFEvaluator();
		iud.initPratial(orbit_str);
		System.out.println(iud.terminate());
	}

	/**
	 * Returns the same evaluator class for any argument type list.
	 */
	public static class resolver implements UDAFEvaluatorResolver {
		@Override
		public Class<? extends UDAFEvaluator> getEvaluatorClass(List<TypeInfo> arg0)
				throws UDFArgumentTypeException {
			return ConcatUDAFEvaluator.class;
		}
	}

	/**
	 * 查询在指定采集器上，指定轨迹未命中.
	 */
	public static class ConcatUDAFEvaluator implements UDAFEvaluator {
		private OrbitPathList orbit_path_list;

		@Override
		public void init() {
			// Clearing the list lets the next iterate rebuild it or the next merge adopt one.
			orbit_path_list = null;
		}

		public void initPratial(String orbit_str) {
			orbit_path_list = new OrbitPathList(orbit_str);
		}

		public boolean Internal_iterate(String orbit_str, Number[] args) {
			// Only the first row's orbit string builds the list; strings in later rows are
			// ignored.
			if (orbit_path_list == null) {
				initPratial(orbit_str);
			}
			orbit_path_list.match(args);
			return true;
		}

		/**
		 * Null when no row was seen and nothing was merged; merge skips such partials.
		 */
		public OrbitPathList terminatePartial() {
			return orbit_path_list;
		}

		public boolean merge(OrbitPathList o) {
			if (o == null) {
				return true;
			}
			if (orbit_path_list == null) {
				// The first non-null partial becomes the state; later ones are folded into it with
				// merger.
				orbit_path_list = o;
			} else {
				orbit_path_list.merger(o);
			}
			return true;
		}

		public long terminate() {
			return orbit_path_list.terminate();
		}

		public boolean iterate(String orbit_str, long number1, long number2) {
			return Internal_iterate(orbit_str, new Number[] { number1, number2 });
		}

		CRC32 crc32 = new CRC32();

		/**
		 * Synchronized because one CRC32 instance is reset and reused per call; a null string is
		 * hashed as the text "null", encoded with the platform default charset.
		 */
		public synchronized long crc32(String str) {
			crc32.reset();
			String tmp = String.valueOf(str);
			crc32.update(tmp.getBytes());
			return crc32.getValue();
		}

	}
}
