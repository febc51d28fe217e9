/*
 * Per-group state that the evaluator hands each call to: iterate folds input rows, merge folds the
 * count,value text from partialResult, and terminate gives the final value.
 */
package cn.net.zalsaza.blockcache;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.io.Text;

public interface AggregateBuffer extends GenericUDAFEvaluator.AggregationBuffer{

    public abstract void reset();

    public abstract String[] findRow(Object[] parameters) ;

    public abstract void iterate(Object[] parameters);

    public abstract void merge(String string);

    public abstract Text partialResult();

    public abstract Object terminate();
	
}
