/*
 * Undoes the optimization of one trip-planner day: it shows a waiting dialog, sends the undo
 * request for the day's separator item and, on an OK status, clears the day's last-optimized
 * timestamp and re-syncs trips locally. UI work runs in UI-thread coroutines and is skipped once
 * the view is destroyed.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.network.api.UndoTripOptimizationRequest
import com.garsavex.network.api.UndoTripOptimizationResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

suspend fun DayOverviewFragment.undoDayOptimizationCoroutine() {
    launch(UI) {
        showWaitingDialog()
    }
    val currentUserId = UserAccountManager.getInstance().signedInUserId
    //sync remote
    val request = UndoTripOptimizationRequest(tripDay.separator.placeListToPlaceListItemId, applicationContext!!, language)
    // A null response takes the same branch as a non-OK status.
    val undoTripOptimizationResponse: UndoTripOptimizationResponse? = networkManager.execute(request)
    val userMessage = undoTripOptimizationResponse?.userMessage
    if (undoTripOptimizationResponse != null && undoTripOptimizationResponse.isApiStatusOK) {
        //reset the last optimization timestamp of this day
        UserSharedPreferences.get().setLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId, 0L)
        //sync/import locally
        val syncSuccessful = TripPlannerDataHelper.syncTrips(currentUserId, false, applicationContext, language, false)
        // A failed local sync only dismisses the waiting dialog, with no toast or message.
        if (!syncSuccessful) {
            if (!isViewDestroyed) {
                launch(UI) {
                    dismissWaitingDialog()
                }
            }
            return
        }

        if (!isViewDestroyed) {
            launch(UI) {
                // A server message, when present, is shown instead of dismissing the waiting
                // dialog.
                if (userMessage.isNullOrEmpty()) {
                    dismissWaitingDialog()
                } else {
                    dialogManager.showInfo(userMessage)
                }
            }
        }
    } else {
        if (!isViewDestroyed) {
            launch(UI) {
                // On failure the list is refreshed before the error is reported.
                refreshList()
                if (userMessage.isNullOrEmpty()) {
                    dismissWaitingDialog()
                    showGenericErrorToast()
                } else {
                    dialogManager.showInfo(userMessage)
                }
            }
        }
    }
}
