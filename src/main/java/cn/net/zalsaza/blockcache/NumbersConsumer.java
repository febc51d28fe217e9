/*
 * Receives each row of field values that DocValuesRow.collect produces.
 */
package cn.net.zalsaza.blockcache;

public interface NumbersConsumer  {

    void accept(Number[] values);
}
