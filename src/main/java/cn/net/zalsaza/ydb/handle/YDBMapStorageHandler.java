/*
 * Hive storage handler that routes reads through YdbMapHiveTableInputFormat and YDBMapSerde, and
 * names HiveOutputFormatNotSupport as its output format. The job-property hooks add nothing to the
 * maps they receive, and predicate decomposition pushes no filter down.
 */
package cn.net.zalsaza.ydb.handle;

import java.util.Map;

import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler.DecomposedPredicate;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class YDBMapStorageHandler extends DefaultStorageHandler
implements HiveStoragePredicateHandler {
	private static Logger LOG = Logger.getLogger("YDBMapStorageHandler");
	public void configureInputJobProperties(TableDesc paramTableDesc,
			Map<String, String> paramMap) {
		// Input configuration goes through the table hook, which is empty, so paramMap is left as
		// Hive passed it.
		configureTableJobProperties(paramTableDesc, paramMap);
	}

	public void configureOutputJobProperties(TableDesc paramTableDesc,
			Map<String, String> paramMap) {
	}

	public void configureTableJobProperties(TableDesc paramTableDesc, Map<String, String> paramMap) {
	}

	@Override
	public void configureJobConf(TableDesc paramTableDesc, JobConf paramJobConf) {
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class<? extends InputFormat> getInputFormatClass() {
		return YdbMapHiveTableInputFormat.class;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Class<? extends OutputFormat> getOutputFormatClass() {
		// The cast through raw Class is what lets the class literal match the bounded wildcard
		// return type.
		return (Class<? extends OutputFormat>) (Class) HiveOutputFormatNotSupport.class;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
    public Class<? extends SerDe> getSerDeClass() {
        return (Class<? extends SerDe>) (Class) YDBMapSerde.class;
   }

	@Override
	public DecomposedPredicate decomposePredicate(JobConf arg0, Deserializer arg1,
			ExprNodeDesc arg2) {
		// Returning null means no part of the filter is pushed into the input format, so Hive
		// evaluates the whole predicate on the rows it reads.
		return null;
	}
}
