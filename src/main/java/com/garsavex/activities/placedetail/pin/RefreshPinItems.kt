/*
 * Rebuilds the rows of the pin detail list. A background coroutine loads the pin id and pin when
 * they are not cached. It builds the title, icons, optional banner, address, map link,
 * reverse-geocoded location and note rows, and starts a snapshot load when no snapshot path is
 * set. A UI coroutine then binds the map snapshot header, sets the title and replaces the adapter
 * data. On the first refresh where both the pin id and the pin are known, it also creates and
 * shows the trip management panel.
 */
package com.garsavex.activities.placedetail.pin

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.garsavex.R
import com.garsavex.activities.placedetail.MapSnapshotItem
import com.garsavex.activities.placedetail.PlaceListItemIdPredicate
import com.garsavex.activities.placedetail.poi.FactContactItem
import com.garsavex.activities.tripplanner.SimplePlaceListItemProvider
import com.garsavex.activities.tripplanner.TripManagementPanel
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.location.LocationManager
import com.garsavex.location.ElneViaSdkManager
import com.garsavex.map.provider.MapIcon
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.PlaceItemPinType
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalSpaceItem
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun PinDetailFragmentB.refreshList() {
    // Items are built in the background and bound to the views on the UI thread
    launch {
        // If the fragment is no longer added when the coroutine runs, it returns at once, so the
        // UI step is skipped too.
        if (!isAdded) return@launch
        val context = this@refreshList.context!!.applicationContext
        // A cached id or item is reused and only a missing one is fetched, so later refreshes keep
        // the pin loaded first.
        tripItemId = tripItemId ?: getTripItemId()
        tripItem = tripItem ?: getTripItem(tripItemId)
        val items = mutableListOf<Any>()
        // The pin type stays DEFAULT when there is no pin item, and it still picks the map icon in
        // the UI step.
        var pinType = PlaceItemPinType.DEFAULT
        val currentLocation = LocationManager.getInstance().lastKnownLocation
        tripItem?.let { tripItem: PlaceListItem ->
            hasNote = !tripItem.getStringData(PlaceListItemDataType.NOTES).isNullOrEmpty()
            // A missing pin type id falls back to the DEFAULT id before the lookup.
            pinType = PlaceItemPinType.getById(tripItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID) ?: PlaceItemPinType.DEFAULT.id)
            // The distance is 0.0 when there is no last known location or the pin lacks valid
            // coordinates.
            val distance = if (currentLocation != null && tripItem.hasValidCoordinates()) {
                currentLocation.distanceTo(tripItem.getAndroidLocation()).toDouble()
            } else 0.0
            items += PinTitleItem(
                    title = tripItem.getStringData(PlaceListItemDataType.NAME) ?: "",
                    distanceMeters = distance
            )
            items += VerticalFullBleedDivider()
            // pinIconsItem is a field, so its pin type is updated in place and the same object is
            // added on each refresh.
            pinIconsItem.setPinType(pinType)
            items += pinIconsItem
            // When a banner is present, a divider goes above it and regular padding goes above and
            // below it.
            bannerItem?.let { bannerItem ->
                items += VerticalFullBleedDivider()
                val paddingTopPx = context.dimensionPx(R.dimen.padding_regular)
                items += VerticalSpaceItem(paddingTopPx)
                items += bannerItem
                val paddingBottomPx = context.dimensionPx(R.dimen.padding_regular)
                items += VerticalSpaceItem(paddingBottomPx)
            }
            val address = tripItem.getStringData(PlaceListItemDataType.ADDRESS)
            items += VerticalFullBleedDivider()
            items += FactContactItem(Fact().apply {
                typeId = FactType.ADDRESS.id
                typeName = context.getString(R.string.common_address)
                // A null or empty address shows the hint text, so a pin item always gets an
                // address row.
                value = if (address.isNullOrEmpty()) context.getString(R.string.pin_detail_hint_address) else address
            })
            // The maps link and the elnevia row need valid coordinates. A null reverse-geocode
            // result adds no row.
            if (tripItem.hasValidCoordinates()) {
                items += VerticalFullBleedDivider()
                items += PinDetailFragmentB.GOOGLE_MAPS_LINK_ITEM
                items += VerticalFullBleedDivider()
                ElneViaSdkManager.getInstance().reverseGeocode(tripItem.getAndroidLocation())?.let { location ->
                    items += location
                }
            }
            items += VerticalFullBleedDivider()
            items += PinNoteItem(tripItem.getStringData(PlaceListItemDataType.NOTES) ?: "")
            // A snapshot is requested only while no path is stored, so the header binds whatever
            // path is current, which may be empty.
            if (mapSnapshotPath.isEmpty()) loadMapSnapshotAsync(context, tripItem)
        }
        // UI binding is scheduled only while the view still exists.
        if (!isViewDestroyed) {
            launch(UI) {
                val mapIcon = MapIcon.getForCustomPin(pinType)
                // The parent list's color, when present, takes priority over the icon's default
                // color resource.
                mapItemPlugin.onBindHolder(
                        holder = mapItemHolder,
                        item = MapSnapshotItem(
                                snapshotFilePath = mapSnapshotPath,
                                backgroundTintColor = context.color(MapIcon.getBackgroundColorResId(false)),
                                iconTintColor = parentPlaceList?.color ?: context.color(mapIcon.getDefaultIconColorResId(false)),
                                mapIcon = mapIcon
                        )
                )
                onAddedToTripCountChange()
                title = tripItem?.getStringData(PlaceListItemDataType.NAME) ?: ""
                // The whole adapter list is replaced and redrawn.
                adapter.data = items
                adapter.notifyDataSetChanged()
                // The tripPanel null check makes the panel get created once, and its callback
                // reruns onAddedToTripCountChange.
                if (tripItemId != null && tripItem != null && tripPanel == null) {
                    tripPanel = TripManagementPanel(guide, PlaceListItemIdPredicate(tripItemId), SimplePlaceListItemProvider(tripItem!!), tripPanelView, Runnable { onAddedToTripCountChange() })
                    tripPanelView.findViewById<View>(R.id.shadow1)?.visibility = View.GONE
                    tripPanelView.findViewById<View>(R.id.shadow2)?.visibility = View.GONE
                    // Both shadows are hidden, and the panel's list is set to match its parent's
                    // height with nested scrolling on.
                    val recyclerView = tripPanelView.findViewById<RecyclerView>(R.id.recycler_view)
                    recyclerView.layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
                    recyclerView.requestLayout()
                    recyclerView.isNestedScrollingEnabled = true
                    tripPanel!!.show()
                }
                // The options menu is refreshed only while userVisibleHint is set.
                if (userVisibleHint) activity!!.invalidateOptionsMenu()
            }
        }
    }
}
