package com.garsavex.activities.placedetail.poi

import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.coroutines.ioContext
import kotlinx.coroutines.experimental.withContext

internal class AddedToTripCountUpdater(private val fragment: PoiDetailFragmentB) {

    /**
     * Updates the number of added to trip plans for location.
     */
    suspend fun update() {
        // The count is looked up on the IO context, off the UI thread
        val count = withContext(ioContext) {
            fragment.getAddedToTripCount(fragment.locationId, fragment.guide.guideId,
                UserAccountManager.getInstance().signedInUserId)
        }
        fragment.addedToTripCount = count
        // The count is kept even after the view is gone. The options menu is rebuilt only while
        // the view exists and the fragment is visible to the user.
        if (!fragment.isViewDestroyed && fragment.userVisibleHint) {
            fragment.activity!!.invalidateOptionsMenu()
        }
    }
}
