/*
 * Accumulates elapsed Clock.now() time in two counters. totalTime grows on every updateTimers
 * call, while confirmedTime grows only while confirmStart is set. lastUpdate marks the last
 * sample, and reset and startUse zero both counters and restart sampling from now. toString and
 * saveState sample first, so the values they report include time up to the call.
 */
package com.obletia.smartposition.timing;

import com.obletia.util.Clock;

import org.json.JSONObject;

public final class SimpleTimer {
    public long               totalTime;
    public long               confirmedTime;
    public long               lastUpdate;
    public boolean            changed, inUse, confirmStart;
    public long totalLimit = Long.MAX_VALUE, confirmedLimit = Long.MAX_VALUE;
    public SimpleTimer() {
        lastUpdate = Clock.now();
        totalTime = confirmedTime = 0;
        changed = confirmStart = inUse = false;
    }
    public final boolean isInUse() {
        return inUse;
    }
    public final void startUse() {
        // reset leaves inUse untouched, so it is set here afterwards, and a reset alone never
        // takes the timer out of use.
        reset();
        inUse = true;
        changed = true;
    }
    public final void reset() {
        lastUpdate = Clock.now();
        totalTime = confirmedTime = 0;
        confirmStart = false;
        changed = true;
    }
    /**
     * The time since lastUpdate is clamped at 0, so a clock that steps backwards adds nothing
     * instead of subtracting; for example, lastUpdate 1000 and now 1500 add 500 to totalTime, and
     * also to confirmedTime if confirming.
     */
    public final void updateTimers() {
        long now = Clock.now();
        if (confirmStart) {
            confirmedTime += Math.max(0, now - lastUpdate);
        }
        totalTime += Math.max(0, now - lastUpdate);
        lastUpdate = now;
    }
    @Override
    public final String toString() {
        updateTimers();
        return getClass().getSimpleName() + "[valid=true, " + "in_use=" + inUse
                + ", " + "changed=" + changed + ", " + "total=" + totalTime
                + ", " + "confirmed=" + confirmedTime + ", "
                + "confirmed_open=" + confirmStart + "]";
    }
    /**
     * Only the counters and confirmStart are written, not inUse or lastUpdate, so a reader must
     * restart timing from its own current time.
     */
    public final JSONObject saveState() {
        JSONObject state = null;
        updateTimers();
        try {
            state = new JSONObject();
            state.put("total", totalTime);
            state.put("confirmed", confirmedTime);
            state.put("confirm_start", confirmStart);
        } catch (Exception e) {
            // the state built so far is returned
        }
        return state;
    }
}
