package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.blockcache.AggType;
import cn.net.zalsaza.blockcache.AggregateEvaluator;
import cn.net.zalsaza.blockcache.UdafResolverBase;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * Ysum('field', ya100_pipe): the sum of the field over the engine's partial rows.
 */
public class Ysum extends UdafResolverBase {

	@Override
	public GenericUDAFEvaluator getEvaluator(TypeInfo[] info) {
		// Each call returns a new evaluator. The types in info are not checked here, and
		// AggType.sum alone sets it apart.
		return new AggregateEvaluator(AggType.sum);
	}
}
