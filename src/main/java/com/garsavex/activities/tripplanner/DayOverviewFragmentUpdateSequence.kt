/*
 * Saves a reordered place list item's new sequence through TripPlannerDataHelper, then refreshes
 * the fragment's list on the UI context; a failed save shows nothing.
 */
package com.garsavex.activities.tripplanner

import java.util.UUID

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal class DayOverviewFragmentUpdateSequence(val fragment: DayOverviewFragment, val placeListId: UUID,
                                                 val placeListItemId: UUID, val fromSequence: Int, val toSequence: Int,
                                                 val increment: Boolean) {
    fun run() {
        if (TripPlannerDataHelper.updatePlaceListItemSequenceAfterReorder(placeListId, placeListItemId,
                        fragment.tripDay.separator.sequence, fromSequence, toSequence, increment)) {
            launch(UI) {
                // The view is checked when the posted block runs, not before posting.
                if (!fragment.isViewDestroyed) fragment.refreshList()
            }
        }
    }
}
