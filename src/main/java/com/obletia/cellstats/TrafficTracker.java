/*
 * Measures mobile data throughput by polling the platform's cumulative mobile RX and TX byte
 * counters. sampleTimer turns each counter change into a bit rate and accumulates it into the
 * current window of a Direction. rateTimer closes each window, smooths its peak, reports peak,
 * average, bytes and milliseconds through onDownlinkUpdate or onUplinkUpdate, then clears the
 * window. A direction that goes idle reports a single all-zero sample, then stays silent until
 * traffic resumes.
 */
package com.obletia.cellstats;

import android.net.TrafficStats;

import com.obletia.util.Clock;
import com.obletia.util.ReevaluationCallback;

public abstract class TrafficTracker {
    public final Direction downlink = new Direction();
    public final Direction uplink = new Direction();

    /**
     * Set by start and stop only; the timers do not read it.
     */
    public boolean running = false;

    public final ReevaluationCallback sampleTimer, rateTimer;

    private interface RateListener {
        void onRateSample(long peak, long avg, long bytes, long elapsedMillis);
    }

    /**
     * Data transfer direction helper class
     */
    private final class Direction {
        String direction;
        /**
         * True after a window with samples, so the idle path sends only one zero report.
         */
        boolean active;

        /**
         * Baseline for the next delta; 0 means no baseline yet, so the first reading only seeds
         * it.
         */
        long lastSampleTime, lastCounter;
        /**
         * Bytes and ms summed over the window's accepted samples only.
         */
        long bytesTotal, timeTotal;
        /**
         * currentRate is the bit rate of the last sample; averageRate is the integer mean of the
         * window's sample rates.
         */
        long currentRate, averageRate;
        /**
         * previousPeak is the raw peak of the last reporting window, and smoothedPeak is the value
         * that was reported.
         */
        long sampleCount, peakRate, previousPeak, smoothedPeak;

        RateListener listener;

        Direction() {
            reset();
        }

        /**
         * Drops the baseline as well as the window and smoothing.
         */
        public void reset() {
            active = false;
            lastSampleTime = lastCounter = 0;
            resetWindow(true);
        }

        /**
         * true also clears previousPeak and smoothedPeak. false keeps them, so peak smoothing
         * carries into the next window, even an idle one.
         */
        void resetWindow(boolean clearSmoothing) {
            bytesTotal = timeTotal = currentRate = 0;
            sampleCount = averageRate = peakRate = 0;
            previousPeak = clearSmoothing ? 0 : previousPeak;
            smoothedPeak = !clearSmoothing ? smoothedPeak : 0;
        }
    }

    protected abstract void onUplinkUpdate(long peak, long avg, long bytes, long elapsedMillis);

    protected abstract void onDownlinkUpdate(long peak, long avg, long bytes, long elapsedMillis);

    public TrafficTracker() {
        this.downlink.direction = "DL";
        this.downlink.listener = new TrafficTracker.RateListener() {
            @Override
            public void onRateSample(long peak, long avg, long bytesSent, long elapsedMilliseconds) {
                TrafficTracker.this.onDownlinkUpdate(peak, avg, bytesSent, elapsedMilliseconds);
            }
        };
        this.uplink.direction = "UL";
        this.uplink.listener = new TrafficTracker.RateListener() {
            @Override
            public void onRateSample(long peak, long avg, long bytesSent, long elapsedMilliseconds) {
                TrafficTracker.this.onUplinkUpdate(peak, avg, bytesSent, elapsedMilliseconds);
            }
        };
        this.sampleTimer = new ReevaluationCallback() {
            @Override
            public void onTrigger() {
                long curValue, deltaTime, deltaVolume;
                curValue = TrafficStats.getMobileRxBytes();
                // A zero reading skips this direction and keeps the old baseline.
                if (curValue != 0L) {
                    deltaTime = Clock.monotonicTime() - downlink.lastSampleTime;
                    deltaVolume = curValue - downlink.lastCounter;
                    // A sample counts only with a baseline and positive deltas. A counter that
                    // went back is discarded but still becomes the new baseline.
                    if (downlink.lastSampleTime != 0L &&
                            downlink.lastCounter != 0L &&
                            deltaTime > 0L &&
                            deltaVolume > 0L) {
                        downlink.bytesTotal += deltaVolume;
                        downlink.timeTotal += deltaTime;
                        // For example, 12 500 bytes over 100 ms gives 8000 × 12 500 / 100 = 1 000
                        // 000 bit/s.
                        downlink.currentRate = (8000L * deltaVolume) / deltaTime;
                        // Running mean with integer division: a mean of 1 000 000 over one sample
                        // plus a new 2 000 000 gives 1 500 000.
                        downlink.averageRate = (downlink.averageRate * downlink.sampleCount + downlink.currentRate) / (downlink.sampleCount + 1L);
                        downlink.peakRate = downlink.peakRate < downlink.currentRate ? downlink.currentRate : downlink.peakRate;
                        downlink.sampleCount++;
                    }
                    downlink.lastSampleTime = Clock.monotonicTime();
                    downlink.lastCounter = curValue;
                }
                curValue = TrafficStats.getMobileTxBytes();
                if (curValue != 0L) {
                    deltaTime = Clock.monotonicTime() - uplink.lastSampleTime;
                    deltaVolume = curValue - uplink.lastCounter;
                    if (uplink.lastSampleTime != 0L &&
                            uplink.lastCounter != 0L &&
                            deltaTime > 0L &&
                            deltaVolume > 0L) {
                        uplink.bytesTotal += deltaVolume;
                        uplink.timeTotal += deltaTime;
                        uplink.currentRate = (8000L * deltaVolume) / deltaTime;
                        uplink.averageRate = (uplink.averageRate * uplink.sampleCount + uplink.currentRate) / (uplink.sampleCount + 1L);
                        uplink.peakRate = uplink.peakRate < uplink.currentRate ? uplink.currentRate : uplink.peakRate;
                        uplink.sampleCount++;
                    }
                    uplink.lastSampleTime = Clock.monotonicTime();
                    uplink.lastCounter = curValue;
                }
                reschedule();
            }
        };
        this.rateTimer = new ReevaluationCallback() {
            @Override
            public void onTrigger() {
                if (downlink.sampleCount <= 0) {
                    if (downlink.active) {
                        downlink.active = false;
                        downlink.listener.onRateSample(0, 0, 0, 0);
                    }
                    downlink.resetWindow(false);
                } else {
                    downlink.active = true;
                    // The first window reports the raw peak. Later windows report the smoothed
                    // value, which moves halfway toward the raw peak only when that peak rose
                    // above the previous window's raw peak. Smoothed
                    // 400, previous raw 400 and raw 800 report 600; a following raw 300 still
                    // reports 600.
                    long rawPeak = downlink.peakRate;
                    if (downlink.smoothedPeak > 0L) {
                        if (downlink.previousPeak < downlink.peakRate) {
                            downlink.smoothedPeak = (downlink.smoothedPeak + downlink.peakRate) / 2L;
                        }
                        downlink.peakRate = downlink.smoothedPeak;
                    } else {
                        downlink.smoothedPeak = downlink.peakRate;
                    }
                    // previousPeak keeps the raw peak, not the reported one.
                    downlink.previousPeak = rawPeak;
                    // Bytes and time are the window sums, and the time covers only accepted
                    // samples.
                    downlink.listener.onRateSample(downlink.peakRate, downlink.averageRate, downlink.bytesTotal, downlink.timeTotal);
                    downlink.resetWindow(false);
                }
                // Uplink follows the same window, idle and smoothing rules as downlink.
                if (uplink.sampleCount <= 0) {
                    if (uplink.active) {
                        uplink.active = false;
                        uplink.listener.onRateSample(0, 0, 0, 0);
                    }
                    uplink.resetWindow(false);
                } else {
                    uplink.active = true;
                    long rawPeak = uplink.peakRate;
                    if (uplink.smoothedPeak > 0L) {
                        if (uplink.previousPeak < uplink.peakRate) {
                            uplink.smoothedPeak = (uplink.smoothedPeak + uplink.peakRate) / 2L;
                        }
                        uplink.peakRate = uplink.smoothedPeak;
                    } else {
                        uplink.smoothedPeak = uplink.peakRate;
                    }
                    uplink.previousPeak = rawPeak;
                    uplink.listener.onRateSample(uplink.peakRate, uplink.averageRate, uplink.bytesTotal, uplink.timeTotal);
                    uplink.resetWindow(false);
                }
                reschedule();
            }
        };
    }

    /**
     * Starts polling from a fresh baseline: samples every 100 ms, one rate report per second.
     */
    public final void start() {
        running = true;
        downlink.reset();
        uplink.reset();
        sampleTimer.start(100L);
        rateTimer.start(1000L);
    }

    /**
     * Leaves the window and baseline as they are; the next start resets both directions.
     */
    public final void stop() {
        running = false;
        sampleTimer.cancel();
        rateTimer.cancel();
    }
}
