/*
 * Single-value int view backed by a LazyDocValuesAccessor, where the owner turns the ints it reads
 * into labels drawn from the given LabeledDouble table. It reads values by position with intAt and
 * formats or keys them through the owner's label helpers. Unlike NullableIntLabeledValues, it
 * never calls isMissing, so a stored zero is treated as a real value.
 */
package cn.net.zalsaza.blockcache;

public final class IntLabeledValues extends SingleValueDocValues {

	final LazyDocValuesAccessor owner;
	final LabeledDouble[] labels;

    @Override
    public boolean isMultiValued(){
    	return false;
    }
    
	public IntLabeledValues(LazyDocValuesAccessor owner, LabeledDouble[] labels) {
		super();
		this.owner = owner;
		this.labels = labels;
	}

	@Override
	public Number getValue() {
		return YdbDocValues.intOne;
	}

	@Override
	public final Number getValueAt(int ordinal) {
		return owner.intAt(ordinal);
	}

	@Override
	public final String formatValue(Number v) {
		return owner.stringForNumberOrDefault(v, YdbDocValues.NULL_STRING, labels);
	}

	@Override
	public final String formatValueWith(Number v, String nullv) {
		return owner.stringForNumberOrDefault(v, nullv, labels);
	}

	/**
	 * Parses through the owner, then narrows the result to int.
	 */
	@Override
	public Number parseValue(String keyStr) {
		return owner.parseValue(keyStr).intValue();
	}

	@Override
	public Object toKey(Number v) {
		return owner.labelOf(v, labels);
	}
	/**
	 * Reads the int at position k, then maps it to its label in the same table that formatting
	 * uses.
	 */
	@Override
	public Object getKey(int k) {
		int l=owner.intAt(k);
		return owner.labelAt(l,labels);
	}
}
