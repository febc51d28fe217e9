/*
 * Mutable holder of two Long values, both starting at zero.
 */
package com.alipay.bluewhale.core.stats.method;

public class Pair {
    public Long first = 0L;
    public Long second = 0L;
}
