/*
 * Gets the added-to-trip count for the fragment's trip item, guide and signed-in user.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.account.UserAccountManager

class PinDetailFragmentBOnAddedToTripCountChangeInner(
        private val owner: PinDetailFragmentB) {
    /**
     * Throws if tripItemId is null.
     */
    suspend fun execute(): Int =
            owner.getAddedToTripCount(owner.tripItemId!!, owner.guide.guideId,
                    UserAccountManager.getInstance().signedInUserId)
}
