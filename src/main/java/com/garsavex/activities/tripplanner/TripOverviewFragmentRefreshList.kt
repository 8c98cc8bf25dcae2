package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal suspend fun TripOverviewFragment.refreshListData() {
    val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)

    //Refresh the fragment's place list object, it could have been deleted
    val isRefreshed = dbHelper.placeListDao.refresh(placeList)
    // Zero refreshed rows means the trip was deleted, so nothing else is built or shown.
    if (isRefreshed == 0) {
        TwLog.i(javaClass, "Trip $placeList does not exist anymore!")
        launch(UI) { notifyTripMissing() }
        return
    }
    if (!isViewDestroyed) {
        launch(UI) { notifyRefreshed() }
    }


    val placeListDataDao = dbHelper.placeListDataDao
    val placeListToPlaceListItemDao = dbHelper.placeListToPlaceListItemDao


    // start date
    startDate = placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE)

    // calculate the end date of the trip
    var endDate: Date? = null
    if (startDate != null) {
        var numberOfSeparators = placeListToPlaceListItemDao.getSeparatorChildCount(placeList)
        // A single separator counts as one day, otherwise one day fewer than the separators. Three
        // separators put the end date two days after the start.
        numberOfSeparators = if (numberOfSeparators == 1) 1 else numberOfSeparators - 1
        endDate = startDate!!.plusDays(numberOfSeparators)
    }
    bookingEndDate = endDate

    // Get all things associated with the place list
    val placeListItemMappings = placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)

    val placeListToPlaceListItemIndex = HashMap<UUID, PlaceListToPlaceListItem>()

    // In a first step, we sort the items into days. We don't do more because we first need the
    // mapping based on IDs.
    val separators = LinkedHashMap<PlaceListToPlaceListItem, List<PlaceListToPlaceListItem>>()
    // End (exclusive) of the items following the current separator
    var size = placeListItemMappings.size
    // Reset because the count is rebuilt on every refresh.
    itemsWithCoordinates = 0

    if (placeListItemMappings.isNotEmpty()) {
        // Walking backwards, each separator takes the items between it and the next separator, and
        // size holds that next separator's index. For [S0, a, b, S1, c], S1 gets [c] and S0 gets
        // [a, b]. Items before the first separator join no day.
        for (i in placeListItemMappings.indices.reversed()) {
            val placeListItemMapping = placeListItemMappings[i]
            if (placeListItemMapping.placeListItem.isSeparator) {
                separators[placeListItemMapping] = if (i + 1 < size)
                    // Copied because subList is only a view of the mapping list.
                    placeListItemMappings.subList(i + 1, size).toList()
                else
                    emptyList()
                size = i

            } else if (!placeListItemMapping.placeListItem.isUnknownType) {
                val placeListToPlaceListItem = placeListItemMapping.placeListToPlaceListItemId
                placeListToPlaceListItemIndex[placeListToPlaceListItem] = placeListItemMapping

                if (placeListItemMapping.placeListItem.hasValidCoordinates()) {
                    itemsWithCoordinates++
                }
            }
        }
    }

    val isSingleDayTrip = separators.size == 1

    val list = ArrayList<Any>()

    // Date range card at the top of the list
    if (startDate != null) {
        list.add(TripDateRangeCardModel(placeList.placeListId, startDate, separators.size))
    }

    // Second step, we map the stored items to their mapped counterpart
    val keysReversed = separators.keys.reversed()
    val trips = keysReversed.mapIndexed { idx, t ->
        val dayItems = separators[t]!!

        val currentDate =
                if (startDate != null)
                    startDate!!.plusDays(idx)
                else
                    null

        val placeListItem = t.placeListItem
        // Resolves only to a known-type, non-separator item of this trip, and is null otherwise.
        val homeBaseMapping: PlaceListToPlaceListItem? = placeListItem.getUuidData(PlaceListItemDataType.HOME_BASE_ID)?.let { placeListToPlaceListItemIndex[it] }

        // An empty day is only hidden when the trip has a single day
        TripDay(idx + 1, currentDate, t, homeBaseMapping, dayItems,
                !isSingleDayTrip || dayItems.isNotEmpty())
    }

    list.addAll(trips)
    TwLog.i(TripOverviewFragment::class.java, "Refreshed the trip overview:\n${list.joinToString("\n")}")

    if (!isViewDestroyed) {
        launch(UI) {
            showTripList(list)
        }
    }
}
