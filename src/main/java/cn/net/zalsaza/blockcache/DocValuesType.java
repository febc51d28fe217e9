/*
 * Kinds of field values; DocValuesRow marks fields of kind string.
 */
package cn.net.zalsaza.blockcache;

public enum DocValuesType {
    UNSUPPORT, string,text,INT,FLOAT,LONG,DOUBLE;
}
