/*
 * Builds row filters from the ydb.filter.docvalues request parameter and turns them into a
 * RowPredicate. Each parameter value becomes one Condition over a DocValuesRow. createPredicate
 * joins all conditions with AND, or returns an accept-all predicate when there are none.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.lucene.index.LeafReader;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

/**
 * 快速随机range查询filter。 仅使用docvalue数据。
 */
public class DocValuesFilter {
	private static Logger LOGGER = Logger.getLogger("ColumnCompareFilter");
	final SolrParams params;
	Condition[] filters;

	public DocValuesFilter(SolrParams params,
			IndexSearcherHandle searcherHandle, YdbLeafReader ydbLeafReader, LeafReader reader,IndexSchema schema) {
		this.params=params;
		String[] list = this.params.getParams("ydb.filter.docvalues");
		Condition[] filters = new Condition[0];
		if (list != null && list.length > 0) {
			filters = new Condition[list.length];
			for (int i = 0; i < list.length; i++) {
				// Each value is split on commas: the first two parts go to DocValuesRow and the
				// third names an Operator constant, so "x,y,OP" gives one condition. A value with
				// fewer than three parts, or an unknown operator name, throws during construction.
				String[] p = list[i].split(",");
				DocValuesRow row = new DocValuesRow(new String[] { p[0], p[1] },searcherHandle,
						schema, ydbLeafReader, reader,params);
				filters[i] = Condition
						.create(Operator.valueOf(p[2]), row);
				LOGGER.info("Filter.Create "+i+","+filters[i].getClass().getName()+","
						+ filters[i].operator + "," + Arrays.toString(p));
			}
		}

		// The field is always set, to an empty array when the parameter is absent, so the null
		// checks below never see null from this constructor.
		this.filters = filters;
	}
	
	public String describeFilters(){
		return Arrays.toString(params.getParams("ydb.filter.docvalues"));
	}
	
	/**
	 * Unlike createPredicate, this ignores any configured filters.
	 */
	public static RowPredicate matchAll(){
		return new AcceptAllPredicate();
	}
	
	
	public boolean hasFilters(){
		if(filters!=null && filters.length>0)
			return true;
		else
			return false;
	}
	
	public RowPredicate createPredicate(){
		if(filters!=null && filters.length>0)
			return new FilterChainPredicate((DocValuesFilter)this, filters);
		else
			return new NoFilterPredicate((DocValuesFilter)this) ;
	}
	

	
	


}
