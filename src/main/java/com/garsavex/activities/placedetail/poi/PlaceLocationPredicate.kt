package com.garsavex.activities.placedetail.poi

import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem

/**
 * Matches the trip mappings whose item is the guide location with [locationId].
 */
class PlaceLocationPredicate(private val locationId: Int) : Predicate<PlaceListToPlaceListItem> {

    override fun apply(input: PlaceListToPlaceListItem): Boolean {
        val item = input.placeListItem ?: return false
        return item.isLocation && item.getIntData(PlaceListItemDataType.LOCATION_ID) == locationId
    }
}
