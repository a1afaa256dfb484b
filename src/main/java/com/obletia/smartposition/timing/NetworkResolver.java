package com.obletia.smartposition.timing;

import android.location.LocationManager;

import com.obletia.smartposition.SmartPosition.Mode;

/**
 * Network fixes, every 10 seconds (every minute in LOW_POWER); the fix counts as lost after 180 s
 * without one.
 */
public abstract class NetworkResolver extends ProviderResolver {

    public NetworkResolver(final LocationManager manager) {
        super(manager, LocationManager.NETWORK_PROVIDER, 180000L);
    }

    @Override
    final long interval(final Mode mode) {
        return mode == Mode.LOW_POWER ? 60000L : 10000L;
    }

    /**
     * Available and holding a fix.
     */
    public final boolean isUsable() {
        return isAvailable() && hasFix;
    }
}
