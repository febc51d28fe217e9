/*
 * Fallback view returned by getValues for unsupported fields or missing doc values: every document
 * holds one NULL_VALUE and formats as the null text or the caller's default.
 */
package cn.net.zalsaza.blockcache;

public final class EmptyValues extends MultiValueDocValues  {

    @Override
    public boolean isMultiValued(){
    	return true;
    }
    
	@Override
	public final String formatValue(Number v) {
		return YdbDocValues.NULL_STRING;
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {

		return nullv;
	}
	/**
	 * There are no values here, so each key is null.
	 */
	@Override
	public Object toKey(Number v) {
		return null;
	}
	@Override
	public Number getValue() {
		return YdbDocValues.intOne;
	}
	@Override
	public Number[] loadValues(int doc) {
		Number[] ivs = { YdbDocValues.NULL_VALUE };
        return ivs;
	}
	
}
