/*
 * Updates the fragment's trip-day home base through TripPlannerDataHelper, then, if the view still
 * exists, refreshes the list on the UI context or shows a generic error toast on failure.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal class DayOverviewFragmentUpdateHomeBase(val fragment: DayOverviewFragment, val id: PlaceId?) {
    fun run() {
        val result = TripPlannerDataHelper.updateHomeBase(fragment.placeList, fragment.tripDay.separator,
                fragment.tripDay.homeBase, id, fragment.guide)
        // The view is checked before posting, so a destroyed view gets neither refresh nor toast,
        // though the update has already been written.
        if (!fragment.isViewDestroyed) {
            launch(UI) {
                if (result) {
                    fragment.refreshList()
                    // The booking dialog is offered only for a non-null id of a garsavex location.
                    if (id != null && id.type == PlaceListItemType.GARSAVEX_LOCATION)
                        fragment.showBookingDialogIfAvailable(id.locationId)
                }
                else
                    fragment.showGenericErrorToast()
            }
        }
    }
}
