package com.obletia.util;

/**
 * Adds up the time the position manager is active, in milliseconds.
 */
public final class ActiveTimeCounter {

	/**
	 * Time of the finished runs.
	 */
	public long accumulated = 0L;

	/**
	 * Clock.now() when the running interval began, -1 while stopped.
	 */
	public long startTime = -1L;

	public final boolean isRunning() {
		return startTime != -1L;
	}

	/**
	 * Time of the running interval, 0 while stopped.
	 */
	public final long elapsed() {
		return isRunning() ? Clock.now() - startTime : 0L;
	}

	/**
	 * Does nothing while running.
	 */
	public final void start() {
		if (!isRunning()) {
			startTime = Clock.now();
		}
	}

	public final long getTotal() {
		return accumulated + elapsed();
	}

	/**
	 * Replaces the total and stops the counter.
	 */
	public final void setTotal(final long total) {
		accumulated = total;
		startTime = -1L;
	}
}
