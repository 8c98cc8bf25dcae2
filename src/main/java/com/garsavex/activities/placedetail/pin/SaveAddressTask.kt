/*
 * Stores a trimmed address on the fragment's trip item and persists only that field, then on the
 * main thread closes the editor and refreshes the list.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class SaveAddressTask(private val fragment: PinDetailFragmentB,
                      private val address: String) {

    fun execute() {
        fragment.tripItem?.setDataValue(address.trim(), PlaceListItemDataType.ADDRESS)

        // Only ADDRESS is listed, so only that field is written. The item is passed even when
        // tripItem is null.
        TripPlannerDataHelper.updatePlaceListItemData(fragment.tripItem, listOf(PlaceListItemDataType.ADDRESS))

        if (!fragment.isViewDestroyed) {
            launch(UI) {
                fragment.updatingDb = false
                fragment.activity!!.onBackPressed()
                fragment.refreshList()
            }
        }
    }

}
