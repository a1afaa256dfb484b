package com.obletia.tracer;

import com.obletia.client.Obletia;
import com.obletia.smartposition.SmartLocation;

/**
 * Receives the measurement tracer's notifications (ServiceHandler broadcasts them to its
 * subscribers).
 */
public interface TrackerListener {

	void onLocationUpdate(SmartLocation location);

	void onOffline();

	void onRelease(Obletia.ReleaseCause cause);

	void onOnline(long channel, long user);

	void onPurge(long channel, long user);
}
