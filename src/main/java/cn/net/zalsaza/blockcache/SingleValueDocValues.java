/*
 * Base for single-valued fields; getValuesAt wraps getValueAt in a one-element array.
 */
package cn.net.zalsaza.blockcache;

public abstract class SingleValueDocValues implements DocValues2 {

    @Override
    public Number[] getValuesAt(int docId){
        return new Number[]{getValueAt(docId)};
    }

}
