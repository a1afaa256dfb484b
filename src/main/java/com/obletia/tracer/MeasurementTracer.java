package com.obletia.tracer;

import android.content.Context;
import android.telephony.PhoneStateListener;

import com.obletia.client.Obletia;
import com.obletia.measure.MeasureConfig;
import com.obletia.measure.ProfileLoader;
import com.obletia.measure.SignalMonitor;

/**
 * Joins the measurement engine for ServiceHandler: the session and server settings (session),
 * the profile (settings) and the telephony monitor with its store and upload (engine). The
 * engine's events go on to listener. Must be made on the thread whose looper runs the engine.
 */
public final class MeasurementTracer {

	public TrackerListener listener;
	public final MeasureConfig session;
	public final ProfileLoader settings;
	public final SignalMonitor engine;

	public MeasurementTracer(final Context context, final String name) {
		session = new MeasureConfig(context, name);
		settings = new ProfileLoader(session) {
			@Override
			public void onUpdate() {
				// new rules: look the operator's rule up again
				engine.radio.resolveCell(true);
			}
		};
		// the default profile applies until the first fetch succeeds
		settings.load(settings.profileJson);
		engine = new SignalMonitor(context, session, settings, name + ".db") {
			@Override
			public void onCallStarted() {
				if (listener != null)
					listener.onOffline();
			}

			@Override
			public void onCallChanged() {
			}

			@Override
			public void onDownlinkTraffic(final long peak, final long avg) {
				if (listener != null)
					listener.onOnline(peak, avg);
			}

			@Override
			public void onUplinkTraffic(final long peak, final long avg) {
				if (listener != null)
					listener.onPurge(peak, avg);
			}

			@Override
			public void onRelease(final Obletia.ReleaseCause cause) {
				if (listener != null)
					listener.onRelease(cause);
			}
		};
	}

	/**
	 * Registers the phone-state listener and starts the profile fetch and the upload timer. A
	 * start while running does nothing.
	 */
	public void start() {
		if (!engine.running) {
			engine.running = true;
			settings.started = true;
			engine.telephony.listen(engine.stateListener, PhoneStateListener.LISTEN_SERVICE_STATE
					| PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					| PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
					| PhoneStateListener.LISTEN_DATA_ACTIVITY);
			settings.timer.schedule(0L);
			engine.timer.schedule(session.defaultPeriod);
		}
	}

	/**
	 * Unregisters the listener, stores the open window and stops every timer.
	 */
	public void stop() {
		if (engine.running) {
			engine.telephony.listen(engine.stateListener, PhoneStateListener.LISTEN_NONE);
			engine.radio.endSession();
			engine.radio.trafficTracker.stop();
			settings.timer.cancel();
			engine.timer.cancel();
			settings.started = false;
			engine.running = false;
		}
	}

	/**
	 * Closes an expired window and makes sure the profile and upload timers are pending.
	 */
	public void refresh() {
		if (engine.running) {
			engine.radio.checkSessionExpiry();
			settings.timer.resume();
			engine.timer.resume();
		}
	}
}
