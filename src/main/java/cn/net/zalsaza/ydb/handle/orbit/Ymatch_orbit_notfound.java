package cn.net.zalsaza.ydb.handle.orbit;

import org.apache.hadoop.hive.ql.exec.UDAF;

/**
 * Old-style Hive aggregate; evaluation is done by the resolver's evaluator class.
 */
public class Ymatch_orbit_notfound extends UDAF {
	public Ymatch_orbit_notfound() {
		super(new Ymatch_orbit_notfound$resolver());
	}

	public static void main(String[] args) {
		String orbit_str = "201604290102:0,89333:0|201604281710:0,76537:0|201604281224:0,91676:0|201604290734:0,4373:0";
		Ymatch_orbit_notfound$ConcatUDAFEvaluator iud = new Ymatch_orbit_notfound$ConcatUDAFEvaluator();
		iud.initPratial(orbit_str);
		System.out.println(iud.terminate());
	}

}
