/*
 * Abstract resolver base whose subclasses must supply the evaluator for the given argument types.
 * main prints three Text values before and after Arrays.sort, which orders them by Text.compareTo
 * over their UTF-8 bytes.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.Text;

public abstract class UdafResolverBase extends AbstractGenericUDAFResolver{



	@Override
	public abstract GenericUDAFEvaluator getEvaluator(TypeInfo[] info) ;
	
	public static void main(String[] args) {
		Text[] sarr=new Text[]{new Text("云南"),
		new Text("河北"),
		new Text("上海") };
		System.out.println(Arrays.toString(sarr));
		
		Arrays.sort(sarr);
		System.out.println(Arrays.toString(sarr));

		}
	
}
