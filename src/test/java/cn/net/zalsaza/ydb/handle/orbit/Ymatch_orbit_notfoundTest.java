package cn.net.zalsaza.ydb.handle.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.handle.orbit.cube.Cube;
import cn.net.zalsaza.ydb.handle.orbit.cube.CubeMaker;

import org.junit.Test;

/**
 * Yorbit_notfound: per orbit (';'), the targets ('|') that no row came near; a field "value:step"
 * matches rows in the same or a neighbouring cell of width step (0: the exact value). The result is
 * the smallest count left over the orbits, partials merging as Hive merges them.
 */
public class Ymatch_orbit_notfoundTest {

	@Test
	public void countsTargetsNoRowCameNear() {
		CubeMaker maker = new CubeMaker(new Number[] { 10, 0 });
		// With step 10, 105 lies in cell 100, with neighbours 90 and 110; step 0 keeps 5 exact, so
		// there are three cells.
		assertEquals(3, maker.getCube(new Number[] { 105, 5 }).size());
		assertTrue(maker.getCube(new Number[] { 105, 5 }).contains(new Cube(new long[] { 110, 5 })));

		String orbit = "100:10,5:0|200:10,6:0;300:0,7:0";
		Ymatch_orbit_notfound.ConcatUDAFEvaluator first = new Ymatch_orbit_notfound.ConcatUDAFEvaluator();
		first.init();
		first.iterate(orbit, 105, 5);
		first.iterate(orbit, 235, 6);
		first.iterate(orbit, 301, 7);
		// 105 meets 100, but 235 is in cell 230, which is not next to 200; 301 misses 300 at step
		// 0. Each orbit has 1 target left, so the smallest count is 1.
		assertEquals(1, first.terminate());

		Ymatch_orbit_notfound.ConcatUDAFEvaluator second = new Ymatch_orbit_notfound.ConcatUDAFEvaluator();
		second.init();
		second.iterate(orbit, 215, 6);
		first.merge(second.terminatePartial());
		// 215 lies in cell 210, next to 200, so after the merge the first orbit has nothing left
		// and the result is 0.
		assertEquals(0, first.terminate());

		Ymatch_orbit_notfound.ConcatUDAFEvaluator none = new Ymatch_orbit_notfound.ConcatUDAFEvaluator();
		// A partial that has seen no rows counts all three targets of its orbit.
		none.initPratial("201604290102:0,89333:0|201604281710:0,76537:0|201604281224:0,91676:0");
		assertEquals(3, none.terminate());
	}
}
