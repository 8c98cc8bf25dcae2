/*
 * Appends the selected places after the last place already on this trip day, then updates the
 * screen. The helper call runs in the caller's coroutine. Only the result handling is posted to
 * the UI thread.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

fun CoroutineScope.addPoisToDay(fragment: DayOverviewFragment, updatedLocationIds: List<PlaceId>) {
    val lastPoi = fragment.adapter.items.filterIsInstance<TripPlace>().lastOrNull()
    // If there is no place or it has no mapping, the day separator's sequence is used as the
    // starting point.
    val sequence = lastPoi?.mapping?.sequence ?: fragment.tripDay.separator.sequence

    val result = TripPlannerDataHelper.addPlacesToToDay(fragment.placeList, fragment.tripDay.separator, sequence, fragment.language, updatedLocationIds)

    // A destroyed view gets no UI update, though the places are already added.
    if (!fragment.isViewDestroyed) {
        launch(UI) {
            fragment.tourTipsLoaded = false

            if (result) {
                fragment.refreshList()
            } else {
                fragment.showGenericErrorToast()
            }
        }
    }
}
