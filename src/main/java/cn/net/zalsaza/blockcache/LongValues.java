/*
 * Single-value long view backed by a LazyDocValuesAccessor, which reads each value with longAt and
 * formats, parses and keys it through the owner. It never calls isMissing, so a stored zero comes
 * back as a real 0 rather than as the null value.
 */
package cn.net.zalsaza.blockcache;

public final class LongValues extends SingleValueDocValues {
	LazyDocValuesAccessor owner;

    @Override
    public boolean isMultiValued(){
    	return false;
    }

	public LongValues(LazyDocValuesAccessor owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final Number getValueAt(int doc) {
		return owner.longAt(doc);
	}

	@Override
	public Number getValue() {
		return YdbDocValues.longTwo;
	}

	@Override
	public final String formatValue(Number v) {
		return owner.formatLong(v, YdbDocValues.NULL_STRING);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return owner.formatLong(v, nullv);
	}

	/**
	 * Parses through the owner, then narrows the result to a long.
	 */
	@Override
	public Number parseValue(String keyStr) {
		return owner.parseValue(keyStr).longValue();
	}

	@Override
	public Object toKey(Number v) {
		return owner.toLongObject(v);
	}

	/**
	 * Returns the raw long as a boxed Long key.
	 */
	@Override
	public Object getKey(int k) {
		long l = owner.longAt(k);
		return l;
	}

}
