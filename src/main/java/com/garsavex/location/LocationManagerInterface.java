package com.garsavex.location;

import android.content.Context;
import android.location.Location;

/**
 * The app-wide location source.
 */
public interface LocationManagerInterface {

	void initialize(Context context);

	/** The best location known, or null. */
	Location getLastKnownLocation();

	/** From now on every location asked for is this one. */
	void setMockLocation(Location location);

	boolean areLocationServicesEnabled();

	boolean isGpsProviderEnabled();

	boolean isGpsLocation(Location location);

	void addListener(BestAvailableLocationListener listener);

	void removeListener(BestAvailableLocationListener listener);

	/**
	 * @param backgroundLocationDistance metres the user must move before the next background report
	 * @param backgroundLocationTime milliseconds before the next background report
	 */
	void configureBackgroundLocationUpdates(long backgroundLocationDistance, long backgroundLocationTime);
}
