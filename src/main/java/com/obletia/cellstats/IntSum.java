package com.obletia.cellstats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sum of integer values.
 */
public class IntSum {
    /**
     * Integer.MAX_VALUE stands for no sum yet.
     */
    private int total = Integer.MAX_VALUE;

    /**
     * Adds the specified integer value to the sum.
     *
     * @param value If this is 'Integer.MAX_VALUE', then this method does nothing.
     */
    public final void add(int value) {
        if (this.isValid(value)) {
            // The first valid value replaces the sentinel instead of adding to it: add(3) then
            // add(4) gives 7.
            total = this.isUnset() ? value : (total + value);
        }
    }

    public boolean isValid(int value) {
        return (value != Integer.MAX_VALUE);
    }

    private boolean isUnset() {
        return total == Integer.MAX_VALUE;
    }

    /**
     * Write this sum JSON representation under the specified property name to {@code json}.
     */
    public final void writeJson(JSONObject json, String property) throws JSONException {
        // An empty sum writes no property.
        if (!isUnset()) {
            json.put(property, String.valueOf(total));
        }
    }

    /**
     * Reads this sum JSON representation from {@code json} under the specified property name.
     */
    public final void readJson(JSONObject json, String property) {
        // A missing or JSON-null property keeps the current total. An unparsable string resets it
        // to unset.
        if (!json.isNull(property)) {
            String value = json.optString(property);
            this.total = parseInt(value);
        }
    }

    /**
     * Parse an integer from the specified string.
     */
    private static int parseInt(String text) {
        int out = Integer.MAX_VALUE;
        try {
            out = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return out;
    }
}
