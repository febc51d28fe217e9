/*
 * Exposes one Solr field of one Lucene segment as doc values. The constructor only stores the
 * schema, the field name and the reader. On first use, ensureLoaded runs loadFieldInfo through
 * InitTask2: it finds the field's type, fetches sorted-numeric or sorted-set doc values, then
 * releases the readers. getValues picks a view class from the detected type and from whether
 * docs-with-field bits were found. Those views call back into the read, lookup and format helpers
 * here, which all share readLock because every view uses the same positioned iterators.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YdbDocValues2 extends YdbDocValues  {
	public static Logger log = LoggerFactory.getLogger("YdbDocValuesMulty");
	private final IndexSchema schema;
	/* 原始的域名 */
	private final String fieldName;

	/**
	 * Set only when the reader is a CodecReader; loadFieldInfo prefers that reader's
	 * DocValuesReader over the leaf reader, and nulls both at the end.
	 */
	private CodecReader codecReader;
	private LeafReader leafReader;
	private SchemaField schemaField;
	private FieldType fieldType;
	/**
	 * Null when no reader could supply the bits; getValues uses its presence to choose between two
	 * families of view classes.
	 */
	private Bits docsWithField;

    @Override
    public boolean isMultiValued(){
        return true;
    }
    
	@Override
	public DocValuesType getType2() {
		return valueType;
	}

	/**
	 * Starts as UNSUPPORT and changes only when loadFieldInfo recognises a numeric type or finds
	 * sorted-set values.
	 */
	private DocValuesType valueType=DocValuesType.UNSUPPORT;
	/**
	 * Filled only for numeric fields and read by readNumbers, readDoubles, readInts and
	 * readFloats.
	 */
	private SortedNumericDocValues sortedNumeric = null;

	/**
	 * Fetched only when the field has no usable numeric type; read by readOrds and the string
	 * lookups.
	 */
	private SortedSetDocValues sortedSet = null;

	/**
	 * Set even after a failed load, so loading is attempted only until the first InitTask2 run
	 * finishes.
	 */
	AtomicBoolean initialized = new AtomicBoolean(false);
	final Object initLock = new Object();
	/**
	 * Key under which getValues asks the ordinal cache for a NamedWeight array.
	 */
	List<Object> keys;


	/** 初始化域对象 */
	final void loadFieldInfo() {		
		// If the schema has no such field or the lookup throws, the field stays UNSUPPORT and the
		// method returns before any doc-values read.
		try {
			schemaField = this.schema.getField(fieldName);
			
		} catch (Throwable e) {
			valueType=DocValuesType.UNSUPPORT;
			fieldType=null;	
			log.info("##docfields######" + fieldName + "@" + valueType, e);
			HeartBeatRunTimeWarnExceptions.reportException(
					"lazyInitSingleThread", e);
			return;
		}
		fieldType = schemaField.getType();
		// Uses the codec's DocValuesReader when both it and the FieldInfo exist, otherwise the
		// leaf reader; if either throws, the leaf reader is tried once more, and null is the last
		// resort.
		try {
			FieldInfo finfo = FieldInfoUtil.getFieldInfo(codecReader, fieldName);
			
			if(codecReader!=null && codecReader.getDocValuesReader()!=null && finfo!=null){
				docsWithField=codecReader.getDocValuesReader().getDocsWithField(finfo);
			}else{
				docsWithField=leafReader
					.getDocsWithField(fieldName);
			}
		} catch (Throwable e) {
			docsWithField=null;
			log.info("##docfields######" + fieldName + "@" + valueType+","+schemaField.hasDocValues()+","
					+schemaField.multiValued()+","+schemaField.isPolyField(), e);
			try{
				 docsWithField=leafReader
					.getDocsWithField(fieldName);
			}catch(Throwable ee){
				docsWithField=null;
				log.info("##docfields######" + fieldName + "@" + valueType+","+schemaField.hasDocValues()+","
						+schemaField.multiValued()+","+schemaField.isPolyField(), ee);
			}
		}

		// nt stays non-null only for numeric fields whose doc-values fetch did not throw; any
		// throw in this block resets it to null, so the sorted-set path below runs instead.
		NumericType nt=null;
		try{
			nt=fieldType.getNumericType();
			if(nt!=null){
				try{
					FieldInfo finfo = FieldInfoUtil.getFieldInfo(codecReader, fieldName);
					
					if(codecReader!=null && codecReader.getDocValuesReader()!=null && finfo!=null){
						sortedNumeric=codecReader.getDocValuesReader().getSortedNumeric(finfo);
					}else{
						sortedNumeric = leafReader
							.getSortedNumericDocValues(fieldName);
					}
				}catch(Throwable e){
					log.info("##getSortedNumericDocValues######" + fieldName + "@" + valueType+","+schemaField.hasDocValues()+","
							+schemaField.multiValued()+","+schemaField.isPolyField(), e);
					sortedNumeric = leafReader
							.getSortedNumericDocValues(fieldName);
				}
				if (sortedNumeric == null) {
					log.info("########numbric " + fieldName + "@" + valueType+","+schemaField.hasDocValues()+","
							+schemaField.multiValued()+","+schemaField.isPolyField());
				}
				// An unrecognised numeric type leaves the field UNSUPPORT even when sortedNumeric
				// was fetched.
				if (NumericType.INT.equals(nt)) {
					valueType=(DocValuesType.INT);
				} else if (NumericType.DOUBLE.equals(nt)) {
					valueType=(DocValuesType.DOUBLE);
				} else if (NumericType.FLOAT.equals(nt)) {
					valueType=(DocValuesType.FLOAT);
				}else if (NumericType.LONG.equals(nt)) {
					valueType=(DocValuesType.LONG);
				} else {
					valueType=(DocValuesType.UNSUPPORT);
				}
			}			
		}catch(Throwable e){
			nt=null;
			sortedNumeric=null;
			log.info("#YdbDocValues#######numbric " + fieldName + "@" + valueType+","+schemaField.hasDocValues()+","
					+schemaField.multiValued()+","+schemaField.isPolyField());
		}
		
		// Non-numeric fields: a non-null sorted set marks the field as string; otherwise it is
		// UNSUPPORT.
		if(nt==null){
			try {
				try{
					FieldInfo finfo = FieldInfoUtil.getFieldInfo(codecReader, fieldName);
					
					if(codecReader!=null && codecReader.getDocValuesReader()!=null && finfo!=null){
						sortedSet=codecReader.getDocValuesReader().getSortedSet(finfo);
					}else{
						sortedSet = leafReader.getSortedSetDocValues(fieldName);
					}
				}catch(Throwable e){
					log.info(
							"##getSortedDocValues######" + fieldName + "@" + valueType+","+schemaField.hasDocValues()+","
									+schemaField.multiValued()+","+schemaField.isPolyField() ,e);
					sortedSet = leafReader.getSortedSetDocValues(fieldName);
				}
				if (sortedSet!=null) {// string 
					valueType=(DocValuesType.string);
				} else {
					valueType=(DocValuesType.UNSUPPORT);
				}
				
			} catch (Throwable e) {
				sortedNumeric=null;
				log.info("########getSortedDocValues  " + fieldName + "@" + valueType+","+schemaField.hasDocValues()+","
						+schemaField.multiValued()+","+schemaField.isPolyField(),e);
			}			
		}
			
		log.info("###YdbDocValues#finally####" + fieldName + "@"
                + valueType+","+schemaField.hasDocValues()+","
                +schemaField.multiValued()+","+schemaField.isPolyField()+",codereader:"+(codecReader==null));
		
		// Only the doc-values objects fetched above are used after this point, so a second run
		// would find no reader to read from.
		leafReader = null;
        codecReader = null;
	}

	/**
	 * Double-checked guard: the lock-free read skips the lock once loading is done, and the
	 * re-check inside initLock stops a caller that was waiting from starting a second load.
	 */
	public final void ensureLoaded() {
		if (initialized.get()) {
			return;
		}
		synchronized (initLock) {
			if (initialized.get()) {
				return;
			}
			DocValuesManager.getInstance().runSync(new InitTask2(this));
		}
	}

	/**
	 * Touches no index data; all reads wait for the first ensureLoaded.
	 */
	public YdbDocValues2(IndexSchema schema, String fieldName,
			LeafReader reader, List<Object>  keys) {
		this.fieldName = fieldName;
		this.schema = schema;
		this.leafReader = reader;
		if(this.leafReader instanceof CodecReader){
			codecReader = (CodecReader) this.leafReader;			
		}else{
			codecReader = null;
		}
        this.keys=keys;
    }
	
	
	
	/**
	 * Each call builds a new view object. Numeric fields without a sortedNumeric instance fall
	 * through to EmptyValues at the end.
	 */
	@Override
	public final DocValues2 getValues() {
		ensureLoaded();
		
		NamedWeight[] localOrds =null;
		
		// String fields need an ordinal-name array. If the shared cache throws a RuntimeException,
		// a private array of docValuesMaxOrd slots is used instead, so names are still cached but
		// only inside this view.
		if(DocValuesType.UNSUPPORT.equals(valueType)){
			return new EmptyValues();
		}else if(DocValuesType.string.equals(valueType)){

			try {
				localOrds =(NamedWeight[]) AsyncGet.async(
						DocValuesManager.getInstance().ordCache,
						keys, null, null,
						new AsyncIdsFactory(this));
			} catch (RuntimeException e) {
				log.error("Value2", e);
				localOrds = new NamedWeight[UniqConfig.INSTANCE()
						.docValuesMaxOrd()];
			}	
		}
		
		// With docs-with-field bits: string gives StringValues, LONG gives LongSortedValues,
		// DOUBLE gives DoubleSortedValues, INT gives IntValues, FLOAT gives FloatValues. Without
		// them: string gives MappedValueSource, LONG gives LongSetValues, DOUBLE gives
		// DoubleValues, INT gives IntSortedValues, FLOAT gives FloatSortedValues.
		synchronized (valuesLock) {
			if(docsWithField!=null){
				if(DocValuesType.string.equals(valueType)){
					return new StringValues(this, localOrds);				
				}else if(sortedNumeric!=null) {
					if(DocValuesType.LONG.equals(valueType)){
						
						return new LongSortedValues(this);
						
					}else if(DocValuesType.DOUBLE.equals(valueType)){
						
						return new DoubleSortedValues(this);
						
					} else if(DocValuesType.INT.equals(valueType)){
						
						return new IntValues(this);
						
					}else if(DocValuesType.FLOAT.equals(valueType)){
						
						return new FloatValues(this);
						
					}
				}				
			}else{
				if(DocValuesType.string.equals(valueType)){
					return new MappedValueSource(this,localOrds);				
				}else if(sortedNumeric!=null) {
					if(DocValuesType.LONG.equals(valueType)){
						
						return new LongSetValues(this);
						
					}else if(DocValuesType.DOUBLE.equals(valueType)){
						
						return new DoubleValues(this);
						
					} else if(DocValuesType.INT.equals(valueType)){
						
						return new IntSortedValues(this);
						
					}else if(DocValuesType.FLOAT.equals(valueType)){
						
						return new FloatSortedValues(this);
						
					}
				}					
			}
		}		
		return new EmptyValues();		
	}

	Object valuesLock = new Object();

	
	/**
	 * Collects the document's ordinals in iteration order until nextOrd returns -1. getValueCount
	 * counts distinct terms in the whole segment, not in this document, so a document without
	 * values passes the first check and is caught by the empty-list check. Both cases return a
	 * one-element array holding NULL_VALUE.
	 */
	final Number[] readOrds(int doc) {
		synchronized (readLock) {
			sortedSet.setDocument(doc);
			int setordcount=(int) sortedSet.getValueCount();
			if (setordcount<= 0) {
				Number [] ivs = { NULL_VALUE };
				return ivs;
			} else {
				List<Long> acc=new ArrayList<Long>();
				long ord = sortedSet.nextOrd();
				while(ord!=-1){
					acc.add(ord);
					ord=sortedSet.nextOrd();
				}
				
				if(acc.size()<=0){
					Number [] ivs = { NULL_VALUE };
					return ivs;
				}else{
					
					return   acc.toArray(new Number[acc.size()]);
				}
			}
		}
	}
	
	/**
	 * Positions the shared iterator on doc and boxes each of its count() values as Long, in the
	 * iterator's ascending order; stored values 3 and 9 give [3L, 9L], and no values gives one
	 * NULL_VALUE.
	 */
	final Number[] readNumbers(int doc) {
		synchronized (readLock) {
			sortedNumeric.setDocument(doc);
			int setcount=sortedNumeric.count();
			if (setcount<= 0) {
				Number [] ivs = { NULL_VALUE };
				return ivs;
			} else {
								
				Number[] numbers=new Number[setcount];
				for(int i=0;i<setcount;i++){
					long v = sortedNumeric.valueAt(i);
					numbers[i]=Long.valueOf(v);					
				}
				return numbers;
				
			}
		}
	}
	/**
	 * Walks the values like readNumbers, but reinterprets the bits of each raw long as a double
	 * with longBitsToDouble instead of converting the number.
	 */
	final Number[] readDoubles(int doc) {
		synchronized (readLock) {
			sortedNumeric.setDocument(doc);
			int setcount=sortedNumeric.count();
			if (setcount<= 0) {
				Number [] ivs = { NULL_VALUE };
				return ivs;
			} else {
								
				Number[] numbers=new Number[setcount];
				for(int i=0;i<setcount;i++){
					long v = sortedNumeric.valueAt(i);
					numbers[i]=Double.longBitsToDouble(v);					
				}
				return numbers;
				
			}
		}
	}
	/**
	 * The int cast keeps only the low 32 bits of each long, so a stored 4294967297 becomes 1.
	 */
	final Number[] readInts(int doc) {
		
		synchronized (readLock) {
			sortedNumeric.setDocument(doc);
			int setcount=sortedNumeric.count();
			if (setcount<= 0) {
				Number [] ivs = { NULL_VALUE };
				return ivs;
			} else {
								
				Number[] numbers=new Number[setcount];
				for(int i=0;i<setcount;i++){
					long v = sortedNumeric.valueAt(i);
					numbers[i]=(int)v;					
				}
				return numbers;
				
			}
		}
	}
	/**
	 * Reinterprets the low 32 bits of each raw long as float bits; the outer float cast changes
	 * nothing.
	 */
	final Number[] readFloats(int doc) {
		synchronized (readLock) {
			sortedNumeric.setDocument(doc);
			int setcount=sortedNumeric.count();
			if (setcount<= 0) {
				Number [] ivs = { NULL_VALUE };
				return ivs;
			} else {
								
				Number[] numbers=new Number[setcount];
				for(int i=0;i<setcount;i++){
					long v = sortedNumeric.valueAt(i);
					numbers[i]=(float)Float.intBitsToFloat((int) v);					
				}
				return numbers;
				
			}
		}
	}
	
	/**
	 * Direct-mapped cache: slot ord modulo the array length holds the NamedWeight whose weight is
	 * the cached ordinal. With 1000 slots, ord 2345 uses slot 345; if that slot holds ord 345 or
	 * is empty, the term is fetched with lookupOrd, made readable by the field type, and replaces
	 * the slot. A negative ordinal gives a negative slot and returns null.
	 */
	final String lookupString(Number val, NamedWeight[] localOrds) {
		if(isNullValue(val)){
			return null;
		}
		long 	ord=val.longValue();
		synchronized (readLock){
			int idx = (int) (ord % localOrds.length);				
			if (idx < 0) {
				return null;
			}
			NamedWeight v = localOrds[idx];
			if (v == null || v.weight != ord) {
				BytesRef ref = sortedSet.lookupOrd(ord);
				
				String value= fieldType.indexedToReadable(ref, this.getBuilder())
						.toString();
				v = new NamedWeight(value, ord);
				localOrds[idx] = v;
			}
			return v.name;
		}
	}
	/**
	 * Uses the same cache as lookupString, but null values and negative ordinals return defvalue
	 * instead of null.
	 */
	final String lookupStringOr(Number val, String defvalue, NamedWeight[] localOrds) {
		if(isNullValue(val)){
			return defvalue;
		}	
		
		long 	ord=val.longValue();
		synchronized (readLock){
			int idx = (int) (ord % localOrds.length);				
			if (idx < 0) {
				return defvalue;
			}
			NamedWeight v = localOrds[idx];
			if (v == null || v.weight != ord) {
				BytesRef ref = sortedSet.lookupOrd(ord);		
				
				String value= fieldType.indexedToReadable(ref, this.getBuilder())
						.toString();
				v = new NamedWeight(value, ord);
				localOrds[idx] = v;
			}
			return v.name.toString();
		}
	}
	
	/**
	 * Prints one double twice, once through string concatenation and once through String.valueOf.
	 */
	public static void main(String[] args) {
		double d=3.1111111111111111;
		System.out.println(""+d);
		
		
		System.out.println(String.valueOf(d));
	}
	
	/**
	 * Renders any non-null value as a decimal long, so a Double 7.9 prints as "7"; the int and
	 * long views use it.
	 */
	public final String formatOr( Number n,
			String defvalue) {
		if(isNullValue(n)){
			return defvalue;
		}
		return String.valueOf(n.longValue());
	}	
	/**
	 * The asX helpers box a value as the named type, or return null for values that isNullValue
	 * flags. Narrowing follows Number rules, so asInt of 3000000000L gives -1294967296.
	 */
	public final Object asInt( Number n) {
		if(isNullValue(n)){
			return null;
		}
		return n.intValue();
	}	
	public final Object asLong( Number n) {
		if(isNullValue(n)){
			return null;
		}
		return n.longValue();
	}
	public final Object asDouble( Number n) {
		if(isNullValue(n)){
			return null;
		}
		return n.doubleValue();
	}	
	public final Object asFloat( Number n) {
		if(isNullValue(n)){
			return null;
		}
		return n.floatValue();
	}
	
	/**
	 * Used by the double and float views; non-null values are formatted by Utils.FormatToString.
	 */
	public final String formatNumber( Number n,
			String defvalue) {
		if(isNullValue(n)){
			return defvalue;
		}
		return Utils.FormatToString(n);
	}
	

    /**
     * setDocument moves iterators that every view shares, and lookups write into shared name
     * arrays, so all reads and lookups must hold this lock to keep threads from interleaving.
     */
    final Object readLock = new Object();

}
