/*
 * Hands the user's trips and the last-opened trip ids to the fragment's filterTrips and returns
 * its list.
 */
package com.garsavex.activities.welcome

import com.garsavex.models.PlaceList

private suspend fun WelcomeAccountFragment.repaintTrips(
    userTrips: List<PlaceList>,
    lastOpenedTripIds: List<Int>
): List<PlaceList> = filterTrips(userTrips, lastOpenedTripIds)
