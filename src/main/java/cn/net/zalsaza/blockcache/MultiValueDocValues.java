/*
 * Base for multi-valued fields: subclasses supply loadValues, every multi-value read goes through
 * it, and the single-value view and key use its first value.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

public abstract class MultiValueDocValues implements DocValues2 {
    //多值时表现就是一个值。
    @Override
    public Number getValueAt(int docId){
        // An empty value array makes this lookup throw.
        return getValuesAt(docId)[0];
    }

    @Override
    public Number parseValue(String v) {
        // Parsing is refused by throwing the IOException unchecked, with no throws clause.
        throw MultiValueDocValues.<RuntimeException>sneakyThrow(new IOException("not supprt for multi value"));
    }

    @Override
    public Object getKey(int docId) {
        return toKey(getValueAt(docId));
    }

    @Override
    public Number[] getValuesAt(int docId) {
        return loadValues(docId);
    }


    public abstract Number[] loadValues(int docId);

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
