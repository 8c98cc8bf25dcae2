/*
 * Removes the place's mapping from the day, then on the UI dispatcher either refreshes the list or
 * shows an error toast.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun DayOverviewFragment.onRemoveItemBlock(place: TripPlace) {
    val removed = TripPlannerDataHelper.removeMappingFromDay(place.mapping, tripDay.separator)
    if (!isViewDestroyed) {
        launch(UI) {
            // A null poi leaves tourTipsLoaded unchanged.
            if (place.poi?.isAccommodation == false) {
                tourTipsLoaded = false
            }
            if (removed) {
                refreshList()
                return@launch
            }

            showGenericErrorToast()
        }
    }
}
