package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItem

/**
 * Provides an item that is already stored, such as a pin.
 */
class SimplePlaceListItemProvider(private val item: PlaceListItem) : PlaceListItemProvider {
    override fun getPlaceListItem(): PlaceListItem = item
}
