/*
 * Implementations report through isStop whether work should stop.
 */
package com.alipay.bluewhale.core.task;

public interface StopCheck {
    boolean isStop();
}
