package com.alipay.bluewhale.core.cluster;

/**
 * Heap figures of this JVM from Runtime: max, allocated, free within the allocated heap, used, and
 * what is left before max.
 */
public class MemInfo {

    /**
     * The figures divided by divisor, e.g. 1024*1024 for MB.
     */
    public static String getInfo(int divisor) {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // Used counts only the allocated heap, so left = max - used includes heap not yet
        // allocated. With max 1000, total 600 and free 200, used is 400 and left is 600 (60%).
        long used = total - free;
        return "max:" + (max / divisor) + ",total:" + (total / divisor) + ",free:" + (free / divisor) + ",used:"
                + (used / divisor) + ",left:" + ((max - used) / divisor) + "(" + getFreePercent() + "%)";
    }

    /**
     * Percent of the maximum heap not in use.
     */
    public static int getFreePercent() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long used = rt.totalMemory() - rt.freeMemory();
        // Multiplying before dividing keeps integer precision; the result is truncated.
        return (int) ((max - used) * 100 / max);
    }
}
