/*
 * String view over a YdbDocValues2, chosen by getValues when docs-with-field bits exist. Documents
 * load as sorted-set ordinals, and formatting or keys turn each ordinal into text through the
 * owner's lookups and the ids name cache.
 */
package cn.net.zalsaza.blockcache;

public final class StringValues extends MultiValueDocValues {
	final YdbDocValues2 owner;
	/**
	 * Ordinal-to-name cache shared with the owner's lookups; slots are filled lazily under
	 * readLock.
	 */
	final NamedWeight[] ids;
	
	@Override
	public boolean isMultiValued(){
    	return false;
    }
    
	public StringValues(YdbDocValues2 owner, NamedWeight[] ids) {
		super();
		this.owner = owner;
		this.ids = ids;
	}


	@Override
	public final String formatValue(Number v) {
		return owner.lookupStringOr(v, YdbDocValues.NULL_STRING,ids);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return  owner.lookupStringOr(v, nullv,ids);
	}

	@Override
	public Number getValue() {
		return YdbDocValues.intOne;
	}

	@Override
	public Object toKey(Number k) {
		return  owner.lookupString(k,ids);
	}

	/**
	 * Returns the document's ordinals as Long boxes, not strings.
	 */
	@Override
	public Number[] loadValues(int doc) {
        return owner.readOrds( doc);
	}


}
