/*
 * Builds the in-segment sort configuration from request parameters: it keeps only those
 * facet.cross.sort.fl fields that MdrillUtils reports as needing in-segment sorting. It records
 * whether each kept field is numeric and picks up the matching descending flags. From these it
 * builds the two comparators used on TermNum and TermCrcValue rows. sortInSegment tells callers
 * whether any such field was found.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.compare.UniqTypeNum;
import org.apache.solr.request.mdrill.MdrillUtils;
import org.apache.solr.schema.IndexSchema;

public class SortSpec {
	public boolean sortInSegment;
	public String[] sortFields;
	public TermNumComparator termNumComparator;
	public TermCrcValueComparator termCrcComparator;
	/**
	 * The default has no sort fields and comparators over zero-length flag arrays, with
	 * sortInSegment false.
	 */
	public SortSpec() {
		super();
		sortInSegment=false;
		sortFields=new String[0];
		termNumComparator=new TermNumComparator(new boolean[0]);
		termCrcComparator=new TermCrcValueComparator(new boolean[0], new boolean[0]);
	}
	public SortSpec(SolrParams params,IndexSchema schema){
		String[] sortFlsPram = params.getParams("facet.cross.sort.fl");
		ArrayList<String> flist=new ArrayList<String>();
		ArrayList<Integer> kept=new ArrayList<Integer>();
		this.sortInSegment=false;
		// A missing facet.cross.sort.fl leaves sortFields empty and sortInSegment false.
		if (sortFlsPram == null) {
			sortFlsPram = new String[0];
		}else{
			for( int i=0;i<sortFlsPram.length;i++){
				// kept records the original index of each kept field. With fl [a,b,c] where only a
				// and c qualify, sortFields becomes [a,c] and kept [0,2].
				if(MdrillUtils.isNeedSortInsegment(sortFlsPram[i])){
					flist.add(sortFlsPram[i]);
					kept.add(i);
					this.sortInSegment=true;
				}
			}
		}
		this.sortFields=flist.toArray(new String[flist.size()]);
		boolean[] columnTypes = new boolean[sortFields.length];
		for (int i = 0; i < columnTypes.length; i++) {
			// Each flag is true when the schema field is numeric; TermCrcValueComparator uses it
			// to compare that column as a number rather than as a string.
			columnTypes[i]=YdbDocValues.isNumericField(schema, sortFields[i]);
		}
		// facet.cross.sort.desc runs parallel to facet.cross.sort.fl; keep the flags of the kept fields.
		boolean[] allDesc = UniqTypeNum.ParseBoolean(params.getParams("facet.cross.sort.desc"));
		boolean[] isDesc = new boolean[sortFields.length];
		for (int i = 0; i < isDesc.length; i++) {
			// Continuing the example, isDesc becomes [allDesc[0], allDesc[2]]; the parsed desc
			// array must reach the largest kept index, or this line throws
			// ArrayIndexOutOfBoundsException.
			isDesc[i]=allDesc[kept.get(i)];
		}
		termNumComparator=new TermNumComparator(isDesc);
		termCrcComparator=new TermCrcValueComparator(columnTypes,isDesc);
	}
	
}
