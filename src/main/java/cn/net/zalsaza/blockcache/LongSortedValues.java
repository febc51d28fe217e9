/*
 * Long view over a YdbDocValues2, chosen by getValues for LONG fields when docs-with-field bits
 * exist; every method delegates to the owner.
 */
package cn.net.zalsaza.blockcache;

public final class LongSortedValues extends MultiValueDocValues {
	YdbDocValues2 owner;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
	public LongSortedValues(YdbDocValues2 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final String formatValue(Number v) {
		return owner.formatOr(v, YdbDocValues.NULL_STRING);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return owner.formatOr(v, nullv);
	}

	@Override
	public Number getValue() {
		return YdbDocValues.longTwo;
	}

	/**
	 * Null values become a null key; others are boxed as Long.
	 */
	@Override
	public Object toKey(Number v) {
		return owner.asLong(v);
	}

	/**
	 * Returns the stored longs as Long boxes, in ascending order.
	 */
	@Override
	public Number[] loadValues(int doc) {
		return owner.readNumbers(doc);
	}

}
