/*
 * Builds the value accessor for one field of one segment reader; YdbDocValues.create hands it to
 * AsyncGet.async as the loading task. It logs the start with the nonSoftCache size, picks the
 * accessor class from the schema field type, counts the load in BlockCacheStats, logs the elapsed
 * milliseconds and wraps the accessor in an AsyncValue.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TextField;

final class DocValuesLoader implements Callable {
    final List ids;
    final IndexSchema schema;
    final String fieldName;
    final LeafReader reader;

    DocValuesLoader(List ids, IndexSchema schema, String fieldName, LeafReader reader) {
        this.ids = ids;
        this.schema = schema;
        this.fieldName = fieldName;
        this.reader = reader;
    }

    public AsyncGet.AsyncValue create() {
        YdbDocValues.logger.info("INSTANCE YdbDocValues begin," + DocValuesManager.getInstance().nonSoftCache.getSize() + "," + ids.toString());
        long t1 = MillisecondClock.CLOCK.now();
        YdbDocValues v;
        FieldType ft = schema.getFieldType(fieldName);
        // Multi-valued non-text fields get YdbDocValues2; every other field, including a
        // multi-valued TextField, gets LazyDocValuesAccessor.
        if (ft.isMultiValued() && !(ft instanceof TextField)) {
            v = new YdbDocValues2(schema, fieldName, reader, ids);
        } else {
            v = new LazyDocValuesAccessor(schema, fieldName, reader, ids);
        }

        BlockCacheStats.onDocValue();
        long t2 = MillisecondClock.CLOCK.now();
        YdbDocValues.logger.info("INSTANCE YdbDocValues " + ids.toString() + "," + (t2 - t1));
        return new AsyncGet.AsyncValue(v, Long.MAX_VALUE);
    }

    @Override
    public Object call() {
        return create();
    }
}
