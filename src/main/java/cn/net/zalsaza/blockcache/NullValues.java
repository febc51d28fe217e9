/*
 * View with no backing reader: every document returns NULL_VALUE, every key is null, parsing
 * ignores its input, and formatting gives the null text or the caller's default.
 */
package cn.net.zalsaza.blockcache;

public final class NullValues extends SingleValueDocValues {
    /**
     * It reports multi-valued true, unlike the single-value data views.
     */
    @Override
    public boolean isMultiValued(){
        return true;
    }

	@Override
	public final Number getValueAt(int doc) {
		return YdbDocValues.NULL_VALUE;
	}

	@Override
	public final String formatValue(Number v) {
		return YdbDocValues.NULL_STRING;
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return nullv;
	}

	@Override
    public Number parseValue(String keyStr) {
        return YdbDocValues.NULL_VALUE;
    }
	
	@Override
	public  Object toKey(Number v) {
		return null;
	}

	@Override
	public Object getKey(int doc) {
		return null;
	}

	/**
	 * Returns the shared intOne constant.
	 */
	@Override
	public Number getValue() {
		return YdbDocValues.intOne;
	}
	
}
