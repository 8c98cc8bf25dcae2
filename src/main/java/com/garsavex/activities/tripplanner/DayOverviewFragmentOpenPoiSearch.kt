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
        // The search opens in conservative multiple selection mode, with these ids preselected
        SelectionHelper(SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE, assignedLocationIds).addToIntent(this)

        // The same value as REQUEST_CODE_SELECT_POIS_FROM_LIST, which onActivityResult handles.
        startActivityForResult(this, 3)
        activity!!.transitionSlideUp()
    }
}
