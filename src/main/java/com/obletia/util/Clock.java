package com.obletia.util;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The library's two clocks, in milliseconds. The monotonic clock (elapsed realtime, always
 * positive) times intervals; the wall clock stamps what is stored or reported. The files of the
 * library call each clock under several names.
 */
public final class Clock {

	private Clock() {
	}

	/**
	 * Monotonic time since boot.
	 */
	public static long now() {
		return SystemClock.elapsedRealtime();
	}

	public static long monotonicMillis() {
		return now();
	}

	public static long monotonicTime() {
		return now();
	}

	public static long elapsedTime() {
		return now();
	}

	/**
	 * Wall-clock time since the epoch.
	 */
	public static long currentMillis() {
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return currentMillis();
	}

	/**
	 * Formats a wall-clock time as ISO-8601 in UTC, e.g. "2024-05-01T12:00:00Z".
	 */
	public static String format(final long time) {
		final SimpleDateFormat	fmt;

		fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.format(new Date(time));
	}
}
