package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.spark.SparkEnv;

/**
 * Yeid(): the id of the Spark executor that evaluates the row (null outside Spark); read per row,
 * so it is never folded into a constant.
 */
@UDFType(deterministic = false)
public class Yeid extends UDF {

	public String evaluate() {
		SparkEnv env = SparkEnv.get();
		// SparkEnv.get() returns null when no Spark environment is running in this JVM, and null
		// is then returned.
		return env == null ? null : env.executorId();
	}
}
