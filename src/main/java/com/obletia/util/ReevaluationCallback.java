package com.obletia.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A delayed callback on the Handler of the thread that creates it: onTrigger runs when the delay
 * given to schedule (or start, reschedule, resume) has passed.
 */
public abstract class ReevaluationCallback implements Runnable {

	private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

	/**
	 * The last delay given to schedule, start or setInterval.
	 */
	protected long interval;

	private boolean pending;

	public abstract void onTrigger();

	@Override
	public final void run() {
		pending = false;
		onTrigger();
	}

	/**
	 * Replaces a pending run. A delay near Long.MAX_VALUE means never: postDelayed would overflow
	 * and run at once.
	 */
	public final void schedule(final long delay) {
		interval = delay;
		cancel();
		if (delay >= Long.MAX_VALUE / 4) {
			return;
		}
		handler.postDelayed(this, Math.max(0L, delay));
		pending = true;
	}

	public final void cancel() {
		handler.removeCallbacks(this);
		pending = false;
	}

	public final void setInterval(final long delay) {
		interval = delay;
	}

	public final void start() {
		schedule(interval);
	}

	public final void start(final long delay) {
		schedule(delay);
	}

	public final void reschedule() {
		schedule(interval);
	}

	/**
	 * Schedules with the last interval unless a run is already pending.
	 */
	public final void resume() {
		if (!pending) {
			schedule(interval);
		}
	}
}
