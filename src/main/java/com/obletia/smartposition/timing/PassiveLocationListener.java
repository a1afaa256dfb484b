/*
 * Listens to the passive location provider, which hands on fixes requested by others, and forwards
 * each to the subclass's onLocationChanged. start and stop pair up through the started flag, so
 * repeated starts register once and a stop before a start does nothing.
 */
package com.obletia.smartposition.timing;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obletia.smartposition.SmartPosition.Mode;

/**
 * Receives the fixes other apps request (the passive provider) on the Looper of the thread that
 * creates it.
 */
public abstract class PassiveLocationListener {

    private final LocationManager manager;
    /**
     * Falls back to the main Looper when the creating thread has none, so callbacks then run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private boolean started = false;

    protected abstract void onLocationChanged(Location location);

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            PassiveLocationListener.this.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    public PassiveLocationListener(final LocationManager manager) {
        this.manager = manager;
    }

    /**
     * Does nothing when already started.
     */
    public final void start(final Mode mode) {
        // A device without the passive provider leaves the listener unstarted, so a later start
        // tries again.
        if (!started && manager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
            started = true;
            // Zero time and zero distance ask for every passive fix, delivered on the handler's
            // Looper; the mode argument does not change the request.
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0.0f, listener, handler.getLooper());
        }
    }

    public final void stop() {
        if (started) {
            manager.removeUpdates(listener);
            // Cleared after removal so a later start registers anew.
            started = false;
        }
    }
}
