/*
 * Pairs a label string with a double; arrays feed the labeled int views.
 */
package cn.net.zalsaza.blockcache;

public class LabeledDouble {
    String label;
    double value;

    public LabeledDouble(String val, double d) {
        this.label = val;
        this.value = d;
    }

}
