package com.obletia.cellstats;

import com.obletia.util.Clock;

/**
 * Stopwatch that accumulates the time of multiple non-overlapping running spans.
 */
public class Stopwatch {
    /**
     * accumulated is in whole seconds. A startTime of -1 means stopped, and a positive value marks
     * the start of the running span.
     */
    public long accumulated = 0L, startTime = -1L;

    public Stopwatch() {
    }

    public final void start() {
        // Starting while already running keeps the original start.
        if (!this.isRunning()) {
            startTime = Clock.elapsedTime();
        }
    }

    public final boolean isRunning() {
        return startTime > 0L;
    }

    /**
     * Parse a long value, or return Integer.MAX_VALUE if the string is not a number.
     */
    public static long parseLongOrMax(String text) {
        // The fallback is Integer.MAX_VALUE widened to long, the same sentinel the holders use.
        long out = Integer.MAX_VALUE;
        try {
            out = Long.parseLong(text);
        } catch (Exception e) {
        }
        return out;
    }

    // Returns the elapsed time for the running span.
    final long elapsed() {
        return isRunning() ? TimeUtils.toCeilSeconds(Clock.elapsedTime() - startTime) : 0L;
    }
}
