/*
 * Returns the trip planner helper's fallback name for the next place list, based on the user's
 * existing trips.
 */
package com.garsavex.activities.welcome

import android.content.Context
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceList

class FallbackNameLoader(private val userTrips: List<PlaceList>, private val context: Context) {

    suspend fun run(): String {
        return TripPlannerDataHelper.getNextPlaceListFallbackName(userTrips, context)
    }
}
