/*
 * Arithmetic on boxed numbers of mixed types, used by the stat merge: the result widens to Double
 * if either side is Double, else Float, else Long, else int, and a null operand counts as absent.
 */
package cn.net.zalsaza.blockcache;

public final class NumberOps {
	
	public static final Number addLong(final Number a, final long b) {
		// A null a gives b alone; otherwise a is truncated to long, so 2.7 plus 3 gives 5.
		if(a == null){
			return b;
		}
		return a.longValue() + b;
	}

	public static final Number add(final Number a, final Number b) {
		if(a == null){
			return b;
		}
		if(b == null){
			return a;
		}
		// e.g. Integer 2 plus Long 3 gives Long 5; Integer 2 plus Double 0.5 gives Double 2.5.
		if (a instanceof Double || b instanceof Double) {
			return a.doubleValue() + b.doubleValue();
		}
		if (a instanceof Float || b instanceof Float) {
			return a.floatValue() + b.floatValue();
		}
		if (a instanceof Long || b instanceof Long) {
			return a.longValue() + b.longValue();
		} else {
			return a.intValue() + b.intValue();
		}
	}
	
	private static final Number multiplyLong(final Number a, final long b){
		if(a == null){
			return null;
		}
		
		if (a instanceof Double ) {
			return a.doubleValue() * b;
		}
		if (a instanceof Float ) {
			return a.floatValue() * b;
		}
		if (a instanceof Long) {
			return a.longValue() * b;
		} else {
			// int times long is long, so this branch returns a Long.
			return a.intValue() * b;
		}
	}
	
	/**
	 * Computes a + b*scale; a null a gives b*scale, a null b gives a unchanged. e.g. Integer 1,
	 * Integer 2, scale 3 give Long 7, since scale is long.
	 */
	public static final Number addScaled(final Number a, final Number b, final long scale) {
		if(a == null){
			return multiplyLong(b, scale);
		}
		if(b == null){
			return a;
		}
		if (a instanceof Double || b instanceof Double) {
			return a.doubleValue() + b.doubleValue() * scale;
		}
		if (a instanceof Float || b instanceof Float) {
			return a.floatValue() + b.floatValue() * scale;
		}
		if (a instanceof Long || b instanceof Long) {
			return a.longValue() + b.longValue() * scale;
		} else {
			return a.intValue() + b.intValue() * scale;
		}
	}

	public static final Number max(final Number a, final Number b) {
		if(a == null){
			return b;
		}
		if(b == null){
			return a;
		}
		// Mixed types compare after widening, so max(Integer 3, Double 2.5) returns Double 3.0.
		if (a instanceof Double || b instanceof Double) {
			return Math.max(a.doubleValue(), b.doubleValue());
		}
		if (a instanceof Float || b instanceof Float) {
			return Math.max(a.floatValue(), b.floatValue());
		}
		if (a instanceof Long || b instanceof Long) {
			return Math.max(a.longValue(), b.longValue());
		} else {
			return Math.max(a.intValue(), b.intValue());
		}
	}

	public static final Number min(final Number a, final Number b) {
		if(a == null){
			return b;
		}
		if(b == null){
			return a;
		}
		if (a instanceof Double || b instanceof Double) {
			return Math.min(a.doubleValue(), b.doubleValue());
		}
		if (a instanceof Float || b instanceof Float) {
			return Math.min(a.floatValue(), b.floatValue());
		}
		if (a instanceof Long || b instanceof Long) {
			return Math.min(a.longValue(), b.longValue());
		} else {
			return Math.min(a.intValue(), b.intValue());
		}
	}

}
