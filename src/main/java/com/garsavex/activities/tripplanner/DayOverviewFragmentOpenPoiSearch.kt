package com.garsavex.activities.tripplanner

import com.garsavex.activities.TopLevelGuidePoiSearchActivity
import com.garsavex.extensions.android.activity.transitionSlideUp
import com.garsavex.helpers.SelectionHelper
import com.garsavex.models.PlaceListItemDataType

fun DayOverviewFragment.openPoiSearch() {
    TopLevelGuidePoiSearchActivity.newIntent(guide, guide.sscEquivalent, "/" + guide.guideId + "/", null, locationFilterOptions, null, startDate, bookingEndDate, activity).apply {
        // Location IDs already on this day go to the search as the current selection; items
        // without one are skipped.
        val assignedLocationIds = tripDay.items
                .map { it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID) }
                .filterNotNull()
                .toCollection(LinkedHashSet())
        // 3 is the request code of the POI search
        SelectionHelper(3, assignedLocationIds).addToIntent(this)

        // Must match the request code given to SelectionHelper.
        startActivityForResult(this, 3)
        activity!!.transitionSlideUp()
    }
}
