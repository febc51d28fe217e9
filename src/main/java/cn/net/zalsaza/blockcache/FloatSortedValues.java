/*
 * Float view over a YdbDocValues2, chosen by getValues when no docs-with-field bits were found;
 * every method delegates to the owner.
 */
package cn.net.zalsaza.blockcache;

public final class FloatSortedValues extends MultiValueDocValues {
	final YdbDocValues2 owner;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
	public FloatSortedValues(YdbDocValues2 owner) {
		super();
		this.owner = owner;
	}


	@Override
	public final String formatValue(Number v) {
		return owner.formatNumber(v, YdbDocValues.NULL_STRING);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return owner.formatNumber(v, nullv);
	}

	@Override
	public Number getValue() {
		return YdbDocValues.doubleThree;
	}

	/**
	 * Null values become a null key; everything else is boxed as a Float.
	 */
	@Override
	public Object toKey(Number v) {
		return owner.asFloat(v);
	}

	/**
	 * The low 32 bits of each stored long are read as float bits.
	 */
	@Override
	public Number[] loadValues(int doc) {
		return owner.readFloats(doc);
	}

}
