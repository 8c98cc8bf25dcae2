package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Guide
import com.garsavex.models.GuideLocation
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType

import java.io.Serializable

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Shows the places of a list that has no days, such as My Pins: a tap opens the place, the
 * options remove it from the list.
 */
class TripActivity : AbstractFragmentActivity() {

    private lateinit var placeList: PlaceList
    private lateinit var guide: Guide

    private val placeCardPlugin by lazy {
        TripPlaceCardPlugin(placeList.color, { onPlaceTap(it) }, { place, itemId -> onPlaceOptionTap(place, itemId) })
    }

    private val adapter by lazy { RecyclerViewItemPluginAdapter(this, placeCardPlugin) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        placeList = intent.getSerializableExtra(KEY_PLACE_LIST) as PlaceList
        guide = intent.getSerializableExtra(KEY_GUIDE) as Guide
        title = placeList.name ?: intent.getStringExtra(KEY_PLACE_LIST_FALLBACK_NAME)
        setPrimaryColor(placeList.color)

        findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(this@TripActivity)
            adapter = this@TripActivity.adapter
        }
    }

    override fun shouldShowNavigationDrawer() = false

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() = launch(ioContext) {
        val mappings = DBHelperFactory.getHelper(DatabaseType.CORE).placeListToPlaceListItemDao
                .getPlaceListItemMappingsOrdered(placeList)
                .filter { !it.placeListItem.isSeparator && !it.placeListItem.isUnknownType }
        val locationIds = mappings.mapNotNull { it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID) }
        val pois: Map<Int, GuideLocation> = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES).guideLocationDao
                .getForLocationIds(guide.guideId, language, locationIds)
                .associateBy { it.locationId }
        val places = mappings.map { TripPlace(it, pois[it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)], false) }
        launch(UI) {
            if (isFinishing) return@launch
            adapter.setData(places)
            adapter.notifyDataSetChanged()
        }
    }

    private fun onPlaceTap(place: TripPlace) {
        // Locations are opened once their guide entry is known; pins always.
        val shown = adapter.items.filterIsInstance<TripPlace>().filter {
            it.mapping.placeListItem.type == PlaceListItemType.PIN || it.poi != null
        }
        val index = shown.indexOf(place)
        if (index < 0) return
        val items = ArrayList<PlaceDetailItem<*>>(shown.map {
            if (it.poi != null) PlaceDetailItem.newItem(it.poi) else PlaceDetailItem.newItem(it.mapping.placeListItem)
        })
        startActivity(PlaceDetailActivity.newPlaceDetailIntent(this, guide, placeList, items, index, placeList.color, false))
    }

    private fun onPlaceOptionTap(place: TripPlace, itemId: Int) {
        if (itemId != R.id.action_remove) return
        launch(ioContext) {
            val removed = TripPlannerDataHelper.removeItemFromPlaceList(place.mapping.placeListItem, placeList, language)
            launch(UI) { if (removed) refresh() else showGenericErrorToast() }
        }
    }

    companion object {
        private const val KEY_PLACE_LIST = "PLACE_LIST"
        private const val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"
        private const val KEY_GUIDE = "GUIDE"

        @JvmStatic
        fun newIntent(placeList: PlaceList, fallbackName: String, guide: Guide, context: Context): Intent =
                Intent(context, TripActivity::class.java)
                        .putExtra(KEY_PLACE_LIST, placeList as Serializable)
                        .putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
                        .putExtra(KEY_GUIDE, guide as Serializable)
    }
}
