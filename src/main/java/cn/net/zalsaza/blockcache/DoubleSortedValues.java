/*
 * Double view over a YdbDocValues2, chosen by getValues when docs-with-field bits exist; every
 * method delegates to the owner.
 */
package cn.net.zalsaza.blockcache;

public final class DoubleSortedValues extends MultiValueDocValues {
	YdbDocValues2 owner;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
	public DoubleSortedValues(YdbDocValues2 owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Returns the shared doubleThree constant.
	 */
	@Override
	public Number getValue() {
		return YdbDocValues.doubleThree;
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
	public Object toKey(Number v) {
		return owner.asDouble(v);
	}

	/**
	 * The owner reinterprets each raw stored long as double bits; a document without values yields
	 * a single NULL_VALUE.
	 */
	@Override
	public Number[] loadValues(int doc) {
		return owner.readDoubles(doc);
	}

}
