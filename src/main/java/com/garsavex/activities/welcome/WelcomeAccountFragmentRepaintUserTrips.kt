/*
 * Returns the place lists that the fragment's loadUserTrips gives for this user id.
 */
package com.garsavex.activities.welcome

import com.garsavex.models.PlaceList

private suspend fun WelcomeAccountFragment.repaintUserTrips(
    userId: Long
): List<PlaceList> = loadUserTrips(userId)
