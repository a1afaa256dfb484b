package com.obletia.smartposition.timing;

import com.obletia.smartposition.SmartLocation;
import com.obletia.util.Clock;

/**
 * The location the position manager hands out. It is fresh while the manager keeps confirming it;
 * timeout ms after the last confirmation reevaluate marks it stale.
 */
public final class LocationCache {

    public long timeout = Long.MAX_VALUE;
    public final SmartLocation current = new SmartLocation();

    /**
     * Set when current changes; the manager clears it when it hands current out.
     */
    public boolean changed = false;

    /**
     * Set when freshness ran out or after a reset.
     */
    public boolean stale = true;

    private boolean fresh = false;
    private long freshTime = 0L;

    public final void reset() {
        current.invalidate();
        changed = false;
        stale = true;
        fresh = false;
    }

    public final void update(final SmartLocation location) {
        current.copyLocation(location);
        changed = true;
        stale = false;
    }

    public final boolean isFresh() {
        return fresh;
    }

    /**
     * true confirms the location from now on; false ends freshness at once.
     */
    public final void setFresh(final boolean fresh) {
        this.fresh = fresh;
        if (fresh) {
            freshTime = Clock.now();
            stale = false;
        }
    }

    public final void reevaluate() {
        if (fresh && Clock.now() - freshTime >= timeout) {
            fresh = false;
            stale = true;
        }
    }

    public final boolean needsReview() {
        return fresh;
    }

    public final long getTimeToReview() {
        return fresh ? Math.max(0L, freshTime + timeout - Clock.now()) : Long.MAX_VALUE;
    }
}
