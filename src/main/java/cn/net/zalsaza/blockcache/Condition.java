/*
 * Builds a per-document comparison between two columns. create picks a concrete subclass from the
 * operator and from whether either operand is a string, then copies the operator, the operand row
 * and its value columns into it. Callers then pass a document id to matches, and each subclass
 * compares column 0 with column 1 at that document.
 */
package cn.net.zalsaza.blockcache;

public abstract class Condition {
	public Operator operator;
	public DocValuesRow operands;
	public DocValues2[] columns;
	
	/**
	 * Every branch fills the same three fields. columns is the operand row's values array, and
	 * subclasses read indexes 0 and 1 from it.
	 */
	public static Condition create(Operator op, DocValuesRow operands) {
		// When either operand is a string, the six operators map to string or object comparisons.
		// An operator not matched here falls through to the numeric chain below.
		if (operands.isString[0] || operands.isString[1]){
			if (Operator.eq.equals(op)){
				ObjectEqualCondition cond = new ObjectEqualCondition();
				cond.operator = op;
				cond.operands = operands;
				cond.columns = operands.values;
				return cond;
			} else if (Operator.lt.equals(op)){
				StringLessCondition cond = new StringLessCondition();
				cond.operator = op;
				cond.operands = operands;
				cond.columns = operands.values;
				return cond;
			} else if (Operator.gt.equals(op)){
				StringGreaterCondition cond = new StringGreaterCondition();
				cond.operator = op;
				cond.operands = operands;
				cond.columns = operands.values;
				return cond;
			} else if (Operator.eqlt.equals(op)){
				StringLessEqualCondition cond = new StringLessEqualCondition();
				cond.operator = op;
				cond.operands = operands;
				cond.columns = operands.values;
				return cond;
			} else if (Operator.eqgt.equals(op)){
				StringGreaterEqualCondition cond = new StringGreaterEqualCondition();
				cond.operator = op;
				cond.operands = operands;
				cond.columns = operands.values;
				return cond;
			} else if (Operator.neq.equals(op)) {
				ObjectNotEqualCondition cond = new ObjectNotEqualCondition();
				cond.operator = op;
				cond.operands = operands;
				cond.columns = operands.values;
				return cond;
			}
		}
		// Reached when both operands are numeric, or when string operands arrive with an operator
		// the string branch did not match.
		if (Operator.eq.equals(op)){
			NumericEqualCondition cond = new NumericEqualCondition();
			cond.operator = op;
			cond.operands = operands;
			cond.columns = operands.values;
			return cond;
		} else if (Operator.lt.equals(op)){
			NumericLessCondition cond = new NumericLessCondition();
			cond.operator = op;
			cond.operands = operands;
			cond.columns = operands.values;
			return cond;
		} else if (Operator.gt.equals(op)){
			NumericGreaterCondition cond = new NumericGreaterCondition();
			cond.operator = op;
			cond.operands = operands;
			cond.columns = operands.values;
			return cond;			
		} else if (Operator.eqlt.equals(op)){
			NumericLessEqualCondition cond = new NumericLessEqualCondition();
			cond.operator = op;
			cond.operands = operands;
			cond.columns = operands.values;
			return cond;						
		} else if (Operator.eqgt.equals(op)){
			NumericGreaterEqualCondition cond = new NumericGreaterEqualCondition();
			cond.operator = op;
			cond.operands = operands;
			cond.columns = operands.values;
			return cond;			
		} else if (Operator.neq.equals(op)){
			NumericNotEqualCondition cond = new NumericNotEqualCondition();
			cond.operator = op;
			cond.operands = operands;
			cond.columns = operands.values;
			return cond;				
		} else {
			// Any other operator, including null, gives a condition that matches every document.
			TrueCondition cond = new TrueCondition();
			cond.operator = op;
			cond.operands = operands;
			cond.columns = operands.values;
			return cond;
		}
	}
	
	/**
	 * Reports whether the document with this id satisfies the comparison.
	 */
	public abstract boolean matches(int doc);
}
