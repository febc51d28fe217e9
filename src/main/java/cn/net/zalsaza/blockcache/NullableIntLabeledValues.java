/*
 * Single-value int view with labels that tells a stored zero apart from an absent value. The owner
 * returns 0 both for a real zero and for a document without a value, so whenever intAt gives 0 the
 * view asks isMissing(doc) to decide. Formatting, parsing and keys go through the owner's label
 * helpers and the given LabeledDouble table.
 */
package cn.net.zalsaza.blockcache;

public final class NullableIntLabeledValues extends SingleValueDocValues {
	final LazyDocValuesAccessor owner;
	final LabeledDouble[] labels;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
	public NullableIntLabeledValues(LazyDocValuesAccessor owner,
			LabeledDouble[] labels) {
		super();
		this.owner = owner;
		this.labels = labels;
	}

	/**
	 * Example: intAt 5 gives 5; intAt 0 with isMissing true gives 0; intAt 0 with isMissing false
	 * gives NULL_VALUE.
	 */
	@Override
	public final Number getValueAt(int doc) {
		final int l = owner.intAt(doc);
		if (0 != l) {
			return l;
		}
		if (owner.isMissing(doc)) {
			return l;
		}
		return YdbDocValues.NULL_VALUE;
	}

	@Override
	public final String formatValue(Number v) {
		return owner.stringForNumberOrDefault(v, YdbDocValues.NULL_STRING,
				labels);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return owner.stringForNumberOrDefault(v, nullv, labels);
	}

	@Override
	public Number getValue() {
		return YdbDocValues.intOne;
	}

	@Override
	public Number parseValue(String keyStr) {
		return owner.parseValue(keyStr).intValue();
	}

	@Override
	public Object toKey(Number v) {
		return owner.labelOf(v, labels);
	}

    /**
     * Uses the same zero test as getValueAt, but yields the label for the int, or null when
     * isMissing is false.
     */
    @Override
    public Object getKey(int k) {
        int l = owner.intAt(k);
        if (0 != l) {
            return owner.labelAt(l, labels);
        }
        if (owner.isMissing(k)) {
            return owner.labelAt(l, labels);
        }
        return null;
    }

}
