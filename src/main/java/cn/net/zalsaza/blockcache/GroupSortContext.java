package cn.net.zalsaza.blockcache;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

/**
 * The group-by order of one request, read from facet.cross.sort.fl and facet.cross.sort.desc. A
 * sort entry names a group column (facet.field), countall(...) for the row count, or
 * count/sum/max/min/avg(x) of a cross field x (facet.cross.fl); entries naming neither are left
 * out. comparator puts the best record first. groupOrder is the same order for records whose values
 * are still the raw per-segment numbers (as GroupByMap holds them): string columns compare by
 * their ords there, which keep term order within a segment.
 */
public class GroupSortContext {
	public final MultiKeyComparator comparator;
	public final MultiKeyComparator groupOrder;

	public GroupSortContext(SolrParams params, IndexSchema schema, String[] groupFl,
			String[] crossFl) {
		String[] sortFl = params.getParams("facet.cross.sort.fl");
		String[] desc = params.getParams("facet.cross.sort.desc");
		// Missing params give no sort keys, and both comparators are built over empty arrays.
		if (sortFl == null) {
			sortFl = new String[0];
		}
		if (desc == null) {
			desc = new String[0];
		}
		ArrayList<SortTerm> terms = new ArrayList<SortTerm>();
		ArrayList<Boolean> ascending = new ArrayList<Boolean>();
		// i indexes sortFl, so an entry that is skipped still uses up its desc slot. Example: fl
		// [nosuch, sum(x)] with desc [false, true] sorts sum(x) descending.
		for (int i = 0; i < sortFl.length; i++) {
			SortTerm term = parse(sortFl[i], schema, groupFl, crossFl);
			if (term == null) {
				continue;
			}
			terms.add(term);
			// desc "true" is SQL DESC; the comparator reverses a key whose flag is false
			ascending.add(!(i < desc.length && Boolean.parseBoolean(desc[i].trim())));
		}
		SortTerm[] sortTerms = terms.toArray(new SortTerm[terms.size()]);
		SortTerm[] rawTerms = new SortTerm[sortTerms.length];
		boolean[] orders = new boolean[sortTerms.length];
		for (int i = 0; i < sortTerms.length; i++) {
			orders[i] = ascending.get(i);
			SortTerm t = sortTerms[i];
			// Raw records hold per-segment ords for string columns, so those columns compare as
			// numbers.
			rawTerms[i] = SortType.colbystr.equals(t.sortType) ? new SortTerm(t.fieldIndex,
					SortType.colbynum, t.statType) : t;
		}
		this.comparator = new MultiKeyComparator(sortTerms, orders);
		this.groupOrder = new MultiKeyComparator(rawTerms, orders);
	}

	private static SortTerm parse(String fl, IndexSchema schema, String[] groupFl, String[] crossFl) {
		String f = fl.trim();
		int open = f.indexOf('(');
		// open > 0 needs a name before the parenthesis. Input like "(x)" is looked up as a group
		// column instead.
		if (open > 0 && f.endsWith(")")) {
			// Function names are matched case-insensitively; column names must match exactly.
			String fn = f.substring(0, open).trim().toLowerCase();
			String col = f.substring(open + 1, f.length() - 1).trim();
			if (fn.equals("countall")) {
				// The argument of countall is ignored.
				return new SortTerm(0, SortType.count, AggregateType.countall);
			}
			if (fn.equals("count") || fn.equals("sum") || fn.equals("max") || fn.equals("min")
					|| fn.equals("avg")) {
				// A column listed twice in crossFl resolves to its first position.
				int idx = crossFl == null ? -1 : Arrays.asList(crossFl).indexOf(col);
				if (idx < 0) {
					return null;
				}
				// fn is one of the five lower-case names checked above. valueOf throws
				// IllegalArgumentException if AggregateType has no constant by that name.
				return new SortTerm(idx, SortType.stat, AggregateType.valueOf(fn));
			}
			return null;
		}
		int idx = groupFl == null ? -1 : Arrays.asList(groupFl).indexOf(f);
		if (idx < 0) {
			return null;
		}
		SortType type = YdbDocValues.isNumericField(schema, f) ? SortType.colbynum : SortType.colbystr;
		return new SortTerm(idx, type, AggregateType.groupby);
	}
}
