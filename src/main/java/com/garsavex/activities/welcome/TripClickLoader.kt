/*
 * Makes sure the preview restrictions for the guide are loaded on the IO context, then opens a
 * screen for the place list.
 */
package com.garsavex.activities.welcome

import com.garsavex.activities.tripplanner.TripActivity
import com.garsavex.activities.tripplanner.TripOverviewActivity
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.PlaceList
import com.garsavex.models.TransientGuide
import com.garsavex.preview.PreviewRestrictionManager
import kotlinx.coroutines.experimental.withContext

class TripClickLoader(private val fragment: WelcomeAccountFragment,
                      private val guide: TransientGuide,
                      private val item: PlaceList) {

    suspend fun run() {

        // Make sure the guide's preview restrictions are loaded before opening the trip
        withContext(ioContext) {
            val restrictionManager = PreviewRestrictionManager.getInstance()

            // Restrictions are reloaded when a different guide is current or none are loaded yet;
            // otherwise the loaded ones are reused.
            if (!restrictionManager.isCurrentGuide(guide) || !restrictionManager.areGuideRestrictionsLoaded()) {
                restrictionManager.loadGuideRestrictions(guide)
            }
        }

        // My-pins lists open TripActivity and all other lists open TripOverviewActivity; both get
        // the fragment's fallback trip name and the guide.
        val intent = if (item.isMyPinsList) {
            // The fragment must still be attached to an activity here, or the non-null assertion
            // throws.
            TripActivity.newIntent(item, fragment.fallbackTripName, guide, fragment.activity!!)
        } else {
            TripOverviewActivity.newIntent(item, fragment.fallbackTripName, guide, fragment.activity!!)
        }
        fragment.startActivity(intent)
    }
}
