package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.GuideLocation
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem

import java.util.UUID

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Refreshes the list of places on [fragment]'s day.
 *
 * The trip is refreshed in the database first. Then, the view is refreshed on the UI thread. Next,
 * the day's places, the trip's start and booking end date, and the guide information about each
 * place are fetched. Finally, the view is updated.
 */
internal class RefreshListTask(private val fragment: DayOverviewFragment) {
    /**
     * Database work runs on the calling coroutine's thread. Only view changes are posted to the UI
     * thread, as children of this scope.
     */
    fun CoroutineScope.execute() {
        val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)

        // Refresh trip.
        val tripChanged = dbHelper.getPlaceListDao().refresh(fragment.placeList)

        // A result of 0 means the trip is gone, so return before anything else reads placeList.
        if (tripChanged == 0) {
            TwLog.i(fragment.javaClass, "Trip ${fragment.placeList} does not exist anymore!")
            launch(UI) { notifyTripMissing(fragment) }
            return
        }

        // Refresh list of locations.
        if (!fragment.isViewDestroyed) {
            // This first redraw shows the refreshed trip before the slower day and guide queries
            // finish.
            launch(UI) { refreshViewAfterUpdate(fragment) }
        }

        val settings = UserSharedPreferences.get()

        // Collect the places of the day.
        val mappingsOrdered =
                dbHelper.getPlaceListToPlaceListItemDao().getPlaceListItemMappingsOrdered(fragment.placeList)

        var tripDayHomeBase: PlaceListToPlaceListItem? = null
        // Starts as the previously known separator and is replaced by the equal mapping from this
        // load, so the day keeps the fresh instance.
        var tripDaySeparator: PlaceListToPlaceListItem = fragment.tripDay.separator
        var tripDayHomeBaseId: UUID? = null
        val locations: MutableList<PlaceListToPlaceListItem> = mutableListOf()
        val locationIds: MutableList<Int> = mutableListOf()

        // Do not show anything in list if day does not exist anymore.
        // Number of other separators passed so far.
        var currentDayNumber = 0
        // Number of the day once its separator was found, 0 otherwise.
        var tripDayNumber = 0

        // Count items with valid coordinates
        fragment.itemsWithCoordinates = 0

        loop@ for (mapping in mappingsOrdered) {
            when {
                // New Trip Day
                mapping == tripDaySeparator -> {
                    tripDayHomeBaseId = mapping.placeListItem.getUuidData(PlaceListItemDataType.HOME_BASE_ID)
                    // Days count from 1. If two other separators come before this one, it is day
                    // 3.
                    tripDayNumber = currentDayNumber + 1
                    tripDaySeparator = mapping
                }

                // Count other separators; the next one ends the current day.
                mapping.placeListItem.isSeparator -> {
                    // The first separator after this day ends the loop. Separators before it only
                    // advance the count.
                    currentDayNumber++
                    if (tripDayNumber != 0) break@loop
                }

                // Ignore anything if day does not exist.
                tripDayNumber == 0 -> Unit

                // Do not show unknown items like child items or unsupported by the app.
                mapping.placeListItem.isUnknownType -> Unit

                else -> {

                    locations.add(mapping)
                    mapping.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)?.let { locationIds.add(it) }

                    // The home base is the day's item whose id matches the one stored on the
                    // separator. It stays null if no such item exists.
                    if (mapping.placeListToPlaceListItemId == tripDayHomeBaseId) {
                        tripDayHomeBase = mapping
                    }

                    if (mapping.placeListItem.hasValidCoordinates()) {
                        fragment.itemsWithCoordinates++
                    }
                }
            }
        }

        // If the separator was never found, the day has been removed and nothing below applies.
        if (tripDayNumber == 0) {
            TwLog.i(fragment.javaClass, "Day ${fragment.tripDay} does not exist anymore!")
            launch(UI) { notifyDayMissing(fragment) }
            return
        }

        // Fetch trip start date.
        fragment.startDate = dbHelper.getPlaceListDataDao().getDateData(fragment.placeList, PlaceListDataType.TRIP_START_DATE)

        // Booking end date: start date plus one day less than the separator count, but at least one day.
        fragment.bookingEndDate =
        if (fragment.startDate != null) {
            val separatorChildCount = dbHelper.getPlaceListToPlaceListItemDao().getSeparatorChildCount(fragment.placeList)
            // With 4 separators the booking ends 3 days after the start date. With 1 separator it
            // ends 1 day after.
            fragment.startDate!!.plusDays(if (separatorChildCount == 1) 1 else separatorChildCount - 1)
        }
        else null

        // Set trip day date
        fragment.tripDay = TripDay(tripDayNumber,
                if (fragment.startDate != null)
                    fragment.startDate!!.plusDays(tripDayNumber - 1)
                else
                    null,
                tripDaySeparator, tripDayHomeBase, locations, false)

        // Fetch additional information about all locations.
        val allViewItems = mutableListOf<Any>(fragment.tripDay)

        val guideDbHelper = DBHelperFactory.getHelper(fragment.guide.guideId, DatabaseType.GUIDES)

        val locationInfo =
                guideDbHelper.guideLocationDao.getForLocationIds(fragment.guide.guideId, fragment.language, locationIds)

        // If a location id appears twice, the later entry wins. Ids with no guide entry look up as
        // null.
        val locationInfoMap: Map<Int, GuideLocation?> = mutableMapOf<Int, GuideLocation>()
            .apply { locationInfo.forEach { this[it.locationId] = it } }

        // Compared against the home base of the tripDay just assigned, not the old one.
        val tripPlaces = locations.map { mapping ->
            TripPlace(mapping, locationInfoMap[mapping.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)], mapping.placeListToPlaceListItemId == fragment.tripDay.homeBase?.placeListToPlaceListItemId)
        }

        // The tour card needs at least two places that are not accommodations.
        val showTourCard = settings.areTourRecommendationsEnabled() && settings.areDayTourTipsEnabled(fragment.tripDay.separator.placeListToPlaceListItemId) && (tripPlaces.filter {p -> p.poi != null && !p.poi.isAccommodation }.size  >= 2)

        // The tour card is added only when tips are already loaded, even if the settings allow it.
        if (fragment.tourTips != null && showTourCard) {
            allViewItems.add(fragment.tourTips!!);
        }

        // List order is day header, then the optional tour card, then the places in mapping order.
        allViewItems.addAll(tripPlaces)

        val text: String = allViewItems.joinToString(prefix = "", separator = "\n", postfix = "")
        TwLog.i(DayOverviewFragment::class.java, "Refreshed day overview:\n$text")


        // Checked again because the view may have been destroyed during the queries above.
        if (!fragment.isViewDestroyed) {
            launch(UI) { updateDayOverviewView(fragment, allViewItems, showTourCard) }
        }
    }
}
