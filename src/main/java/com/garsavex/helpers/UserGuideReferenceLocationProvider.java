package com.garsavex.helpers;

import android.location.Location;

import com.garsavex.helpers.search.ReferenceLocationProvider;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;

/**
 * The reference point of searches in a guide: the user's location while the user is in the
 * guide's area, else the guide's centre.
 */
public class UserGuideReferenceLocationProvider implements ReferenceLocationProvider {

    private final Guide mGuide;
    private final LocationManager mLocationManager;

    public UserGuideReferenceLocationProvider(Guide guide, LocationManager locationManager) {
        mGuide = guide;
        mLocationManager = locationManager;
    }

    @Override
    public Location getReferenceLocation() {
        if (mLocationManager != null && mGuide != null && mLocationManager.isUserLocationInGuide(mGuide)) {
            final Location userLocation = mLocationManager.getLastKnownLocation();
            if (userLocation != null) {
                return userLocation;
            }
        }
        return mGuide != null ? mGuide.getAndroidLocation() : null;
    }
}
