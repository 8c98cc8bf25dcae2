/*
 * Works out the added-to-trip count on the IO context, stores it on the fragment, then asks the
 * activity to rebuild its options menu.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.helpers.coroutines.ioContext
import kotlinx.coroutines.experimental.withContext

class PinDetailFragmentBOnAddedToTripCountChangeCoroutine(
        private val owner: PinDetailFragmentB
) {
    suspend fun execute() {
        owner.addedToTripCount =
                withContext(ioContext) {
                    PinDetailFragmentBOnAddedToTripCountChangeInner(owner)
                            .execute()
                }
        // The menu is rebuilt only while the view exists and the fragment is visible to the user.
        if (!owner.isViewDestroyed && owner.userVisibleHint) {
            owner.activity!!.invalidateOptionsMenu()
        }
    }
}
