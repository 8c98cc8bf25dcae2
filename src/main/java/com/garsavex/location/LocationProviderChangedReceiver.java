package com.garsavex.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.helpers.TwLog;

/**
 * Listens, while the app runs, for location providers being switched on or off and records the
 * resulting location consent state.
 */
public class LocationProviderChangedReceiver extends BroadcastReceiver {

	private static boolean sRegistered;

	/** Registers one receiver for the application; later calls do nothing. */
	public static synchronized void register(Context context) {
		if (sRegistered) {
			return;
		}
		context.getApplicationContext().registerReceiver(new LocationProviderChangedReceiver(),
				new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
		sRegistered = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		TwLog.i(getClass(), "Location providers changed, location services enabled: "
				+ LocationManager.getInstance().areLocationServicesEnabled());
		PrivacyManager.INSTANCE.updateSystemManagedConsentsState();
	}
}
