/*
 * Narrows a set of documents in one Lucene index segment by sorting the values of a single Trie
 * numeric field. filterDocs looks up the field's Solr type and the segment's terms. By type it
 * picks a 64-bit or a 32-bit range sorter and hands it this checker, the terms, the segment
 * reader, the field's precision step and the incoming document set. The checker only carries the
 * settings; main runs it over every segment of an index directory from the console.
 */
package cn.net.zalsaza.blockcache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Terms;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TrieDoubleField;
import org.apache.solr.schema.TrieField;
import org.apache.solr.schema.TrieFloatField;
import org.apache.solr.schema.TrieIntField;
import org.apache.solr.schema.TrieLongField;
import org.apache.solr.search.BitDocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericSortChecker {

    /**
     * Public and non-final; main raises this logger and its two "_LongSort" and "_IntSort"
     * siblings to INFO while every other logger stays at ERROR.
     */
    public static Logger LOG = LoggerFactory.getLogger("NumericSort");

    private final boolean reverse;

    private final IndexSchema schema;

    private final String fieldName;

    private final int sampleSize;

    private final int maxCount;

    /**
     * Stores the settings as given, with no validation; within this class reverse, sampleSize and
     * maxCount are read only through their getters.
     */
    public NumericSortChecker(boolean reverse,IndexSchema schema, String fieldName, int sampleSize, int maxCount) {
        this.reverse = reverse;
        this.schema = schema;
        this.fieldName = fieldName;
        this.sampleSize = sampleSize;
        this.maxCount = maxCount;
    }

    public boolean isReverse() {
        return reverse;
    }

    public IndexSchema getSchema() {
        return schema;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    /**
     * Manual local run. It logs only the sort loggers to the console and filters the first tenth
     * of the documents in each segment. args[0] is the index directory to read.
     */
    public static void main(String [] args) throws IOException {

        // Prints only the message text (pattern %m%n) to the console.
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "ERROR, CONSOLE");
        props.setProperty("log4j.logger.NumericSort", "INFO");
        props.setProperty("log4j.logger.NumericSort_LongSort", "INFO");
        props.setProperty("log4j.logger.NumericSort_IntSort", "INFO");
        props.setProperty("log4j.appender.CONSOLE", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.CONSOLE.layout",  "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.CONSOLE.layout.ConversionPattern",  "%m%n");
        PropertyConfigurator.configure(props);

        Path path =     new File(args.length > 0 ? args[0] : "D:\\tmp\\ydb_20170110110850_1341_818606121_realtime\\ydb_20170110110850_1341_818606121_realtime").toPath();
        FSDirectory  directory = FSDirectory.open(path);

        IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor("y_system_log"));


        DirectoryReader reader =  DirectoryReader.open(directory);

        // Reverse off, on the log_time field, with sample size 100 and max count 1000.
        NumericSortChecker checker = new NumericSortChecker(false,schema,"log_time",100,1000);

        for ( LeafReaderContext c : reader.getContext().leaves()) {

            FixedBitSet set = new FixedBitSet(c.reader().maxDoc());

            // Marks documents 0 up to but excluding maxDoc/10: for maxDoc 1000 that is docs 0 to
            // 99, and a segment with fewer than 10 documents gets an empty set.
            set.set(0,c.reader().maxDoc()/10);

            BitDocSet docs = new BitDocSet(set);



            // The returned set is discarded.
            checker.filterDocs(c.reader(),docs);

        }
    }

    /**
     * Returns a new set built from the sorter's bits, or null when either lookup yields null or
     * the type is none of the four Trie numeric types. Long and double share the 64-bit sorter and
     * int and float share the 32-bit one, since Trie encodes doubles and floats as sortable longs
     * and ints. The precision step goes along because Trie fields also index lower-precision
     * prefix terms at that step.
     */
    public BitDocSet  filterDocs(LeafReader leafReader, BitDocSet ret) throws IOException {
        FieldType ft = schema.getFieldType(fieldName);
        Terms terms = leafReader.terms(fieldName);
        if (terms != null && ft != null) {
            if (ft instanceof TrieLongField || ft instanceof TrieDoubleField) {
                TrieField tf = (TrieField) ft;
                LongRangeSorter longRangeSorter = new LongRangeSorter(this);
                FixedBitSet set = longRangeSorter.sortTerms(terms, leafReader, tf.getPrecisionStep(), ret);
                return new BitDocSet(set);
            } else if (ft instanceof TrieIntField || ft instanceof TrieFloatField) {
                TrieField tf = (TrieField) ft;
                IntRangeSorter intRangeSorter = new IntRangeSorter(this);
                FixedBitSet set = intRangeSorter.sortTerms(terms, leafReader, tf.getPrecisionStep(), ret);
                return new BitDocSet(set);
            }
        }
        return null;
    }
}
