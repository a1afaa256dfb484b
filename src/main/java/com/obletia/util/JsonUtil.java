package com.obletia.util;

import org.json.JSONObject;

public final class JsonUtil {

	public static final String EMPTY = "{}";

	/**
	 * The profile used until one is fetched: one rule that matches every operator, with a
	 * 15-minute time window.
	 */
	public static final String DEFAULT_JSON = "{\"NET_LIST\":[{\"TYPE\":\"REGEXP\",\"ID\":\".*\",\"TIME_SAMPLING\":900}]}";

	private JsonUtil() {
	}

	/**
	 * Never null: text that does not parse gives an empty object.
	 */
	public static JSONObject parse(final String json) {
		try {
			return new JSONObject(json);
		} catch (final Exception e) {
			return new JSONObject();
		}
	}

	public static String serialize(final JSONObject object) {
		return object.toString();
	}

	public static String stringify(final JSONObject object) {
		return serialize(object);
	}
}
