/*
 * Supplies the IndexWriterConfig for a merge; IndexMerger asks for one on each attempt.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.index.IndexWriterConfig;

public interface WriterConfigProvider {
    public IndexWriterConfig createConfig();
}
