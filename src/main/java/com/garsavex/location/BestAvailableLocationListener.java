package com.garsavex.location;

import android.location.Location;

/**
 * Receives the best location the {@link LocationManager} knows each time it changes.
 */
public interface BestAvailableLocationListener {
	void onLocationChanged(Location location);
}
