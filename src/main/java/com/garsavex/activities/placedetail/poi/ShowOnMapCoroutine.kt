/*
 * Builds an Intent that opens MapActivity focused on the fragment's location, then starts it on
 * the UI dispatcher. Building the intent runs in the calling coroutine. A location opened outside
 * a trip is marked by its id. A location opened from a place list with a trip item gets trip
 * filter options and that item instead. If loading the trip's day ids throws SQLException, it
 * falls back to preselecting by location id.
 */
package com.garsavex.activities.placedetail.poi

import android.content.Intent
import com.garsavex.activities.MapActivity
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.models.ServerSideChapter
import java.io.Serializable
import java.sql.SQLException
import java.util.ArrayList
import java.util.HashSet
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun CoroutineScope.showOnMap(fragment: PoiDetailFragmentB, route: Boolean) {
    val context = fragment.applicationContext
    val intent = Intent(context, MapActivity::class.java)
    val ids = ArrayList<Int>(1)
    ids.add(fragment.locationId)
    intent.putExtra("current_guide", fragment.guide as Serializable?)
    intent.putIntegerArrayListExtra("location_ids", ids)

    // poiDetail must already be loaded, or the !! throws before any activity starts.
    val chapter = ServerSideChapter(fragment.poiDetail!!.guideLocation)
    intent.putExtra("server_side_chapter", chapter as Serializable)
    intent.putExtra("parent_chapter", fragment.parentChapter as Serializable?)

    if (fragment.parentPlaceList == null || fragment.tripItem == null) {
        intent.putExtra("preselected_location_id", fragment.locationId)
    } else {
        try {
            val filterOptionB = PlaceFilterOptions.Builder()
            // getPlaceListDayIds is the call that can throw the SQLException caught below.
            val filterOption = TripFilterOption(fragment.parentPlaceList!!.placeListId,
                    fragment.parentPlaceList!!.isMyPinsList,
                    TripPlannerDataHelper.getPlaceListDayIds(fragment.parentPlaceList))
            val options = filterOptionB.setTripFilterOptions(HashSet(listOf(filterOption))).build()
            intent.putExtra("key_place_filter_options", options as Serializable)
            intent.putExtra("preselected_place_list_item", fragment.tripItem as Serializable?)
        } catch (e: SQLException) {
            TwLog.e(this::class.java, "Could not load day IDs for trip ${fragment.parentPlaceList}", e)
            intent.putExtra("preselected_location_id", fragment.locationId)
        }
    }
    intent.putExtra("OPENED_FROM_DETAIL", true)
    // route is passed through as the flag that asks the map to route to the selected place when it
    // opens.
    intent.putExtra("route_to_selected_on_open", route)
    launch(UI) {
        fragment.startActivity(intent)
    }
}
