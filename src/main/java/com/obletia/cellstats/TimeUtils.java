package com.obletia.cellstats;

public final class TimeUtils {
    /**
     * Converts milliseconds to whole seconds, rounding up.
     * Values of one second or less count as one second.
     */
    public static long toCeilSeconds(long val) {
        // Zero and negative inputs also give 1, and 1001 gives 2.
        return val > 1000 ? (long) Math.ceil(val / 1000.0) : 1L;
    }
}
