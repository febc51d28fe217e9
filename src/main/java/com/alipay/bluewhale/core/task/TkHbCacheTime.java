/*
 * Declares nimbusTime and taskReportedTime, whose ordinals are 0 and 1.
 */
package com.alipay.bluewhale.core.task;

public enum TkHbCacheTime {
    nimbusTime, taskReportedTime
}
