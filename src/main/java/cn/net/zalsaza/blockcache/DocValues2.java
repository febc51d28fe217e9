package cn.net.zalsaza.blockcache;

/**
 * Per-document values of one field.
 */
public interface DocValues2 {

    boolean isMultiValued();

    Number getValue();
    Number[] getValuesAt(int docId);
    Number getValueAt(int docId);

    /**
     * * @return the method to render the internal values as a string
     */
    String formatValue(Number value);
    String formatValueWith(Number value,String showFormat);

    Object toKey(Number value);

    Number parseValue(String v);



    /**
     * 根据DOCID构造一个KEY对象
     */
    Object getKey(int docId);
}
