package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.MapActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.extensions.android.fragment.color
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType

import de.greenrobot.event.EventBus

import java.io.Serializable
import java.util.Date

import kotlinx.coroutines.experimental.launch

/**
 * The overview of a trip: its date range and its days. A day opens its day screen
 * ([DayOverviewFragment]); a day's hotel home base offers its booking; pull-to-refresh syncs the
 * trips.
 */
class TripOverviewFragment : AbstractFragment() {

    override val contentViewResourceId: Int = R.layout.fragment_trip_overview

    val guide: Guide by lazy { arguments!!.getSerializable(KEY_GUIDE) as Guide }

    val fallbackName: String by lazy { arguments!!.getString(KEY_PLACE_LIST_FALLBACK_NAME) ?: "" }

    lateinit var placeList: PlaceList

    var startDate: Date? = null
    var bookingEndDate: Date? = null
    var itemsWithCoordinates = 0

    private val dayPlugin by lazy {
        TripDayCardPlugin(TripDayCardPlugin.TripDayCardMode.TRIP_OVERVIEW, placeList.color,
                onHomeBaseTap = { onHomeBaseTap(it) },
                onDayTap = { onDayTap(it) })
    }

    private val adapter by lazy {
        RecyclerViewItemPluginAdapter(activity!!, TripDateRangeCardPlugin { onDateRangeTap() }, dayPlugin)
    }

    private val swipeRefreshLayout: SwipeRefreshLayout by lazy {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.apply {
            setColorSchemeColors(color(R.color.color_accent))
            setOnRefreshListener(TripOverviewFragmentRefreshListener(this@TripOverviewFragment::onSync))
            isEnabled = resources.getBoolean(R.bool.enable_trip_sync)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        placeList = (savedInstanceState?.getSerializable(KEY_PLACE_LIST)
                ?: arguments!!.getSerializable(KEY_PLACE_LIST)) as PlaceList
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        notifyRefreshed()
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@TripOverviewFragment.adapter
        }
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_PLACE_LIST, placeList)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Edits made on the day screens show up when coming back.
        refreshList()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (itemsWithCoordinates > 0) inflater?.inflate(R.menu.menu_action_map, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId != R.id.action_map) return false

        // The whole trip on the map: no day ids limit it.
        val intent = Intent(activity, MapActivity::class.java)
        intent.putExtra("current_guide", guide as Serializable)
        intent.putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                .setTripFilterOptions(HashSet(listOf(TripFilterOption(placeList.placeListId, placeList.isMyPinsList, emptyList()))))
                .build() as Serializable)
        startActivity(intent)
        return true
    }

    fun refreshList() = launch(ioContext) { refreshListData() }

    /** The trip was deleted: the screen closes. */
    fun notifyTripMissing() {
        finish()
    }

    /** The trip was re-read: its name and colour are shown. */
    fun notifyRefreshed() {
        title = placeList.name ?: fallbackName
        primaryColor = placeList.color
        dayPlugin.color = placeList.color
        activity?.invalidateOptionsMenu()
    }

    /** Shows the date range card and the days. */
    fun showTripList(list: List<Any>) {
        view?.findViewById<View>(R.id.loading_indicator)?.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
        adapter.setData(list)
        adapter.notifyDataSetChanged()
        activity?.invalidateOptionsMenu()
    }

    private fun onDayTap(day: TripDay) {
        startActivity(SingleFragmentActivity.newIntent(activity!!, DayOverviewFragment::class.java,
                DayOverviewFragment.newIntent(day, placeList, fallbackName, guide)))
    }

    /** A hotel home base offers its booking; a day without one opens the day, to choose one there. */
    private fun onHomeBaseTap(day: TripDay) {
        val homeBase = day.homeBase?.placeListItem
        if (homeBase == null || homeBase.type != PlaceListItemType.GARSAVEX_LOCATION) {
            onDayTap(day)
            return
        }
        val locationId = homeBase.getIntData(PlaceListItemDataType.LOCATION_ID) ?: return
        if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            launch(ioContext) { showBookingDialog(locationId) }
        }
    }

    private fun onDateRangeTap() {
        startActivity(EditTripActivity.newIntent(placeList, fallbackName, activity))
    }

    private fun onSync() {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        val userId = UserAccountManager.getInstance().signedInUserId
        if (userId == 0L) {
            startActivity(AccountActivity.newIntroIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync)))
            swipeRefreshLayout.isRefreshing = false
            return
        }
        swipeRefreshLayout.isRefreshing = true
        TripPlannerDataHelper.syncTripsAsync(userId, false, applicationContext, language, false)
    }

    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        refreshList()
    }

    fun onEventMainThread(event: TripSyncFailedEvent) {
        swipeRefreshLayout.isRefreshing = false
        val message = event.errorMessage
        if (message != null && message.isNotEmpty()) dialogManager.showInfo(message) else showGenericErrorToast()
    }

    companion object {
        private const val KEY_PLACE_LIST = "PLACE_LIST"
        private const val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"
        private const val KEY_GUIDE = "GUIDE"

        /** The extras that the fragment takes as its arguments. */
        @JvmStatic
        fun newExtras(placeList: PlaceList, fallbackName: String, guide: Guide): Intent = Intent().apply {
            putExtra(KEY_PLACE_LIST, placeList as Serializable)
            putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
            putExtra(KEY_GUIDE, guide as Serializable)
        }
    }
}
