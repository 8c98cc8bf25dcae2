/*
 * Requests related tours for the ids of the given guide locations, using the IO context. Each tour
 * becomes an upsell item with the names of its known matched locations, and the items are stored
 * as tourTips. The list refreshes only while the view is alive.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.GuideLocation
import com.garsavex.models.Language
import com.garsavex.models.Tour
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.RelatedToursRequest
import kotlinx.coroutines.experimental.withContext

suspend fun DayOverviewFragment.loadTourTips(otherGuideLocations: Map<Int, GuideLocation>, context: Context, language: Language) {
    // A null response or a null tour list becomes an empty list.
    val tours: List<Tour> = withContext(ioContext) {
        NetworkManager.getInstance().execute(RelatedToursRequest(otherGuideLocations.keys.toList(), context, language))?.tours
    } ?: emptyList()

    if (tours.isEmpty()) {
        TwLog.e(DayOverviewFragment::class.java, "Could not load related tours!")
    } else {
        // For example, matchedLocations [4, 9, 12] with totalLocations 5, where only 4 and 9 are
        // known, gives two names and 5 - 3 = 2. Tours with no known ids are dropped.
        val items: List<TripTourUpsellItem> = tours.mapNotNull { tour ->
            val matchedLocationNames = tour.matchedLocations.mapNotNull { otherGuideLocations[it]?.name }

            when {
                matchedLocationNames.isEmpty() -> null
                else -> TripTourUpsellItem(matchedLocationNames, tour.totalLocations - tour.matchedLocations.size, tour)
            }
        }

        // When no tour qualifies, tourTips keeps its old value and nothing is logged.
        if (items.isEmpty()) return

        tourTips = TripTourGalleryItem(items)

        // tourTips is set even when the view is gone.
        if (isAdded && !isViewDestroyed) {
            AnalyticsManager.getInstance().logTripDayTourShown()

            refreshList()
        }
    }
}
