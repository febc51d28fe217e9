/*
 * Abstract handle on one field's values, plus shared helpers. create maps a field name to a
 * source: LongValueSource for a null, higoempty_ or * field, SegmentUuidSource for y_uuid_s,
 * DocIdValueSource for y_index_s, and otherwise an accessor fetched through AsyncGet from the
 * manager's nonSoftCache, built by DocValuesLoader when needed. The null helpers treat a narrow
 * band of numbers around NULL_VALUE as missing, and getBuilder hands out one reusable builder per
 * thread.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.CharsRefBuilder;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class YdbDocValues {

    public static Logger logger= LoggerFactory.getLogger("YdbDocValues");

    public abstract boolean isMultiValued() ;

    public abstract DocValues2 getValues();
    public abstract DocValuesType getType2();
    /**
     * Matches exactly the names create serves without loading a field: y_uuid_s, y_index_s, the
     * higoempty_ prefix and a bare * after trimming.
     */
    public static boolean isSpecialField(IndexSchema schema,String field){
        if(field.equals("y_uuid_s")){
            return true;
        }
        if(field.equals("y_index_s")){
            return true;
        }
        if(field.startsWith("higoempty_")){
            return true;
        }
        if(field.trim().equals("*")){
            return true;
        }
        return false;
    }


    public static Number
            intOne=new Integer(1), longTwo= new Long(2), doubleThree = new Double(3.0);
    public static YdbDocValues create(final  IndexSearcherHandle searcher,
                                      final IndexSchema schema,
                                      final String field, YdbLeafReader reader,LeafReader singleReader) {
        if (field == null) {
            return new LongValueSource();
        }
        // fieldKey names the field in one segment of one searcher under the current schema index;
        // fieldKey2 covers the whole searcher.
        final List fieldKey= Arrays.asList(2, IndexSchema.schemaIndex.get(), searcher.getKey(), searcher.getAccessInfo(), Utils.getCoreCacheKey(searcher, singleReader), field);
        final List fieldKey2= Arrays.asList(1, String.valueOf(searcher.getKey()));


        if (field.equals("y_uuid_s")) {
            // The segment number is reused while rowIdCache still holds it, otherwise drawn from
            // uuidCounter, and put back either way; the first segment seen gets 1, the next 2, and
            // the searcher number comes from indexCounter in the same way.
            Long m=DocValuesManager.getInstance().rowIdCache.get(fieldKey);
            if(m==null){
                m=uuidCounter.incrementAndGet();
            }
            DocValuesManager.getInstance().rowIdCache.put(fieldKey,m);

            Long m2=DocValuesManager.getInstance().rowIdCache.get(fieldKey2);
            if(m2==null){
                m2=indexCounter.incrementAndGet();
            }
            DocValuesManager.getInstance().rowIdCache.put(fieldKey2,m2);
            return new SegmentUuidSource(singleReader,schema,m,m2);
        }else if(field.equals("y_index_s")){
            return new DocIdValueSource();
        }

        if(field.startsWith("higoempty_")) {
            return new LongValueSource();//空字段统统略过
        }
        if(field.trim().equals("*")){
            return new LongValueSource();
        }


        // Unlike fieldKey, cacheKeys leaves out the schema index; fieldKey is also the list the
        // loader logs and passes to the accessor.
        final List cacheKeys= Arrays.asList(3, searcher.getKey(), searcher.getAccessInfo(),
                Utils.getCoreCacheKey(searcher, singleReader), field);

        final ReaderFieldCacheCallback cb=new ReaderFieldCacheCallback(reader);
        return (YdbDocValues)AsyncGet.async(DocValuesManager.getInstance().nonSoftCache,fieldKey,cacheKeys,cb,
                new DocValuesLoader(fieldKey, schema, field,singleReader));
    }

    /**
     * Only INT, DOUBLE, FLOAT and LONG count as numeric; any Throwable during the lookup yields
     * false.
     */
    public static final boolean isNumericField(IndexSchema schema,String field){
        try {
            FieldType.NumericType t = schema.getField(field).getType().getNumericType();
            if (t == null)
                return false;
            if (FieldType.NumericType.INT.equals(t))
                return true;
            if (FieldType.NumericType.DOUBLE.equals(t))
                return true;
            if (FieldType.NumericType.FLOAT.equals(t))
                return true;
            if (FieldType.NumericType.LONG.equals(t))
                return true;
        }catch (Throwable e){
        }
        return false;
    }
    public static final Integer NULL_VALUE = -0x7ffffc00;


    /**
     * Numbers strictly within 512 of NULL_VALUE count as null: NULL_VALUE+100 is null,
     * NULL_VALUE+512 is not.
     */
    public static final double minValue=NULL_VALUE-512;
    public static final double maxValue=NULL_VALUE+512;
    public static final String NULL_STRING =String.valueOf(NULL_VALUE);

    public static final boolean isNullString(String v) {
        return v==null||v.equals("\\N")||v.toLowerCase().equals("null")||isNullValue(Utils.parseDouble(v));

    }
    public static final boolean isNullValue(Number v) {
        if(v==null) {
            return true;
        }
        double nv=v.doubleValue();
        if(minValue < nv &&  maxValue > nv) {
            return true;
        }
        return false;
    }



    public final long nullValue() {
        return NULL_VALUE;
    }


    /**
     * Order is nonSoftCache size, tracked searcher count, ordCache size; describeStats reads the
     * array in this order.
     */
    public static int[] getCacheStats(){
        return new int[]{
                DocValuesManager.getInstance().nonSoftCache.getSize(),
                IndexSearcherHandle.trackedCount(),
                DocValuesManager.getInstance().ordCache.getSize()
        };
    }

    public static String describeStats(int[] st) {
        return "field:"+st[0]+","+st[1]+",ord:"+st[2];
    }


    private static final ThreadLocal<CharsRefBuilder> builderCache=new ThreadLocal<CharsRefBuilder>();
    /**
     * The returned builder is empty and stays the thread's builder, so a caller must be done with
     * it before calling again on that thread.
     */
    public static final CharsRefBuilder getBuilder() {
        CharsRefBuilder b=builderCache.get();
        // reuse the thread's builder unless it has grown too large
        if(b!=null && b.length()<=10240){
            b.clear();
        }else{
            b= new CharsRefBuilder();
            builderCache.set(b);
        }
        return b;
    }

    /**
     * These process-wide counters start at 0, so the first number create hands out is 1.
     */
    private static AtomicLong uuidCounter=new AtomicLong(0);
    private static AtomicLong indexCounter=new AtomicLong(0);
}
