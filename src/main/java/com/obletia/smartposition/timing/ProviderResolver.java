package com.obletia.smartposition.timing;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obletia.smartposition.SmartPosition.Mode;

/**
 * Requests fixes of one provider on the Looper of the thread that creates it. onAvailable reports the
 * provider being switched on or off, onEnabled a fix gained (first fix) or lost (no fix for the fix
 * timeout, or provider off). GpsResolver and NetworkResolver are its two providers.
 */
public abstract class ProviderResolver {

    private final LocationManager manager;
    private final String provider;
    private final long fixTimeout;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private Mode mode = null;

    /**
     * True while fixes are requested.
     */
    public boolean enabled = false;

    /**
     * True from a fix until fixTimeout passes without one, the provider is switched off or the
     * resolver stops.
     */
    public boolean hasFix = false;

    protected abstract void onAvailable(boolean available);

    protected abstract void onEnabled(boolean enabled);

    protected abstract void onLocationChanged(Location location);

    private final Runnable fixLost = new Runnable() {
        @Override
        public void run() {
            hasFix = false;
            onEnabled(false);
        }
    };

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            final boolean hadFix = hasFix;
            hasFix = true;
            handler.removeCallbacks(fixLost);
            handler.postDelayed(fixLost, fixTimeout);
            if (!hadFix) {
                onEnabled(true);
            }
            ProviderResolver.this.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
            onAvailable(true);
        }

        @Override
        public void onProviderDisabled(final String provider) {
            handler.removeCallbacks(fixLost);
            hasFix = false;
            onAvailable(false);
        }
    };

    ProviderResolver(final LocationManager manager, final String provider, final long fixTimeout) {
        this.manager = manager;
        this.provider = provider;
        this.fixTimeout = fixTimeout;
    }

    /**
     * The milliseconds between fixes requested in the given mode.
     */
    abstract long interval(Mode mode);

    /**
     * The device has the provider and it is switched on.
     */
    public final boolean isAvailable() {
        return manager.isProviderEnabled(provider);
    }

    /**
     * Requests fixes every interval(mode); does nothing when already started in that mode.
     */
    public final void start(final Mode mode) {
        if (enabled && this.mode == mode) {
            return;
        }
        if (manager.getAllProviders().contains(provider)) {
            this.mode = mode;
            enabled = true;
            manager.requestLocationUpdates(provider, interval(mode), 0.0f, listener, handler.getLooper());
            handler.removeCallbacks(fixLost);
            if (hasFix) {
                handler.postDelayed(fixLost, fixTimeout);
            }
        }
    }

    public final void stop() {
        if (enabled) {
            manager.removeUpdates(listener);
        }
        handler.removeCallbacks(fixLost);
        enabled = false;
        hasFix = false;
        mode = null;
    }
}
