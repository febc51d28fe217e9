package com.alipay.bluewhale.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Error text, a capped LRU map and random ids.
 */
public class StormUtils {

    /** The full stack trace, causes included. */
    public static String stringify_error(Throwable error) {
        StringWriter result = new StringWriter();
        PrintWriter printer = new PrintWriter(result);
        error.printStackTrace(printer);
        // Closing flushes the writer into the StringWriter before toString.
        printer.close();
        return result.toString();
    }

    /**
     * One line per error: each throwable of the cause chain with the place it was thrown.
     */
    public static String getLineInfo(Throwable error) {
        StringBuilder sb = new StringBuilder();
        Throwable t = error;
        // At most 8 throwables are listed, which bounds the output and stops on cyclic causes.
        for (int depth = 0; t != null && depth < 8; depth++) {
            if (depth > 0) {
                sb.append(" caused by ");
            }
            sb.append(t.toString());
            StackTraceElement[] trace = t.getStackTrace();
            if (trace.length > 0) {
                sb.append(" at ").append(trace[0]);
            }
            t = t.getCause();
        }
        return sb.toString();
    }

    /**
     * Access-ordered map that drops its least recently used entry beyond maxSize. Not thread-safe.
     */
    public static <K, V> Map<K, V> LRUMap(final int maxSize) {
        // True selects access order, so get moves an entry to the end and the eldest is the least
        // recently used.
        return new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This is checked after each put, so the size stays at maxSize. With maxSize 0,
                // nothing is kept.
                return size() > maxSize;
            }
        };
    }

    /** A random non-negative long. */
    public static long uuidLong() {
        // Clearing the sign bit makes the value non-negative. A random UUID fixes 4 version bits
        // here, leaving 59 random bits.
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }
}
