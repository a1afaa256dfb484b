package com.obletia.cellstats;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counter for integer values.
 */
public class IntCounter {
    /**
     * Maps each key to its number of occurrences. Integer.MAX_VALUE is never stored as a key.
     */
    private final HashMap<Integer, Integer> backend = new HashMap<Integer, Integer>();

    /**
     * Increments the counter for the specific integer key.
     *
     * @param key If this is 'Integer.MAX_VALUE', then this method does nothing.
     */
    public final void increment(int key) {
        if (IntCounter.isValidKey(key)) {
            if (!backend.containsKey(key)) {
                // First occurrence
                backend.put(key, 1);
            } else {
                // Additional occurrence
                backend.put(key, backend.get(key) + 1);
            }
        }
    }

    // Checks if a key is valid or not
    private static boolean isValidKey(int key) {
        return (key != Integer.MAX_VALUE);
    }

    /**
     * Convert the specified key to its string representation.
     * Keys that convert to null or empty strings are omitted.
     */
    public String keyToString(int key) {
        return String.valueOf(key);
    }

    /**
     * Parse an integer from the specified string.
     */
    public int parseKey(String text) {
        int out = Integer.MAX_VALUE;
        try {
            out = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Write this counter JSON representation under the specified property name to {@code json}.
     */
    public final void writeJson(JSONObject json, String property) throws JSONException {
        // An empty counter writes no property at all. Counts are written as strings.
        if (!backend.isEmpty()) {
            JSONObject sub = new JSONObject();
            for (HashMap.Entry<Integer, Integer> e : backend.entrySet()) {
                final Integer kp = e.getKey();
                final Integer vp = e.getValue();
                String key = keyToString(kp);
                String value = vp.toString();
                if ((key != null) && (!key.isEmpty())) {
                    sub.put(key, value);
                }
            }
            json.put(property, sub);
        }
    }

    /**
     * Reads this counter JSON representation from {@code json} under the specified property name.
     */
    public final void readJson(JSONObject json, String property) {
        // Replaces any earlier contents, even when the property is missing. Keys that fail
        // parseKey become Integer.MAX_VALUE and are dropped. A count that is not numeric reads as
        // 0.
        backend.clear();

        JSONObject sub = json.optJSONObject(property);
        if (sub != null) {
            for (Iterator<String> i = sub.keys(); i.hasNext(); ) {
                String sk = i.next();

                int key = parseKey(sk);
                int value = sub.optInt(sk, 0);

                if (IntCounter.isValidKey(key)) {
                    backend.put(key, value);
                }
            }
        }
    }
}
