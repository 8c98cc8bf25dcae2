/*
 * Opens the map screen for the pin in PinDetailFragmentB, optionally routing to it. The intent
 * first gets the guide, the pin as the preselected item and the route flag. The parent list's day
 * ids are then read to add a trip filter. The activity is started last, in a UI coroutine.
 */
package com.garsavex.activities.placedetail.pin

import android.content.Intent
import com.garsavex.activities.MapActivity
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import java.io.Serializable
import java.sql.SQLException
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

// The filter options are loaded in the background; the map is opened on the UI thread
internal fun PinDetailFragmentB.showOnMap(route: Boolean) = launch {
    val intent = Intent(activity, MapActivity::class.java).apply {
        putExtra("current_guide", guide as Serializable)
        putExtra("OPENED_FROM_DETAIL", true)
        putExtra("preselected_place_list_item", tripItem as Serializable?)
        putExtra("route_to_selected_on_open", route)
    }
    // A failed day-id query is only logged, and the map still opens without the filter options
    // extra.
    try {
        val listId = parentPlaceList!!.placeListId
        val myPins = parentPlaceList!!.isMyPinsList
        // The filter set holds one TripFilterOption, built from the parent list's id, its my-pins
        // flag and its day ids.
        val filterOptions = PlaceFilterOptions.Builder()
                .setTripFilterOptions(HashSet(listOf(TripFilterOption(listId, myPins, TripPlannerDataHelper.getPlaceListDayIds(parentPlaceList)))))
                .build()
        intent.putExtra("key_place_filter_options", filterOptions as Serializable)
    } catch (e: SQLException) {
        TwLog.e(javaClass, "Could not load day Ids", e)
    }
    intent.putExtra("current_guide", guide as Serializable)
    launch(UI) {
        startActivity(intent)
    }
}
