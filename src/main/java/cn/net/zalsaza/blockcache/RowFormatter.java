package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

/**
 * Reads the given fields of one document of a segment as an output row: each value is the field's
 * key object (DocValues2.getKey), null for a missing value. A multi-valued field gives its first
 * value.
 */
public class RowFormatter {
	final DocValues2[] values;

	public RowFormatter(String[] fields, LeafReader reader, YdbLeafReader ydbReader,
			IndexSchema schema, SolrParams params) {
		// Only the row's DocValues2 columns are kept: one per field, in the order of fields.
		DocValuesRow row = new DocValuesRow(fields, ydbReader.parent, schema, ydbReader, reader,
				params);
		this.values = row.values;
	}

	public Object[] formatDoc(int doc) {
		// Every call returns a new array, so rows handed out earlier are never overwritten.
		Object[] row = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			row[i] = values[i].getKey(doc);
		}
		return row;
	}
}
