package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.Button

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListType

import java.io.Serializable
import java.sql.SQLException

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * The trip planner of a guide: the user's lists of the guide, each opening its trip overview (or
 * its places, for My Pins), and a button that creates a new trip.
 */
class TripPlannerStartActivity : AbstractFragmentActivity() {

    private lateinit var guide: Guide
    private var placeLists: List<PlaceList> = emptyList()

    private val adapter by lazy { RecyclerViewItemPluginAdapter(this, PlaceListCardPlugin { openTrip(it.placeList) }) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_planner_start)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        guide = intent.getSerializableExtra(KEY_GUIDE) as Guide
        title = getString(R.string.ssc_trip_planner_title)

        findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(this@TripPlannerStartActivity)
            adapter = this@TripPlannerStartActivity.adapter
        }
        findViewById<Button>(R.id.trip_create)!!.setOnClickListener { createTrip() }
    }

    override fun shouldShowNavigationDrawer() = false

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() = launch(ioContext) {
        val userId = UserAccountManager.getInstance().signedInUserId
        val lists = try {
            TripPlannerDataHelper.getAllPlaceLists(guide.guideId, userId)
        } catch (e: SQLException) {
            TwLog.e(TripPlannerStartActivity::class.java, "Could not load the trips of guide ${guide.guideId}", e)
            emptyList<PlaceList>()
        }
        val cards = CreatePlaceListCardModelsTask(lists, applicationContext).call()
        launch(UI) {
            if (isFinishing) return@launch
            placeLists = lists
            adapter.setData(cards.toList())
            adapter.notifyDataSetChanged()
        }
    }

    private fun openTrip(placeList: PlaceList) {
        UserSharedPreferences.get().setLastOpenedTrip(placeList.placeListId, UserAccountManager.getInstance().signedInUserId)
        val fallbackName = TripPlannerDataHelper.getNextPlaceListFallbackName(placeLists, this)
        startActivity(if (placeList.isMyPinsList)
            TripActivity.newIntent(placeList, fallbackName, guide, this)
        else
            TripOverviewActivity.newIntent(placeList, fallbackName, guide, this))
    }

    private fun createTrip() {
        val lists = placeLists
        val name = TripPlannerDataHelper.getNextPlaceListFallbackName(lists, this)
        launch(ioContext) {
            val created = try {
                TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, name,
                        TripPlannerDecorationHelper.getLeastUsedColor(lists), guide.guideId,
                        UserAccountManager.getInstance().signedInUserId, language, null, false)
            } catch (e: SQLException) {
                TwLog.e(TripPlannerStartActivity::class.java, "Could not create a trip", e)
                null
            }
            launch(UI) {
                if (isFinishing) return@launch
                if (created != null) openTrip(created) else showGenericErrorToast()
            }
        }
    }

    companion object {
        private const val KEY_GUIDE = "GUIDE"

        @JvmStatic
        fun newIntent(guide: Guide, context: Context): Intent =
                Intent(context, TripPlannerStartActivity::class.java).putExtra(KEY_GUIDE, guide as Serializable)
    }
}
