package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-valued doc values for one field of a LeafReader, the sibling of YdbDocValues2. Strings
 * read as their ords (labelled through a direct-mapped ord cache), ints and longs as longs, floats
 * and doubles from their stored bits. A document without a value reads as NULL_VALUE, except where
 * a numeric field stores 0: there the Nullable views ask isMissing, which is true when the
 * document has a value. Field metadata is resolved lazily on first use, and all reads go through
 * readLock.
 */
public class LazyDocValuesAccessor extends YdbDocValues {
	public static Logger log = LoggerFactory.getLogger("YdbDocValuesSingle");
	private final IndexSchema schema;
	private final String fieldName;
	private final List<Object> keys;
	private LeafReader leafReader;
	private FieldType fieldType;
	/**
	 * Stays UNSUPPORT if loading fails or the field has no doc values. getValues then returns
	 * EmptyValues.
	 */
	private DocValuesType valueType = DocValuesType.UNSUPPORT;
	private NumericDocValues numeric = null;
	private SortedDocValues sorted = null;
	private Bits docsWithField = null;
	private LabeledDouble[] labels = null;

	final AtomicBoolean initialized = new AtomicBoolean(false);
	final Object initLock = new Object();
	final Object readLock = new Object();

	public LazyDocValuesAccessor(IndexSchema schema, String fieldName, LeafReader reader,
			List<Object> keys) {
		this.schema = schema;
		this.fieldName = fieldName;
		this.leafReader = reader;
		this.keys = keys;
	}

	@Override
	public boolean isMultiValued() {
		return false;
	}

	@Override
	public DocValuesType getType2() {
		ensureLoaded();
		return valueType;
	}

	final void loadFieldInfo() {
		try {
			// An unknown field returns here with UNSUPPORT, before leafReader is cleared below.
			fieldType = schema.getField(fieldName).getType();
		} catch (Throwable e) {
			log.info("##docfields######" + fieldName + "@" + valueType, e);
			HeartBeatRunTimeWarnExceptions.reportException("lazyInitSingleThread", e);
			return;
		}
		try {
			NumericType nt = fieldType.getNumericType();
			if (nt != null) {
				numeric = leafReader.getNumericDocValues(fieldName);
				// A numeric field without numeric doc values stays UNSUPPORT.
				if (numeric != null) {
					if (NumericType.INT.equals(nt)) {
						valueType = DocValuesType.INT;
					} else if (NumericType.LONG.equals(nt)) {
						valueType = DocValuesType.LONG;
					} else if (NumericType.FLOAT.equals(nt)) {
						valueType = DocValuesType.FLOAT;
					} else if (NumericType.DOUBLE.equals(nt)) {
						valueType = DocValuesType.DOUBLE;
					}
				}
			} else {
				sorted = leafReader.getSortedDocValues(fieldName);
				if (sorted != null) {
					valueType = DocValuesType.string;
					// docValuesMaxOrd must be positive, since labelAt takes the ord modulo this
					// length.
					labels = new LabeledDouble[UniqConfig.INSTANCE().docValuesMaxOrd()];
				}
			}
			// Fetched only for a supported field. When it stays null, the non-Nullable views are
			// used.
			if (!DocValuesType.UNSUPPORT.equals(valueType)) {
				docsWithField = leafReader.getDocsWithField(fieldName);
			}
		} catch (Throwable e) {
			// Resets the state so reads never reach a half-loaded field.
			valueType = DocValuesType.UNSUPPORT;
			numeric = null;
			sorted = null;
			log.info("##docvalues######" + fieldName + "@" + keys, e);
		}
		log.info("###YdbDocValuesSingle#finally####" + fieldName + "@" + valueType + ","
				+ (docsWithField != null));
		// Dropped after loading. The accessor keeps only the doc values it took from the reader.
		leafReader = null;
	}

	public final void ensureLoaded() {
		// A fast path without the lock. The flag is set only after loading has run.
		if (initialized.get()) {
			return;
		}
		synchronized (initLock) {
			if (initialized.get()) {
				return;
			}
			DocValuesManager.getInstance().runSync(new Runnable() {
				@Override
				public void run() {
					try {
						loadFieldInfo();
					} finally {
						// Set even if loading throws, so loading is tried only once. Later calls
						// then see UNSUPPORT.
						initialized.set(true);
					}
				}
			});
		}
	}

	@Override
	public DocValues2 getValues() {
		ensureLoaded();
		if (DocValuesType.string.equals(valueType)) {
			return docsWithField != null ? new NullableIntLabeledValues(this, labels)
					: new IntLabeledValues(this, labels);
		}
		if (DocValuesType.INT.equals(valueType) || DocValuesType.LONG.equals(valueType)) {
			return docsWithField != null ? new NullableLongValues(this) : new LongValues(this);
		}
		if (DocValuesType.FLOAT.equals(valueType) || DocValuesType.DOUBLE.equals(valueType)) {
			// Float and double fields use one view whether or not docsWithField is present.
			return new DoubleBitsValues(this, DocValuesType.FLOAT.equals(valueType));
		}
		return new EmptyValues();
	}

	/**
	 * The ord of a string field, or NULL_VALUE when the document has none.
	 */
	public final int intAt(int doc) {
		synchronized (readLock) {
			int ord = sorted.getOrd(doc);
			// getOrd returns -1 for a document without a value.
			return ord < 0 ? NULL_VALUE : ord;
		}
	}

	public final long longAt(int doc) {
		synchronized (readLock) {
			return numeric.get(doc);
		}
	}

	/**
	 * True when the document has a value; without docsWithField every document counts as having
	 * one.
	 */
	public final boolean isMissing(int doc) {
		synchronized (readLock) {
			return docsWithField == null || docsWithField.get(doc);
		}
	}

	/**
	 * A null text gives NULL_VALUE. For a string field a term missing from this segment gives a
	 * negative number that matches no document.
	 */
	public Number parseValue(String v) {
		if (isNullString(v)) {
			return NULL_VALUE;
		}
		if (DocValuesType.string.equals(valueType)) {
			BytesRefBuilder b = new BytesRefBuilder();
			// Converts the text to its indexed form so it matches the stored terms.
			fieldType.readableToIndexed(v, b);
			synchronized (readLock) {
				// An absent term gives -(insertion point)-1; a term that would sort at ord 3 gives
				// -4. No document's ord is negative, so it matches nothing.
				return sorted.lookupTerm(b.get());
			}
		}
		if (DocValuesType.FLOAT.equals(valueType) || DocValuesType.DOUBLE.equals(valueType)) {
			return Utils.parseDouble(v);
		}
		return Utils.parseDoubleToLong(v);
	}

	/**
	 * Ord to string through a direct-mapped cache: slot = ord % length, a slot holding another ord
	 * is overwritten. A null or negative ord gives null.
	 */
	public final Object labelAt(int ord, LabeledDouble[] labels) {
		// A negative ord, such as a parseValue miss, has no label.
		if (ord < 0 || isNullValue(ord)) {
			return null;
		}
		synchronized (readLock) {
			// Example: with length 1000, ords 345 and 2345 share slot 345 and evict each other.
			int idx = ord % labels.length;
			LabeledDouble v = labels[idx];
			if (v == null || v.value != ord) {
				BytesRef ref = sorted.lookupOrd(ord);
				v = new LabeledDouble(fieldType.indexedToReadable(ref, getBuilder()).toString(), ord);
				labels[idx] = v;
			}
			return v.label;
		}
	}

	public final Object labelOf(Number v, LabeledDouble[] labels) {
		if (isNullValue(v)) {
			return null;
		}
		return labelAt(v.intValue(), labels);
	}

	public final String stringForNumberOrDefault(Number v, String defvalue, LabeledDouble[] labels) {
		Object label = labelOf(v, labels);
		return label == null ? defvalue : (String) label;
	}

	public final String formatLong(Number n, String defvalue) {
		if (isNullValue(n)) {
			return defvalue;
		}
		return String.valueOf(n.longValue());
	}

	public final Object toLongObject(Number n) {
		if (isNullValue(n)) {
			return null;
		}
		return n.longValue();
	}

	/**
	 * Float and double fields keep their bits in the numeric doc values; a stored 0 with no value
	 * for the document reads as NULL_VALUE.
	 */
	static final class DoubleBitsValues extends SingleValueDocValues {
		final LazyDocValuesAccessor owner;
		final boolean isFloat;

		DoubleBitsValues(LazyDocValuesAccessor owner, boolean isFloat) {
			this.owner = owner;
			this.isFloat = isFloat;
		}

		@Override
		public boolean isMultiValued() {
			return false;
		}

		@Override
		public Number getValue() {
			return YdbDocValues.doubleThree;
		}

		@Override
		public Number getValueAt(int doc) {
			long bits = owner.longAt(doc);
			// Bits of 0 are +0.0 for both float and double. They read as null only when
			// docsWithField says the document has no value. Without docsWithField they stay 0.0.
			if (bits == 0 && !owner.isMissing(doc)) {
				return YdbDocValues.NULL_VALUE.doubleValue();
			}
			// A float keeps its bits in the low 32 bits of the long, so the int cast takes exactly
			// those.
			return isFloat ? (double) Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
		}

		@Override
		public String formatValue(Number v) {
			return formatValueWith(v, YdbDocValues.NULL_STRING);
		}

		@Override
		public String formatValueWith(Number v, String nullv) {
			return YdbDocValues.isNullValue(v) ? nullv : Utils.FormatToString(v);
		}

		@Override
		public Object toKey(Number v) {
			// Keys are Double, or null for a missing value.
			return YdbDocValues.isNullValue(v) ? null : v.doubleValue();
		}

		@Override
		public Number parseValue(String v) {
			return owner.parseValue(v);
		}

		@Override
		public Object getKey(int doc) {
			return toKey(getValueAt(doc));
		}
	}
}
