/*
 * Standalone test of a merge join between two term dictionaries. writeIndex builds an index of
 * one-field documents with zero-padded numeric keys, optionally suffixed with the document's loop
 * index. joinDocIds walks both fields' sorted terms side by side and sets, in a bitset sized to
 * the left reader, the index carried by each left term whose key also appears on the right.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.codes.Ya100Codes;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.BitDocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinExample {


    public static Logger logger = LoggerFactory.getLogger("TestJoinExample");
    private static int bufferSize = 200 * 1024;
    private static NumberFormat numberFormat=NumberFormat.getInstance();
    static{
        // Fifteen minimum digits and no grouping give every key the same width, so the string
        // order of terms matches numeric order, which the join's compareTo and seekCeil rely on.
        numberFormat.setMinimumIntegerDigits(15);
        numberFormat.setGroupingUsed(false);
    }
    private static String formatNumber(long num){
        return numberFormat.format(num);
    }
    public static void writeIndex(String indexPath,String keyfield,int num,int sequn, int ran, boolean isDocid) throws IOException {
        IndexWriterConfig conf = new IndexWriterConfig(new StandardAnalyzer());
        Ya100Codes.setCodes(conf);
        conf.setUseCompoundFile(false);
        conf.setRAMBufferSizeMB(128);
        conf.setMaxBufferedDocs(bufferSize);
        FSDirectory fsDirectory = FSDirectory.open(new File(indexPath).toPath());
        IndexWriter indexWriter = new IndexWriter(fsDirectory, conf);

        List<Document> ldoc = new ArrayList<Document>(1024);
        Document doc;
        for (int i = 0; i < num; i++) {
            doc = new Document();
            // The key grows with i plus a random offset below ran; for i=3, sequn=2, ran=8 and
            // offset 5 it is 53, written 000000000000053. The product is computed in int before
            // widening to long.
            long d = i * sequn * ran + (int) (Math.random()*ran);
            int id=i;
            if(isDocid){
                StringField fe = new StringField(keyfield,formatNumber(d) + "@" +id, Field.Store.NO);
                doc.add(fe);
            }else{
                StringField fe = new StringField(keyfield, formatNumber(d), Field.Store.NO);
                doc.add(fe);
            }
            ldoc.add(doc);

            // Documents reach the writer in batches once the list holds more than bufferSize, so
            // 204801 at a time; the remainder is flushed after the loop.
            if (ldoc.size() > bufferSize) {
                System.out.print(".");
                indexWriter.addDocuments(ldoc);
                ldoc.clear();
            }
        }

        if (ldoc.size() > 0) {
            indexWriter.addDocuments(ldoc);
            ldoc.clear();
        }
        indexWriter.forceMerge(1);
        indexWriter.close();

    }
    public static String[] splitValue(BytesRef ref){
        String d=ref.utf8ToString();
        return d.split("@");
    }

    public static IndexReader openReader(String indexPath) throws IOException {
        FSDirectory fsDirectory = FSDirectory.open(new File(indexPath).toPath());
        return DirectoryReader.open(fsDirectory);
    }

    /**
     * reader1's terms must have the form key@docid with docid below reader1.maxDoc(); reader2's
     * terms are bare keys. Both enums start at their seekCeil bound, and the loop stops once
     * either side runs out.
     */
    public static BitDocSet joinDocIds(final LeafReader reader1, final LeafReader reader2, String name1, String name2,
                                       String start1, String start2) throws IOException {

        BitDocSet set = new BitDocSet(new FixedBitSet(reader1.maxDoc()));
        if (reader1.terms(name1) == null || reader2.terms(name2) == null) {
            return set;
        }

        TermsEnum enum1 = reader1.terms(name1).iterator();
        BytesRef value1;
        if (enum1.seekCeil(new BytesRef(start1)) == TermsEnum.SeekStatus.END) {
            value1 = null;
        } else {
            value1 = enum1.term();
        }

        TermsEnum enum2 = reader2.terms(name2).iterator();
        BytesRef value2;
        if (enum2.seekCeil(new BytesRef(start2)) == TermsEnum.SeekStatus.END) {
            value2 = null;
        } else {
            value2 = enum2.term();
        }

        long count=0;
        long l=0;
        while (true) {
            l++;
            if (value1 == null||value2==null) {
                break;
            }

            // the left key is the part before "@", the part after it is the doc id
            String[] va = splitValue(value1);
            String key1 = va[0];
            String key2 = value2.utf8ToString();
            // For left terms a@3, a@9, c@4 and right terms a, b, d: a matches twice, adding 3 and
            // 9; c is past a, so the right side seeks to d; c is before d, so the left side seeks
            // to d, reaches the end and the result is {3, 9}.
            if (key1.equals(key2)) {
                count++;
                if(count<=100){
                    logger.info("###match###"+value1.utf8ToString()+">>>>" +value2.utf8ToString()+">>"+l);
                }

                if (key1 != null && !key1.trim().isEmpty()) {
                    set.add(Integer.parseInt(va[1]));
                }else{

                    logger.info("###empty###"+value1.utf8ToString()+">>>>" +value2.utf8ToString());
                }

                // After a match only the left side advances, so every left term of the key pairs
                // with the right key.
                value1 = enum1.next();
            } else {
                int ret = key1.compareTo(key2);
                if (ret > 0) {

                    // The right side jumps to the first term not below the left key instead of
                    // stepping one term at a time.
                    if (enum2.seekCeil(new BytesRef(key1)) == TermsEnum.SeekStatus.END) {
                        value2 = null;
                    } else {
                        value2 = enum2.term();
                    }

                } else {
                    // Seeking the left side to the bare right key lands on the first key@docid
                    // term for that key, since each such term sorts right after its bare key.
                    if (enum1.seekCeil(value2) == TermsEnum.SeekStatus.END) {
                        value1 = null;
                    } else {
                        value1 = enum1.term();
                    }
                }
            }
        }
        logger.info("###termbreak###>>"+l);
        return set;
    }

    /**
     * Left keys are i*8 plus an offset over 20000000 documents, right keys i*16 plus an offset
     * over 10000000; both sides start from their first term, and the bitset stays usable after the
     * readers close.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("begin");
        long t1 =System.currentTimeMillis();
        String str1 = "D:\\test\\testjoin_qq_docid";
        String str2 = "D:\\test\\testjoin_qq";
        writeIndex(str1,"qq",20000000, 1,8, true);
        long t2 =System.currentTimeMillis();
        writeIndex(str2,"qq", 10000000, 2,8, false);

        long t3 =System.currentTimeMillis();
        System.out.println("make "+((t3-t2) +"\t"+(t2-t1)+""));


        IndexReader reader1 = openReader(str1);
        IndexReader reader2 = openReader(str2);

        long t4 = System.currentTimeMillis();

        BitDocSet set = joinDocIds(SlowCompositeReaderWrapper.wrap(reader1),SlowCompositeReaderWrapper.wrap(reader2), "qq","qq", "","");
        reader1.close();
        reader2.close();
        long t5 = System.currentTimeMillis();
        System.out.println("make "+((t4-t3) + "\t"+(t5-t4)+","+set.size()));

    }
}
