/*
 * Passes the fragment's own placeList back into its onPlaceListUpdated callback.
 */
package com.garsavex.activities.tripplanner

internal class PlaceListUpdate(private val parent: RefreshListCoroutine) {
    fun run() {
        parent.fragment.onPlaceListUpdated(parent.fragment.placeList)
    }
}
