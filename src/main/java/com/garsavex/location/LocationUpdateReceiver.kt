package com.garsavex.location

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garsavex.AppState
import com.google.android.gms.location.LocationResult

/**
 * Receives the fused location updates requested with [PENDING_INTENT] and hands each location to
 * the [LocationManager].
 */
class LocationUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!LocationResult.hasResult(intent)) {
            return
        }
        for (location in LocationResult.extractResult(intent).locations) {
            LocationManager.getInstance().onLocationChanged(location)
        }
    }

    companion object {
        /** A broadcast to this receiver; made on first use, once the application exists. */
        val PENDING_INTENT: PendingIntent by lazy {
            PendingIntent.getBroadcast(AppState.getInstance(), 0,
                    Intent(AppState.getInstance(), LocationUpdateReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
