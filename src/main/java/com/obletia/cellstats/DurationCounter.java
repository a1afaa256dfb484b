package com.obletia.cellstats;

import java.util.HashMap;
import java.util.Iterator;

import com.obletia.util.Clock;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Duration counter for integer keys.
 */
public class DurationCounter {
    /**
     * Holds seconds per key, with each span rounded up on its own. At most one key is timed at a
     * time.
     */
    private final HashMap<Integer, Long> backend = new HashMap<>();
    private int currentKey;
    /**
     * -1 means not timing. A positive value is the start of the running span.
     */
    private long startTime = -1;

    protected int scale = 1;
    protected int defaultValue = Integer.MAX_VALUE;

    /**
     * Add an explicit duration under the key with the given value.
     *
     * @param key If this is 'Integer.MAX_VALUE', then this method does nothing.
     */
    public final void addDuration(int key, long value) {
        // Each added value is rounded up separately, so adding 1500 twice gives 4, not 3.
        if (isValidKey(key)) {
            key = toKey(key);
            if (!backend.containsKey(key)) {
                // First occurrence
                backend.put(key, TimeUtils.toCeilSeconds(value));
            } else {
                // Additional occurrence
                backend.put(key, backend.get(key) + TimeUtils.toCeilSeconds(value));
            }
        }
    }

    /**
     * Start timing under the given key.
     * An implicit call to 'stopTiming' will be done before changing to the given key.
     *
     * @param key If this is 'Integer.MAX_VALUE', then the timing under the previous key will be stopped.
     */
    public final void startKey(int key) {
        // Invalid key: stop timing under the previous key
        if (!isValidKey(key)) {
            stopTiming();
            return;
        }

        // Keys are mapped before the same-key check, so keys that toKey maps together continue one
        // span.
        key = toKey(key);

        // Timing was already started under the same key: do nothing
        if (isTiming() && (this.currentKey == key))
            return;

        // Stop timing under the previously timed key
        stopTiming();

        // Ensure the new key is initialized
        if (!backend.containsKey(key)) {
            backend.put(key, 0L);
        }

        // Commit the new key and start timing
        this.currentKey = key;
        this.startTime = Clock.elapsedTime();
    }

    /**
     * Stop timing under the current key.
     * This method is safe to call when no timing is in progress.
     */
    public final void stopTiming() {
        if (isTiming()) {
            // Add the elapsed time
            backend.put(currentKey, backend.get(currentKey) + currentElapsed());
        }
        startTime = -1;
    }

    // Checks if this counter is currently timing or not
    private boolean isTiming() {
        return startTime > 0L;
    }

    // Returns the elapsed time for the current key.
    private long currentElapsed() {
        return isTiming() ? TimeUtils.toCeilSeconds(Clock.elapsedTime() - startTime) : 0L;
    }

    // Checks if a key is valid or not
    public boolean isValidKey(int key) {
        return (key != Integer.MAX_VALUE);
    }

    // Returns the effective key that will be used to count the duration for the given key
    public int toKey(int key) {
        return key;
    }

    /**
     * With scale 10, the stored key 125 is written as "12.5", and parseKey reads it back as 125.
     */
    public String keyToString(int key) {
        return (scale == 1) ? String.valueOf(key) : String.valueOf(((float) key) / scale);
    }

    public int parseKey(String text) {
        int out = Integer.MAX_VALUE;
        try {
            out = (scale == 1) ? Integer.parseInt(text) : (int) (Float.parseFloat(text) * scale);
        } catch (Exception e) {
        }
        return out;
    }

    public final void writeJson(JSONObject json, String property) throws JSONException {
        // A running span is written with its elapsed time so far and keeps running.
        boolean isEmpty = backend.isEmpty() && !isTiming();

        if (!isEmpty) {
            JSONObject sub = new JSONObject();
            for (HashMap.Entry<Integer, Long> e : backend.entrySet()) {
                final Integer kp = e.getKey();
                Long vp = e.getValue();

                // If the key is the current key, the current elapsed time must be added to it
                if (isTiming() && (kp == currentKey))
                    vp += currentElapsed();

                String key = keyToString(kp);
                String value = vp.toString();
                if ((key != null) && (!key.isEmpty())) {
                    sub.put(key, value);
                }
            }
            json.put(property, sub);
        }
    }

    public final void readJson(JSONObject json, String property) {
        // Replaces earlier contents and drops any running span. Keys that fail parseKey are
        // dropped, and non-numeric durations read as 0.
        backend.clear();
        startTime = -1;

        JSONObject sub = json.optJSONObject(property);
        if (sub != null) {
            Iterator<String> i = sub.keys();
            while (i.hasNext()) {
                String sk = i.next();

                int key = parseKey(sk);
                long duration = sub.optLong(sk, 0L);

                if (isValidKey(key)) {
                    backend.put(key, duration);
                }
            }
        }
    }
}
