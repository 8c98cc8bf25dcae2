package com.garsavex;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's location service as the platform gives it to this app: the platform refuses GPS
 * status listeners only to apps that target SDK 31 or later (the manifest targets 28), while
 * Robolectric refuses them on every SDK above 30. This app's are taken (no GPS status is
 * reported here).
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManagerShadow extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R
                || super.addGpsStatusListener(listener);
    }
}
