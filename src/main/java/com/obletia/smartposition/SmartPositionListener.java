package com.obletia.smartposition;

import android.location.Location;

/**
 * Receives the position manager's state changes, its chosen location and the raw fixes of each
 * source.
 */
public interface SmartPositionListener {

	void onStateChanged(SmartPosition.State state, SmartPosition.Mode mode);

	void onLocation(SmartLocation location);

	void onSourceLocation(SmartPosition.SourceType source, Location location);
}
