package com.obletia.smartposition.timing;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obletia.smartposition.SmartPosition.Mode;

/**
 * Requests network fixes on the Looper of the thread that creates it. onAvailable reports the provider
 * being switched on or off, onEnabled a fix gained (first fix) or lost (no fix for FIX_TIMEOUT ms,
 * or provider off).
 */
public abstract class NetworkResolver {

    private static final long FIX_TIMEOUT = 180000L;

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private Mode mode = null;

    /**
     * True while fixes are requested.
     */
    public boolean enabled = false;

    /**
     * True from a fix until FIX_TIMEOUT passes without one, the provider is switched off or the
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
            handler.postDelayed(fixLost, FIX_TIMEOUT);
            if (!hadFix) {
                onEnabled(true);
            }
            NetworkResolver.this.onLocationChanged(location);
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

    public NetworkResolver(final LocationManager manager) {
        this.manager = manager;
    }

    /**
     * The device has a network location provider and it is switched on.
     */
    public final boolean isAvailable() {
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Available and holding a fix.
     */
    public final boolean isUsable() {
        return isAvailable() && hasFix;
    }

    /**
     * Requests a fix every 10 seconds (every minute in LOW_POWER); does nothing when already started in that mode.
     */
    public final void start(final Mode mode) {
        if (enabled && this.mode == mode) {
            return;
        }
        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            this.mode = mode;
            enabled = true;
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mode == Mode.LOW_POWER ? 60000L : 10000L, 0.0f, listener, handler.getLooper());
            handler.removeCallbacks(fixLost);
            if (hasFix) {
                handler.postDelayed(fixLost, FIX_TIMEOUT);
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
