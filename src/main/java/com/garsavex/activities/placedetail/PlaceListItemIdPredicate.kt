package com.garsavex.activities.placedetail

import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.PlaceListToPlaceListItem
import java.util.UUID

/**
 * Matches the trip mappings of the place list item with [id].
 */
class PlaceListItemIdPredicate(private val id: UUID?) : Predicate<PlaceListToPlaceListItem> {

    override fun apply(input: PlaceListToPlaceListItem): Boolean =
            id != null && input.placeListItem?.placeListItemId == id
}
