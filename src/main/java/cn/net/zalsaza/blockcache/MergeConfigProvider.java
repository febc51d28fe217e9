/*
 * Supplies a new IndexWriterConfig on each call, using the schema's index analyzer and an
 * ErrorCapturingMergeScheduler; optimizeBuffers passes it to the index merge.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.solr.schema.IndexSchema;

class MergeConfigProvider implements WriterConfigProvider {
    final IndexSchema schema;

    MergeConfigProvider(IndexSchema schema) {
        super();
        this.schema = schema;
    }

    @Override
    public IndexWriterConfig createConfig() {
        IndexWriterConfig r = new IndexWriterConfig(schema.getIndexAnalyzer());
        r.setMergeScheduler(new ErrorCapturingMergeScheduler());
        return r;
    }
}
