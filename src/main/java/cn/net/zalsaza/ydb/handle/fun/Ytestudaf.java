package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFCount;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * Ytestudaf(x): a test aggregate, it counts like count(x) (a resolver Spark's Hive functions take).
 */
public class Ytestudaf extends AbstractGenericUDAFResolver {
	@Override
	public GenericUDAFEvaluator getEvaluator(TypeInfo[] parameters) throws SemanticException {
		// This delegates to Hive's own count resolver, so argument checks and the bigint result
		// are those of count.
		return new GenericUDAFCount().getEvaluator(parameters);
	}
}
