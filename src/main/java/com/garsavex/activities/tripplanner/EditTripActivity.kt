package com.garsavex.activities.tripplanner

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListData
import com.garsavex.models.PlaceListDataType

import java.io.Serializable
import java.sql.SQLException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Edits a trip: its name and start date (saved with the save action), its number of days (a day
 * is added at the end or the last day removed) and deletes it.
 */
class EditTripActivity : AbstractFragmentActivity() {

    private lateinit var placeList: PlaceList
    private var startDate: Date? = null
    private var dayCount = 0

    private val nameView by lazy { findViewById<EditText>(R.id.trip_name)!! }
    private val startDateView by lazy { findViewById<Button>(R.id.trip_start_date)!! }
    private val dayCountView by lazy { findViewById<TextView>(R.id.trip_day_count)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_trip)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        placeList = intent.getSerializableExtra(KEY_PLACE_LIST) as PlaceList
        title = placeList.name ?: intent.getStringExtra(KEY_PLACE_LIST_FALLBACK_NAME)
        nameView.setText(placeList.name ?: intent.getStringExtra(KEY_PLACE_LIST_FALLBACK_NAME))

        startDateView.setOnClickListener { onStartDateTap() }
        findViewById<Button>(R.id.trip_add_day)!!.setOnClickListener { addDay() }
        findViewById<Button>(R.id.trip_remove_day)!!.setOnClickListener { removeLastDay() }
        findViewById<Button>(R.id.trip_delete)!!.setOnClickListener { deleteTrip() }

        load()
    }

    override fun shouldShowNavigationDrawer() = false

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_action_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            save()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun load(dayCountOnly: Boolean = false) = launch(ioContext) {
        val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val date = dbHelper.placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE)
        val days = TripPlannerDataHelper.getPlaceListDayCount(placeList)
        launch(UI) {
            if (isFinishing) return@launch
            if (!dayCountOnly) startDate = date
            dayCount = days
            showState()
        }
    }

    private fun showState() {
        startDateView.text = startDate?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) }
                ?: getString(R.string.trip_planner_set_dates)
        dayCountView.text = resources.getQuantityString(R.plurals.trip_planner_day_count, dayCount, dayCount)
    }

    private fun onStartDateTap() {
        val calendar = Calendar.getInstance().apply { startDate?.let { time = it } }
        DatePickerDialog(this, { _, year, month, day ->
            startDate = Calendar.getInstance().apply {
                clear()
                set(year, month, day)
            }.time
            // This screen is the one stage of the trip planner that sets it (0).
            AnalyticsManager.getInstance().logTripStartDateSet(0)
            showState()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun save() {
        val name = nameView.text.toString().trim()
        val date = startDate
        launch(ioContext) {
            val saved = try {
                val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
                if (name.isNotEmpty()) {
                    placeList.name = name
                    dbHelper.placeListDao.update(placeList)
                }
                if (date != null) {
                    // Stored as whole seconds, as the trip's other dates.
                    dbHelper.placeListDataDao.createOrUpdate(PlaceListData(placeList, PlaceListDataType.TRIP_START_DATE,
                            (date.time / 1000).toString()))
                }
                true
            } catch (e: SQLException) {
                TwLog.e(EditTripActivity::class.java, "Could not save trip $placeList", e)
                false
            }
            launch(UI) {
                if (isFinishing) return@launch
                if (saved) finish() else showGenericErrorToast()
            }
        }
    }

    private fun addDay() = launch(ioContext) {
        val added = TripPlannerDataHelper.addDayToPlaceList(placeList)
        launch(UI) { if (added) load(dayCountOnly = true) else showGenericErrorToast() }
    }

    /** Removes the last day together with its places; a trip keeps at least one day. */
    private fun removeLastDay() = launch(ioContext) {
        val mappings = DBHelperFactory.getHelper(DatabaseType.CORE).placeListToPlaceListItemDao
                .getPlaceListItemMappingsOrdered(placeList)
        val lastSeparator = mappings.indexOfLast { it.placeListItem.isSeparator }
        val separatorCount = mappings.count { it.placeListItem.isSeparator }
        if (separatorCount <= 1) return@launch
        val removed = TripPlannerDataHelper.removeDay(mappings.subList(lastSeparator, mappings.size).toList())
        launch(UI) { if (removed) load(dayCountOnly = true) else showGenericErrorToast() }
    }

    private fun deleteTrip() = launch(ioContext) {
        val deleted = TripPlannerDataHelper.setDeleted(placeList)
        launch(UI) { if (deleted) finish() else showGenericErrorToast() }
    }

    companion object {
        private const val KEY_PLACE_LIST = "PLACE_LIST"
        private const val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"

        @JvmStatic
        fun newIntent(placeList: PlaceList, fallbackName: String, context: Context?): Intent =
                Intent(context, EditTripActivity::class.java)
                        .putExtra(KEY_PLACE_LIST, placeList as Serializable)
                        .putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
    }
}
