package com.obletia.smartposition.timing;

import android.location.LocationManager;

import com.obletia.smartposition.SmartPosition.Mode;

/**
 * GPS fixes, one a second; the fix counts as lost after 20 s without one.
 */
public abstract class GpsResolver extends ProviderResolver {

    public GpsResolver(final LocationManager manager) {
        super(manager, LocationManager.GPS_PROVIDER, 20000L);
    }

    @Override
    final long interval(final Mode mode) {
        return 1000L;
    }
}
