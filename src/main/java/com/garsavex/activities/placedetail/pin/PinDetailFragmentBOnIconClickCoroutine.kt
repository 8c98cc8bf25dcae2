/*
 * Writes the chosen pin type id into the trip item's data and saves only that field. If the view
 * still exists, it then refreshes the list on the UI thread.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceItemPinType
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class PinDetailFragmentBOnIconClickCoroutine(
        private val owner: PinDetailFragmentB,
        private val type: PlaceItemPinType) {
    suspend fun execute() {
        // With no trip item the value is never set, but the update below still runs with null.
        owner.tripItem?.setDataValue(type.id.toString(),
                PlaceListItemDataType.PIN_TYPE_ID)
        TripPlannerDataHelper.updatePlaceListItemData(owner.tripItem,
                listOf(PlaceListItemDataType.PIN_TYPE_ID))
        if (!owner.isViewDestroyed) {
            // The refresh runs in its own UI coroutine, and execute does not wait for it.
            launch(UI) {
                PinDetailFragmentBOnIconClickRefresh(owner).execute()
            }
        }
    }
}
