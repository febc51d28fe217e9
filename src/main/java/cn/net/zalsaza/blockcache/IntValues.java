/*
 * Int view over a YdbDocValues2, chosen by getValues for INT fields when docs-with-field bits
 * exist; every method delegates to the owner.
 */
package cn.net.zalsaza.blockcache;

public final class IntValues extends MultiValueDocValues {
	final YdbDocValues2 owner;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
    public IntValues(YdbDocValues2 owner) {
		super();
		this.owner = owner;
	}
	@Override
	public Number getValue() {
		return YdbDocValues.intOne;
	}

	/**
	 * Formats through formatOr as a decimal long, or returns the default for null.
	 */
	@Override
	public final String formatValue(Number v) {
		return owner.formatOr(v, YdbDocValues.NULL_STRING);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return owner.formatOr(v, nullv);
	}

	@Override
	public Object toKey(Number v) {
		return owner.asInt(v);
	}

	/**
	 * Each stored long is narrowed to int, keeping only its low 32 bits.
	 */
	@Override
	public Number[] loadValues(int doc) {
		return owner.readInts(doc);
	}
	
	
}
