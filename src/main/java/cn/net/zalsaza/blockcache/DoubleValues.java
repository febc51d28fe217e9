/*
 * Double view over a YdbDocValues2, chosen by getValues when no docs-with-field bits were found;
 * every method delegates to the owner.
 */
package cn.net.zalsaza.blockcache;

public final class DoubleValues extends MultiValueDocValues {
	final YdbDocValues2 owner;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
	public DoubleValues(YdbDocValues2 owner) {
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
	 * Null values become a null key; everything else is boxed as a Double.
	 */
	@Override
	public Object toKey(Number v) {
		return owner.asDouble(v);
	}

	/**
	 * A document without values yields a single NULL_VALUE.
	 */
	@Override
	public Number[] loadValues(int doc) {
		return owner.readDoubles(doc);
	}

}
