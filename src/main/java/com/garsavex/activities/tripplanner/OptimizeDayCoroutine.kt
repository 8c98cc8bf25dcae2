/*
 * Optimizes one trip day: syncs trips, sends an OptimizeTripRequest for the day's place list,
 * saves the optimization time, then syncs again. The sync and network calls run on the caller's
 * thread, and each UI step is posted with launch(UI). The first stage that fails launches its own
 * failure step and returns. That failure step is skipped if the fragment's view is already
 * destroyed.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.network.api.OptimizeTripRequest
import com.garsavex.network.api.OptimizeTripResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal class OptimizeDayCoroutine(val fragment: DayOverviewFragment) {

    fun run() {

        // The waiting step is posted unconditionally, before any view check.
        launch(UI) {
            OptimizeDayShowWaiting(this@OptimizeDayCoroutine).run()
        }

        val userId = UserAccountManager.getInstance().signedInUserId

        // synchronize trips before optimizing
        if (!TripPlannerDataHelper.syncTrips(userId, false, fragment.applicationContext, fragment.language, false)) {

            if (!fragment.isViewDestroyed) {
                launch(UI) {
                    OptimizeDaySyncFailed(this@OptimizeDayCoroutine).run()
                }
            }

            return
        }

        // execute request
        val response: OptimizeTripResponse? = fragment.networkManager.execute(OptimizeTripRequest(
                fragment.tripDay.separator.placeListToPlaceListItemId,
                UserSharedPreferences.get().preferredTransportType,
                fragment.applicationContext!!,
                fragment.language))

        // remember user message, if present
        val message = response?.userMessage

        // A null response and a non-OK status share this branch; message comes from the response,
        // so it can be non-null only when one arrived.
        if (response == null || !response.isApiStatusOK) {

            if (!fragment.isViewDestroyed) {
                launch(UI) {
                    OptimizeDayRequestFailed(this@OptimizeDayCoroutine, message).run()
                }
            }

            return
        }

        // remember latest optimization
        UserSharedPreferences.get()
                .setLastOptimizedDay(fragment.tripDay.separator.placeListToPlaceListItemId, System.currentTimeMillis())

        // re-synchronize with updated data
        if (!TripPlannerDataHelper.syncTrips(userId, false, fragment.applicationContext, fragment.language, false)) {

            // The last-optimized time was already saved, so it stays set even when this resync
            // fails.
            if (!fragment.isViewDestroyed) {
                launch(UI) {
                    OptimizeDayResyncFailed(this@OptimizeDayCoroutine).run()
                }
            }

            return
        }

        // report success
        if (!fragment.isViewDestroyed) {
            // ShowOptimizeResult dismisses the waiting dialog when message is null or empty, and
            // otherwise shows the message instead.
            launch(UI) {
                ShowOptimizeResult(this@OptimizeDayCoroutine, message).run()
            }
        }
    }
}
