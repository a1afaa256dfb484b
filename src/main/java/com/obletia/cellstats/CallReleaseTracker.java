/*
 * Tracks one call at a time and classifies how it ended. startCall stamps the start on the
 * monotonic clock and notifies the subclass. endCall measures the duration, consumes any
 * pending-drop mark, and combines it with flags that outside code sets (serviceDropped,
 * qualityDegraded, downgraded) to pick one release cause by fixed priority, which it passes to
 * onCallReleased. shouldRedial compares the stored end time against a 30 s limit.
 */
package com.obletia.cellstats;

import com.obletia.client.Obletia;
import com.obletia.util.Clock;

public abstract class CallReleaseTracker {
    public int callState = -1;
    public boolean inCall, cellSwitched, downgraded;
    public boolean reattachPending;
    public long callStartTime, lastCallEndTime;

    public String lastCellKey;
    public Obletia.ReleaseCause releaseCause;

    public long pendingDropStart;
    public boolean qualityDegraded, serviceDropped;

    protected abstract void onCallStarted();

    protected abstract void onCallReleased(Obletia.ReleaseCause cause);

    public CallReleaseTracker() {
        reset();
    }

    /**
     * True only when no call is active, no reattach is pending and less than 30 000 ms have passed
     * since lastCallEndTime. On that path it also stores the reattach flag; once that flag is
     * true, every later call returns false until reset.
     */
    public final boolean shouldRedial(boolean reattach) {
        boolean redialAllowed = false;
        if (!inCall && !reattachPending) {
            reattachPending = reattach;
            redialAllowed = Clock.monotonicTime() - lastCallEndTime < 30000L;
        }
        return redialAllowed;
    }

    /**
     * Runs from the constructor and clears every call and flag field except callState.
     */
    public final void reset() {
        inCall = false;
        callStartTime = 0;
        lastCallEndTime = 0;
        releaseCause = Obletia.ReleaseCause.NORMAL;
        lastCellKey = "";

        pendingDropStart = 0;
        qualityDegraded = serviceDropped = false;

        cellSwitched = false;
        downgraded = false;
        reattachPending = false;
    }

    public final void startCall() {
        inCall = true;
        callStartTime = Clock.monotonicTime();
        lastCallEndTime = 0;
        onCallStarted();
    }

    public final void endCall() {
        // Must run before classification: it clears pendingDropStart and may set qualityDegraded.
        // Because the quality-drop check comes before the bad-quality check, an expired mark
        // yields FAILURE_DROP_QUALITY.
        final boolean isPending = checkPendingDrop();
        final long duration = Clock.monotonicTime() - callStartTime;

        inCall = false;
        lastCallEndTime = Clock.monotonicTime();
        releaseCause = Obletia.ReleaseCause.NORMAL;

        // Each later check applies only while the cause is still NORMAL, so a 4 s call with
        // serviceDropped set reports FAILURE_TOO_SHORT. The flags are not cleared here and carry
        // over to the next call until reset.
        if (duration <= 5000L)
            releaseCause = Obletia.ReleaseCause.FAILURE_TOO_SHORT;

        if (releaseCause == Obletia.ReleaseCause.NORMAL && serviceDropped)
            releaseCause = Obletia.ReleaseCause.FAILURE_DROP_SERVICE;

        // more than 5 seconds has elapsed since the pending-drop was marked
        if (releaseCause == Obletia.ReleaseCause.NORMAL && isPending)
            releaseCause = Obletia.ReleaseCause.FAILURE_DROP_QUALITY;

        if (releaseCause == Obletia.ReleaseCause.NORMAL && qualityDegraded)
            releaseCause = Obletia.ReleaseCause.FAILURE_BAD_QUALITY;

        if (releaseCause == Obletia.ReleaseCause.NORMAL && downgraded)
            releaseCause = Obletia.ReleaseCause.FAILURE_DOWNGRADE;

        onCallReleased(releaseCause);
    }

    /**
     * Only the first mark sets the time, so repeated marks do not extend the 5 s window.
     */
    public final void markPendingDrop() {
        if (pendingDropStart == 0L)
            pendingDropStart = Clock.monotonicTime();
    }

    /**
     * The mark is consumed whether or not it expired. For a mark at 10 000 checked at 16 000, the
     * 6 000 ms elapsed sets qualityDegraded and returns true. Checked at 13 000, it returns false
     * and the mark is gone.
     */
    public final boolean checkPendingDrop() {
        boolean isPendingExpired = false;
        if (pendingDropStart != 0L) {
            final long duration = Clock.monotonicTime() - pendingDropStart;
            pendingDropStart = 0;

            if (duration >= 5000L) {
                qualityDegraded = true;
                isPendingExpired = true;
            }
        }
        return isPendingExpired;
    }
}
