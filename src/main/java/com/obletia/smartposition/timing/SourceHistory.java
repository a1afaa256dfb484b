package com.obletia.smartposition.timing;

import android.location.Location;

import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition.SourceType;
import com.obletia.util.Clock;

import org.json.JSONObject;

/**
 * The last fix of one source. Fixes are taken only while the history is active; a fix older than
 * timeout ms is dropped by reevaluate.
 */
public final class SourceHistory {

    public long timeout = Long.MAX_VALUE;
    public final SmartLocation last = new SmartLocation();

    private final SourceType source;
    private boolean active = false;
    private boolean changed = false;
    private long lastTime = 0L;

    public SourceHistory(final SourceType source) {
        this.source = source;
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final void add(final Location location) {
        if (active) {
            last.setLocation(location, source);
            lastTime = Clock.now();
            changed = true;
        }
    }

    /**
     * Returns the flag and clears it.
     */
    public final boolean consumeChanged() {
        final boolean rval = changed;
        changed = false;
        return rval;
    }

    public final boolean hasData() {
        return last.isValid();
    }

    public final void reset() {
        last.invalidate();
        active = false;
        changed = false;
    }

    public final void reevaluate() {
        if (last.isValid() && Clock.now() - lastTime >= timeout) {
            last.invalidate();
            changed = true;
        }
    }

    public final boolean needsReview() {
        return last.isValid();
    }

    public final long getTimeToReview() {
        return last.isValid() ? Math.max(0L, lastTime + timeout - Clock.now()) : Long.MAX_VALUE;
    }

    /**
     * The fix and its wall-clock time, so its age survives a restart.
     */
    public final JSONObject toJSON() {
        final JSONObject object = new JSONObject();
        try {
            object.put("last", last.toJSON());
            object.put("time", Clock.currentMillis() - (Clock.now() - lastTime));
        } catch (final Exception e) {
            // the object built so far is returned
        }
        return object;
    }

    public final void fromJSON(final JSONObject object) {
        if (object != null) {
            last.fromJSON(object.optJSONObject("last"));
            lastTime = Clock.now() - Math.max(0L, Clock.currentMillis() - object.optLong("time", 0L));
            changed = true;
        }
    }
}
