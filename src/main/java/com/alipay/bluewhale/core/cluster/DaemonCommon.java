package com.alipay.bluewhale.core.cluster;

/**
 * A daemon that can tell whether it is idle, waiting for work.
 */
public interface DaemonCommon {
    /**
     * True while the daemon has no work in hand.
     */
    boolean waiting();
}
