package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItem

/**
 * Supplies the stored item that the trip management panel adds to a day. Called off the UI thread.
 */
interface PlaceListItemProvider {
    fun getPlaceListItem(): PlaceListItem
}
