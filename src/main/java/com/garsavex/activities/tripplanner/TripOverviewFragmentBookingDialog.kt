/*
 * Decides whether to offer booking a stay. A location looked up by id in the guide database
 * qualifies only if it is an accommodation and its fetched details carry a non-empty booking URL.
 * That URL is then formatted with the trip dates and passed to showBookingQuestion on the UI
 * thread.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.LocationDetailsRequest
import com.garsavex.network.api.LocationDetailsResponse

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal suspend fun TripOverviewFragment.showBookingDialog(locationId: Int) {
    val dao = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES).guideLocationDao
    val location = dao.getGuideLocationWithId(guide, locationId)
    
    if (!location.isAccommodation) {
        return
    }
    
    // If the response is null, or has no details or URL, the function returns without showing
    // anything.
    val response: LocationDetailsResponse? = NetworkManager.getInstance().execute(LocationDetailsRequest
            (applicationContext, language, locationId, null, null, null))
    val bookingLink = response?.locationDetails?.accommodationBookingUrl
    if (bookingLink.isNullOrEmpty()) {
        return
    }
    
    // The startDate and bookingEndDate fields are the ones the latest refreshListData run set.
    val link = AccommodationBookingHelper.getFormattedBookingUrl(bookingLink, AccommodationEventLabel.HOME_BASE, guide.guideId,
            startDate, bookingEndDate, applicationContext)

    // The question is only shown while the view still exists, checked on the UI thread.
    launch(UI) { if (!isViewDestroyed) showBookingQuestion(location, link) }
    
}
