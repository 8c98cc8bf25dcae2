/*
 * Builds a panel, hidden at first, inside a parent view: a spinner of the guide's trips and a
 * four-column grid of that trip's days. Tapping a day adds the provider's item to that day, or
 * removes it if the day already holds a mapping that matches checkedPredicate. refresh() runs on
 * ioContext and loads the trips and their ordered mappings. It then groups the mappings into days
 * by separator and posts the result to the UI thread. The updating and refreshing flags are shared
 * between the tap path and the refresh path: a tap is dropped while either flag is set, and a
 * refresh is skipped while one is running. placeList holds the current trip and can be set by the
 * spinner or by refresh.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem
import com.garsavex.view.GridSpacingItemDecoration

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import java.util.UUID

/**
 * onChangeListener runs on the UI thread after a tap has changed the database, but only while root
 * is attached to a parent.
 */
class TripManagementPanel @JvmOverloads constructor(val guide:Guide, private val checkedPredicate: Predicate<PlaceListToPlaceListItem>, private val itemProvider: PlaceListItemProvider, parentView: ViewGroup, private val onChangeListener: Runnable? = null ) {
    /**
     * This context is used for the accent colour and when refresh has to create a new destination
     * list.
     */
    val appContext: Context = parentView.context.applicationContext
    private val dayAdapter: RecyclerViewItemPluginAdapter
    /**
     * Lazy: first access happens when dayAdapter is built in init.
     */
    private val dayPlugin by lazy { CheckableTripDayItemPlugin(checkedPredicate, appContext.color(R.color.color_accent), { day -> onDayTap(day) }) }
    private val root : ViewGroup
    private val tripSpinner: Spinner
    val tripAdapter: ArrayAdapter<PlaceList>
    /**
     * Set from the moment a tap is accepted until its database change is written, so further taps
     * are ignored in between.
     */
    var updating: Boolean = false
    /**
     * Set under the panel's lock when a refresh starts. It is cleared on the UI thread after the
     * views are updated, or straight away when root is detached.
     */
    private var refreshing : Boolean = false
    /**
     * The saved last-opened trip is restored only on the first refresh; later refreshes keep
     * whichever trip is current.
     */
    private var initialLoadingDone = false
    /**
     * Stays null until the first refresh picks, restores or creates a trip.
     */
    var placeList : PlaceList? = null

    val isShown get() = root.visibility == View.VISIBLE

    /**
     * The closed spinner and its drop-down draw rows the same way: each row takes the trip's
     * colour, and the selected row uses the medium font while the others use the regular font.
     */
    private class TripArrayAdapter(val spinner: Spinner) : ArrayAdapter<PlaceList>(spinner.context, R.layout.simple_spinner_item_light) {
        private val robotoMedium = ResourcesCompat.getFont(spinner.context, R.font.roboto_medium)
        private val robotoRegular = ResourcesCompat.getFont(spinner.context, R.font.roboto_regular)
        private val layoutInflater = LayoutInflater.from(context)!!

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?) = getView(position, convertView, parent)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?) : View {
            // A recycled row is reused when one is given; otherwise a new row is inflated.
            var textView = convertView as TextView?
            textView = textView ?: (layoutInflater.inflate(R.layout.trip_management_panel_spinner_item, parent, false) as TextView)
            val item = getItem(position)
            textView.text = item.name
            textView.setTextColor(item.color)
            textView.setTypeface(if(spinner.selectedItemPosition == position) robotoMedium else robotoRegular)

            return textView
        }

    }

    init {
        val context = parentView.context
        dayAdapter = RecyclerViewItemPluginAdapter(context, dayPlugin)

        root = LayoutInflater.from(context).inflate(R.layout.trip_management_panel, parentView, false) as ViewGroup
        root.visibility = View.GONE
        parentView.addView(root)

        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)!!
        val numColumns = 4

        val gridLayoutManager = GridLayoutManager(context, numColumns)
        // The adapter's span lookup lets some items take a different number of the four columns.
        gridLayoutManager.spanSizeLookup = dayAdapter.newSpanSizeLookup(numColumns)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(GridSpacingItemDecoration(numColumns, context.dimensionPx(R.dimen.padding_regular), false))
        recyclerView.adapter = dayAdapter
        recyclerView.isNestedScrollingEnabled = false

        tripSpinner = root.findViewById<Spinner>(R.id.trip_spinner)!!
        tripAdapter = TripArrayAdapter(tripSpinner)
        // When the user picks a trip it becomes current and the days are reloaded.
        tripSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                placeList = tripAdapter.getItem(position)
                refresh()
            }
        }
        tripSpinner.adapter = tripAdapter

        // First load, which also fills the spinner.
        refresh()
    }

    fun show() {
        root.visibility = View.VISIBLE
    }

    fun hide() {
        root.visibility = View.GONE
    }

    internal fun onDayTap(day: TripDay) {
        // The flag is set here, before the coroutine starts, so a second tap that arrives before
        // the coroutine begins is already dropped.
        if (!updating && !refreshing) {
            updating = true
            updateForDay(day)
        }
    }

    /**
     * If any item in the day matches the predicate, that mapping is removed from the day's
     * separator; otherwise the provider's item is added under that separator.
     */
    private fun updateForDay(day: TripDay): Job = launch(ioContext) {
        updating = true
        val matchingItem = day.items.firstOrNull {
            checkedPredicate.apply(it)
        }

        if (matchingItem != null) {
            TripPlannerDataHelper.removeMappingFromDay(matchingItem, day.separator)
        } else {
            TripPlannerDataHelper.addItemToDay(placeList, day.separator, itemProvider.getPlaceListItem())
        }

        // The flag is cleared before refresh is called so that the reload is not blocked by it.
        updating = false
        refresh()

        if (root.parent != null && onChangeListener != null) {
            launch(UI) {
                onChangeListener.run()
            }
        }
    }

    fun refresh(): Job = launch(ioContext) {
        // Locking on the panel means only one refresh runs at a time. A call made while one is
        // running returns without reloading anything.
        synchronized(this@TripManagementPanel) {
            if (refreshing)
                return@launch

            refreshing = true
        }

        val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val userAccountManager = UserAccountManager.getInstance()
        val currentUserId = userAccountManager.signedInUserId
        val guideId = guide.guideId
        val placeLists = dbHelper.placeListDao.getAllOrdered(guideId, currentUserId)

        val iterator = placeLists.iterator()
        val sharedPrefs = UserSharedPreferences.get()
        val lastOpenTripId = sharedPrefs.getLastOpenedTrip(currentUserId)
        while(iterator.hasNext()) {
            val placeList = iterator.next()
            // My-pins lists are taken out of the spinner's list entirely.
            if(placeList.isMyPinsList) {
                iterator.remove()
            } else {
                if(!initialLoadingDone && placeList.placeListId == lastOpenTripId) {
                    this@TripManagementPanel.placeList = placeList
                }
            }
        }
        initialLoadingDone = true

        // The current trip is kept if there is one. Otherwise a new destination list is created
        // when the user has no trips, or the first ordered trip is used.
        placeList = placeList ?:
            if (placeLists.isEmpty()) {
                // We know that we've not previously created a trip. Create one, and make it visible
                // through the trip spinner and on screen.
                TripPlannerDataHelper.createMyDestinationList(guideId, currentUserId, guide.name, guide.language, appContext, false)
            } else {
                placeLists.first()
            }

        // Saves the chosen trip so the first refresh next time restores it.
        sharedPrefs.setLastOpenedTrip(placeList!!.placeListId, currentUserId)

        // Move the current trip to the front of the list.
        placeLists.remove(placeList)
        placeLists.add(0, placeList)

        val mappingsAndSeparators = dbHelper.placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)

        val nonSepLookup = HashMap<UUID, PlaceListToPlaceListItem>()
        var timestampItemToItems = mutableMapOf<PlaceListToPlaceListItem, List<PlaceListToPlaceListItem>>()

        // Marks the end of the slice owned by the separator met next, walking backwards. It starts
        // at the list size.
        var nextSeparatorIndex = mappingsAndSeparators.size
        val tripStartDate = dbHelper.placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE)
        // For example, with [S0, a, b, S1, c]: c goes into the lookup, S1 at index 3 gets
        // subList(4,5) = [c], then b and a go into the lookup, and S0 gets subList(1,3) = [a,b].
        // Items before the first separator belong to no day. Unknown-type items stay in the day
        // slices but are left out of the lookup.
        mappingsAndSeparators.listIterator(mappingsAndSeparators.size).let { listIter ->

            while (listIter.hasPrevious()) {
                val mappingItem = listIter.previous()

                // After previous(), nextIndex() is the index of the element just returned.
                val index = listIter.nextIndex()
                if (mappingItem.placeListItem.isSeparator) {
                    timestampItemToItems.put(mappingItem,
                            if ((index + 1) < nextSeparatorIndex) {
                                mappingsAndSeparators.subList(index + 1, nextSeparatorIndex).toList()
                            } else {
                                listOf()
                            })
                    nextSeparatorIndex = index
                } else if (!mappingItem.placeListItem.isUnknownType) {
                    // The lookup serves only to resolve each day's home-base mapping by its UUID.
                    nonSepLookup.put(mappingItem.placeListToPlaceListItemId, mappingItem)
                }
            }
        }

        val filteredItems = ArrayList<Any>()
        // Keys were inserted last separator first, so reversing gives list order. Day 3 (index 2)
        // is dated two calendar days after tripStartDate.
        filteredItems.addAll(
                timestampItemToItems.keys.reversed()
                        .mapIndexed { index, mappingItem ->
                            TripDay(
                                    index + 1,
                                    if (tripStartDate != null)
                                        tripStartDate.plusDays(index)
                                    else
                                        null,
                                    mappingItem,
                                    mappingItem.placeListItem.getUuidData(PlaceListItemDataType.HOME_BASE_ID)?.let { nonSepLookup[it] },
                                    timestampItemToItems[mappingItem]!!,
                                    false
                            )
                        })

        // Views are touched only while the panel is attached. A detached panel just releases the
        // refreshing flag.
        if (root.parent != null) {
            launch(UI) {
                // The day tint follows the current trip's colour, and the old tint is kept when
                // the trip has no colour.
                dayPlugin.color = placeList?.color ?: dayPlugin.color
                tripAdapter.clear()
                tripAdapter.addAll(placeLists)
                tripAdapter.notifyDataSetChanged()
                val onItemSelectedListener = tripSpinner.onItemSelectedListener
                // The listener is detached while the selection is set from code, so that
                // onItemSelected does not start another refresh.
                tripSpinner.onItemSelectedListener = null
                tripSpinner.setSelection(placeLists.indexOf(placeList), false)
                tripSpinner.onItemSelectedListener = onItemSelectedListener
                dayAdapter.setData(filteredItems)
                dayAdapter.notifyDataSetChanged()
                // Cleared only after the spinner and grid show the new data, so taps stay blocked
                // until then.
                refreshing = false
            }
        } else {
            refreshing = false
        }
    }
}
