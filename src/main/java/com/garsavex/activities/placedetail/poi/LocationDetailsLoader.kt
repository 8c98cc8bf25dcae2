/*
 * Fetches the POI's location details over the network, stores them on the fragment and feeds the
 * tours and price data into it. It then switches to the UI context to rebuild the booking views
 * and refresh the list. The fragment field must be set first, because every later step reads it
 * back.
 */
package com.garsavex.activities.placedetail.poi

import android.content.Context
import com.garsavex.helpers.TwLog
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.LocationDetailsRequest
import com.garsavex.network.api.LocationDetailsResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal class LocationDetailsLoader(
    private val fragment: PoiDetailFragmentB,
    private val context: Context,
    private val poiDetail: PoiDetail
) {
    suspend fun load() {
        val request = LocationDetailsRequest(context, poiDetail.guideLocation.language,
            poiDetail.guideLocation.locationId,
            null, null, null)
        val response = NetworkManager.getInstance().execute<LocationDetailsResponse>(
            request)
        // A null response or a non-OK API status is only logged. The fragment keeps whatever
        // details it held, and no view is touched.
        if (response == null || !response.isApiStatusOK) {
            TwLog.e(PoiDetailFragmentB::class.java, "Failed to load location details! Response: $response")
        } else {
            // Later steps read this field through !!, so it has to be assigned before any of them
            // runs.
            fragment.locationDetails = response.locationDetails

            fragment.updateRelatedTours(
                poiDetail.guideLocation.locationId, fragment.guide,
                fragment.locationDetails!!.tours)

            fragment.updateAccommodationFromPriceFact(fragment.locationDetails!!, poiDetail)

            // Launched without being awaited, so load returns before the views are updated.
            launch(UI) {
                // View may have already been destroyed by the time the request returns
                if (!fragment.isViewDestroyed && fragment.isAdded) {

                    fragment.updateTourBookingView(fragment.locationDetails!!.tours)

                    fragment.updateHotelBookingView(fragment.locationDetails!!.accommodation)

                    fragment.updateRestaurantBookingView(fragment.locationDetails!!.restaurant)

                    fragment.refreshList()
                }
            }
        }
    }
}
