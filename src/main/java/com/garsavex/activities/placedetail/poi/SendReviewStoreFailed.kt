/*
 * Handles a failed review store step: closes the waiting dialog, then shows a generic error toast.
 */
package com.garsavex.activities.placedetail.poi

import kotlinx.coroutines.experimental.CoroutineScope

class SendReviewStoreFailed(private val fragment: PoiDetailFragmentB) {
    suspend fun CoroutineScope.perform() {
        fragment.dismissWaitingDialog()
        fragment.showGenericErrorToast()
    }
}
