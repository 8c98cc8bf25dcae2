/*
 * Stores a trimmed title as the trip item's NAME and persists only that field, then on the main
 * thread closes the editor and refreshes the list.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class SaveTitleTask(private val fragment: PinDetailFragmentB,
                    private val title: String) {

    fun execute() {
        // Trimming means an input of " Cafe " is saved as "Cafe". Nothing is set when tripItem is
        // null.
        fragment.tripItem?.setDataValue(title.trim(), PlaceListItemDataType.NAME)

        TripPlannerDataHelper.updatePlaceListItemData(fragment.tripItem, listOf(PlaceListItemDataType.NAME))

        if (!fragment.isViewDestroyed) {
            launch(UI) {
                fragment.updatingDb = false
                fragment.activity!!.onBackPressed()
                fragment.refreshList()
            }
        }
    }

}
