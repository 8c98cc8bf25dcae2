package com.garsavex.activities.tripplanner

import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.LocationDetailsRequest
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Only the dialog runs on the UI thread. The database lookup and the network request run in the
 * caller's coroutine.
 */
suspend fun DayOverviewFragment.showBookingDialogCoroutine(locationId : Int) {
    val dbHelper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
    val location = dbHelper.guideLocationDao.getGuideLocationWithId(guide, locationId)
    // Locations that are not accommodations stop here, before any network request.
    if (!location.isAccommodation) return
    //fetch booking url
    val detailRequest = LocationDetailsRequest(applicationContext, language, locationId, null, null, null)
    var bookingUrl = NetworkManager.getInstance().execute(detailRequest)?.let {
        it.locationDetails?.accommodationBookingUrl
    }
    if (bookingUrl.isNullOrEmpty()) return

    //formatted booking url
    bookingUrl = AccommodationBookingHelper.getFormattedBookingUrl(bookingUrl, AccommodationEventLabel.HOME_BASE, guide.guideId, startDate, bookingEndDate, applicationContext)

    //show dialog
    // The view may be destroyed while the request runs, so it is checked on the UI thread
    // before the dialog is shown.
    launch(UI) {
        if (isViewDestroyed) return@launch
        showBookingDialog(location, bookingUrl)
    }
}
