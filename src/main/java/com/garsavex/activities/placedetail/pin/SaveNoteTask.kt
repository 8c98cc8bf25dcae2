/*
 * Stores a trimmed note on the fragment's trip item and persists only that field, then on the main
 * thread closes the editor and refreshes the list.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class SaveNoteTask(private val fragment: PinDetailFragmentB,
                   private val note: String) {

    fun execute() {
        fragment.tripItem?.setDataValue(note.trim(), PlaceListItemDataType.NOTES)

        TripPlannerDataHelper.updatePlaceListItemData(fragment.tripItem, listOf(PlaceListItemDataType.NOTES))

        if (!fragment.isViewDestroyed) {
            // UI calls run on the main dispatcher. When the view is destroyed this block is
            // skipped, so updatingDb keeps its value.
            launch(UI) {
                fragment.updatingDb = false
                fragment.activity!!.onBackPressed()
                fragment.refreshList()
            }
        }
    }

}
