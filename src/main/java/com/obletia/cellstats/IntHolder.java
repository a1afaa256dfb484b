package com.obletia.cellstats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the last valid integer value.
 */
public class IntHolder {
    /**
     * null means the holder was never set.
     */
    public Integer value = null;

    public IntHolder() {
    }

    /**
     * Integer.MAX_VALUE is ignored, so the last valid value is kept.
     */
    public final void setValue(int newValue) {
        if (newValue != Integer.MAX_VALUE) {
            value = newValue;
        }
    }

    public String valueToString(int value) {
        return String.valueOf(value);
    }

    public int parseValue(String text) {
        int out = Integer.MAX_VALUE;
        try {
            out = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return out;
    }

    public final boolean isUnset() {
        return (value == null);
    }

    /**
     * Write this holder JSON representation under the specified property name to {@code json}.
     */
    public final void writeJson(JSONObject json, String property) throws JSONException {
        if (!isUnset()) {
            json.put(property, valueToString(value));
        }
    }

    /**
     * Reads this holder JSON representation from {@code json} under the specified property name.
     */
    public final void readJson(JSONObject json, String property) {
        // A missing, JSON-null or unparseable property leaves the holder unset.
        value = null;
        if (!json.isNull(property)) {
            setValue(parseValue(json.optString(property)));
        }
    }
}
