package cn.net.zalsaza.ydb.core.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * <b>This is NOT a bean.</b>
 *
 */
public class YdbInputDocument implements Serializable {
	private static final long serialVersionUID = 1L;
    /**
     * Public, and 0 unless it is set.
     */
    public long txid=0;
	private Map<String,Object> _fields;
	/**
	 * @return the _fields
	 */
	public Map<String, Object> get_fields() {
		return _fields;
	}
	public long getTxid() {
		return txid;
	}

	public void setTxid(long txid) {
		this.txid = txid;
	}
	public YdbInputDocument(){
		 _fields =  new HashMap<String,Object>();
	}
	public YdbInputDocument(int initialCapacity){
		 _fields =  new HashMap<String,Object>(initialCapacity);
	}
	/**
	 * Stores the given map itself, not a copy, so changes show through both ways. A null map makes
	 * most methods throw, though clear() checks for it.
	 */
	public YdbInputDocument(Map<String,Object> newMap){
		 _fields =  newMap;
	}
	/**
   * Remove all fields from the document
   */
  public void clear() {
    if( _fields != null ) 
    {
      _fields.clear();
    }
  }
  /**
   * Puts a field with the given name and value, boost defaults to 1.0f.
   * An existing value for the name is replaced.
   */
  public void addField(String name, Object value)
  {
	  addField(name, value, 1.0f);
  }
  
  /** 
   * get the value for this field 
   */
  public Object getFieldValue(String name) {
    return getField(name);
  }
  /**
   * A live view of the map, so later adds and removes show up in it.
   */
  public Collection<String> getFieldNames() {
	return _fields.keySet();
  }
  /**
   * Set a field with the given object, boost defaults to 1.0f
   */
  public void setField(String name, Object value )
  {
    setField(name, value, 1.0f );
  }
  /**
   * Set a field with the given object; the boost is ignored.
   */
  public void setField(String name, Object value, float boost )
  {
	  // put replaces any earlier value, so a name never holds more than one value.
	  _fields.put(name, value);
  }
  /**
  * Puts a field with the given value; the boost is ignored.
  */
  public void addField(String name, Object value, float boost)
  {

	  	// Same as setField. The boost is dropped, and repeated names do not accumulate into a
	  	// multi-valued field.
	  	_fields.put(name,value);
	  }	  
	  
	  
  /**
   * Removes a field if present. Returns the removed field if it was present in the document.
   */
  public Object removeField(String name)
  {
    return _fields.remove(name);
  }
  public Object remove(String name){
	  return _fields.remove(name);
  }
  public Object getField(String name){
	  return _fields.get(name);
  }

	
  /**
  * get the boost. Always returns 1.0f
  */
  public float getDocumentBoost()
  {
    return 1.0f;
  }
  /**
   * sets the document boost. This method does nothing
   */
  public void setDocumentBoost(float boost)
  {

  }
  public String toString(){
	return "YdbDocument["+getTxid()+"\t"+_fields+"]" ;
  }
public boolean containsKey(Object key) {
	return _fields.containsKey(key);
}
public boolean containsValue(Object value) {
	return _fields.containsValue(value);
}
 
public Object get(Object key) {
	return _fields.get(key);
}
public boolean isEmpty() {
	return _fields.isEmpty();
}
public Set<String> keySet() {
	return _fields.keySet();
}
public int size() {
	return _fields.size();
}
 
}
