/*
 * Turns one document into rows of values for a fixed list of fields. The constructor gets one
 * accessor per field name through YdbDocValues.create and records per field whether it is string
 * typed and multi-valued. collect then reads a document and passes each row to a consumer.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.util.Iterator;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

//没有参数化,只能统一返回number[]
//返回多值表示多行。
public class DocValuesRow {

    public int fieldCount=0;
    public int singleCount=0;
    public String[] fieldNames;
    public DocValues2[] values;
    public boolean[] isString;
    public boolean[] isMultiValued;
    public DocValuesRow(final String[] fieldNames2, final IndexSearcherHandle searcher,
                        final IndexSchema schema, YdbLeafReader reader, final LeafReader singleReader,
                        SolrParams params){
        fieldNames=fieldNames2;
        if(fieldNames==null)
            fieldNames=new String[]{};
        // A null name array counts as empty: fieldCount is zero and collect passes an untouched
        // array to the consumer once.
        fieldCount=fieldNames.length;
        singleCount=0;

        values=new DocValues2[fieldCount];
        isString=new boolean[fieldCount];
        isMultiValued=new boolean[fieldCount];

        for(int i=0;i<fieldCount;i++) {

            YdbDocValues dv=YdbDocValues.create(searcher,schema,fieldNames[i],reader,singleReader);
            values[i]=dv.getValues();
            isString[i]=DocValuesType.string.equals(dv.getType2());
            isMultiValued[i]=dv.isMultiValued();

            if(isMultiValued[i]) {
                hasMultiValued = true;
            }

            // singleCount follows the accessor's own flag, while hasMultiValued above follows the
            // YdbDocValues flag.
            if(!values[i].isMultiValued()) {
                singleCount++;
            }
        }
    }

    public boolean hasMultiValued=false;

    /**
     * vs needs at least fieldCount slots and is the same array in every accept call, overwritten
     * in place, so a consumer that keeps a row must copy it. With two fields holding 2 and 3
     * values, the consumer is called six times.
     */
    public void collect(final int docId,final Number[] vs,NumbersConsumer consumer ){
        if(!hasMultiValued) {
            for (int i = 0; i < fieldCount; i++) {
                vs[i] = values[i].getValueAt(docId);
            }
            consumer.accept(vs);
        }else{
            Number[][] multis=new Number[fieldCount][];
            int[] counts=new int[fieldCount];
            for(int i=0;i<fieldCount;i++){
                multis[i]=values[i].getValuesAt(docId);
                counts[i]=multis[i].length;
            }
            // one row for every combination of the fields' values
            Iterator itor=new TupleIterator(counts);
            while(itor.hasNext()){
                int[] poss=(int[])itor.next();
                for(int i=0;i<poss.length;i++){
                    vs[i]=multis[i][poss[i]];
                }
                consumer.accept(vs);
            }
        }
    }
}
