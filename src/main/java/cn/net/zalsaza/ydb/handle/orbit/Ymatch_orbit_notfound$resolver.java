package cn.net.zalsaza.ydb.handle.orbit;

import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluatorResolver;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * Returns the same evaluator whatever the argument types; the signature match happens on iterate.
 */
public class Ymatch_orbit_notfound$resolver implements UDAFEvaluatorResolver {
	@Override
	public Class<? extends UDAFEvaluator> getEvaluatorClass(List<TypeInfo> arg0)
			throws UDFArgumentTypeException {
		return Ymatch_orbit_notfound$ConcatUDAFEvaluator.class;
	}
}
