/*
 * Times how long a SmartLocation has been held, using two counters that advance only while that
 * location is valid: totalTime always, and confirmedTime only between startConfirming and
 * stopConfirming. setLocation resets the timer and adopts a valid location, marking it in use. The
 * queries sample the counters first, then compare them with totalLimit and confirmedLimit.
 * getTimeToReview gives the distance to the nearer limit. Most mutations set changed, which
 * consumeChanged reads and clears. saveState and loadState round-trip the location under "base"
 * together with the counters.
 */
package com.obletia.smartposition.timing;

import com.obletia.util.Clock;
import com.obletia.smartposition.SmartLocation;

import org.json.JSONObject;

public final class SmartPositionTimer {

    public long totalLimit = Long.MAX_VALUE, confirmedLimit = Long.MAX_VALUE;
    public final SmartLocation location;
    public long lastUpdate;
    public long totalTime;
    public long confirmedTime;
    public boolean confirmStart, changed, inUse;

    public SmartPositionTimer() {
        location = new SmartLocation();
        lastUpdate = Clock.now();
        totalTime = confirmedTime = 0;
        changed = confirmStart = inUse = false;
    }

    public final boolean isConfirmedLimitReached() {
        boolean rval = false;
        if (isLocationValid()) {
            updateTimers();
            rval = confirmedTime >= confirmedLimit;
        }
        return rval;
    }

    public final boolean isTotalAheadOfConfirmed() {
        boolean rval = false;
        if (isLocationValid()) {
            updateTimers();
            // Compares the remaining budgets, for example totalLimit 10000 minus totalTime 4000
            // gives 6000, and confirmedLimit 5000 minus confirmedTime 1000 gives 4000, so the
            // result is true; it is false whenever the location is invalid.
            rval = totalLimit - totalTime >= confirmedLimit - confirmedTime;
        }
        return rval;
    }

    public final boolean isLocationValid() {
        return location != null && location.isValid();
    }

    /**
     * Read-and-clear, so of two callers in a row only the first sees true for the same change.
     */
    public final boolean consumeChanged() {
        final boolean rval = changed;
        changed = false;
        return rval;
    }

    public final boolean isInUseValid() {
        return isLocationValid() && inUse;
    }

    /**
     * Returns Long.MAX_VALUE unless the timer is in use with a valid location.
     */
    public final long getTimeToReview() {
        long val = Long.MAX_VALUE;
        if (isInUseValid()) {
            updateTimers();
            // The nearer limit wins and the result never drops below 1000; for example, remainders
            // 6000 and 400 give 400, which is raised to 1000, and a limit already passed gives a
            // negative remainder that is also raised to 1000.
            long min = Math.min(totalLimit - totalTime, confirmedLimit - confirmedTime);
            min = Math.max(1000, min);
            val = min;
        }
        return val;
    }

    /**
     * Only ever sets changed, never clears it, so callers learn of a reached limit through
     * consumeChanged.
     */
    public final void markLimitReached() {
        if (isInUseValid()) {
            boolean limited = false;
            if (isLocationValid()) {
                updateTimers();
                limited = totalTime >= totalLimit || confirmedTime >= confirmedLimit;
            }
            if (limited) {
                changed = true;
            }
        }
    }

    /**
     * loc must be non-null. reset invalidates the current location first, so an invalid loc leaves
     * the timer with no valid location while inUse keeps whatever value it had before.
     */
    public final void setLocation(final SmartLocation loc) {
        reset();
        if (loc.isValid()) {
            inUse = true;
            location.copyLocation(loc);
            changed = true;
        }
    }

    /**
     * inUse is not cleared here; only loadState sets it to false.
     */
    public final void reset() {
        location.invalidate();
        lastUpdate = Clock.now();
        totalTime = confirmedTime = 0;
        confirmStart = false;
        changed = true;
    }

    public final void startConfirming() {
        // Banks the time elapsed so far before confirmStart changes, so that time is counted under
        // the old state.
        updateTimers();
        if (isLocationValid()) {
            // On the first confirmation, total timing restarts from now so that both counters
            // measure from the same moment; a resumed confirmation keeps the accumulated total.
            if (confirmedTime == 0) {
                lastUpdate = Clock.now();
                totalTime = 0;
            }
            confirmStart = true;
            changed = true;
        }
    }

    public final void stopConfirming() {
        // Sampling before clearing confirmStart credits confirmedTime with the time up to this
        // call.
        updateTimers();
        if (isLocationValid()) {
            confirmStart = false;
            changed = true;
        }
    }

    /**
     * While the location is invalid, nothing accumulates and lastUpdate stays put; setLocation and
     * loadState reset lastUpdate, so an invalid stretch is not counted later.
     */
    private void updateTimers() {
        if (isLocationValid()) {
            long now = Clock.now();
            if (confirmStart) {
                confirmedTime += Math.max(0, now - lastUpdate);
            }
            totalTime += Math.max(0, now - lastUpdate);
            lastUpdate = now;
        }
    }

    @Override
    public final String toString() {
        updateTimers();
        // getTimeToReview samples the timers again, so the reported time_to_review can be slightly
        // newer than the total shown.
        return getClass().getSimpleName() + "[" + "valid=" + isLocationValid() + ", " + "in_use=" + inUse + ", " +
            "changed=" + changed + ", " + "total=" + totalTime + ", " + "confirmed=" + confirmedTime + ", " + "confirmed_open=" + confirmStart +
            ", " + "time_to_review=" + getTimeToReview() + "]";
    }

    /**
     * A null state is ignored. After a load inUse is always false, even when the location is
     * valid, so setLocation is needed before getTimeToReview or markLimitReached report anything.
     */
    public final void loadState(final JSONObject state) {

        if (state != null) {
            changed = true;
            inUse = false;
            final JSONObject base = state.optJSONObject("base");
            location.fromJSON(base);
            // If the loaded location is invalid, the counters keep their previous values.
            if (location.isValid()) {
                totalTime = state.optLong("total", 0);
                confirmedTime = state.optLong("confirmed", 0);
                confirmStart = state.optBoolean("confirm_start", false);
                // Restarting from now means the time during which the state was stored is not
                // counted.
                lastUpdate = Clock.now();
            }
        }
    }

    /**
     * The location is always written; counters are added only for a valid location, and on an
     * exception the partly built object is returned.
     */
    public final JSONObject saveState() {
        JSONObject state = null;
        try {
            state = new JSONObject();
            JSONObject base;
            base = location.toJSON();
            state.put("base", base);
            if (location.isValid()) {
                updateTimers();
                state.put("total", totalTime);
                state.put("confirmed", confirmedTime);
                state.put("confirm_start", confirmStart);
            }
        } catch (Exception e) {
            // the state built so far is returned
        }
        return state;
    }

}
