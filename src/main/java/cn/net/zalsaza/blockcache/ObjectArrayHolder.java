/*
 * Holder with one public Object array that callers assign and read directly.
 */
package cn.net.zalsaza.blockcache;

public class  ObjectArrayHolder{

	public Object[] values;
	
	public ObjectArrayHolder() {
		
	}
	
}
