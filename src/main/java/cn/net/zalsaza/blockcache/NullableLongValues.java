/*
 * Single-value long view that tells a stored zero apart from an absent value. When longAt returns
 * 0, isMissing(doc) decides whether the result is that 0 or the null value. All other methods
 * delegate formatting, parsing and keys to the LazyDocValuesAccessor.
 */
package cn.net.zalsaza.blockcache;

public final class NullableLongValues extends SingleValueDocValues {
	LazyDocValuesAccessor owner;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
	public NullableLongValues(LazyDocValuesAccessor owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Example: longAt 42 gives 42; longAt 0 with isMissing true gives 0; longAt 0 with isMissing
	 * false gives NULL_VALUE as a long.
	 */
	@Override
	public final Number getValueAt(int doc) {
		final long l = owner.longAt(doc);
		if (0 != l) {
			return l;
		}
		if (owner.isMissing(doc)) {
			return l;
		}
		// Boxing NULL_VALUE as a long keeps getValueAt's return type consistent with the other
		// paths.
		return YdbDocValues.NULL_VALUE.longValue();
	}

	@Override
	public final String formatValue(Number v) {
		return owner.formatLong(v, YdbDocValues.NULL_STRING);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return owner.formatLong(v, nullv);
	}

	@Override
	public Number getValue() {
		return YdbDocValues.longTwo;
	}

	@Override
	public Number parseValue(String keyStr) {
		return owner.parseValue(keyStr).longValue();
	}

	@Override
	public Object toKey(Number v) {
		return owner.toLongObject(v);
	}

    /**
     * Uses the same zero test as getValueAt, but returns null instead of the null value, so absent
     * documents have no key.
     */
    @Override
    public Object getKey(int doc) {
        final long l = owner.longAt(doc);        
        if (0 != l) {
            return l;
        }
        
        if (owner.isMissing(doc)) {
            return l;
        }
        return null;
    }

	
}
