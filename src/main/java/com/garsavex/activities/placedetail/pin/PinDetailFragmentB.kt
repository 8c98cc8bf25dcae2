/*
 * Shows one saved pin as a page of a place-detail pager: a map snapshot header, a recycler list
 * assembled from item plugins, and one reusable bottom sheet for editing the title, note or
 * address. Guide, parent list and limited mode are read once, lazily, from saved state or
 * arguments, and the pin id comes from loadTripItemId. Saves and pin-icon changes all pass through
 * the shared updatingDb flag and run as helper tasks on an IO context. The container must be set
 * through setPlaceDetailPager before any handler opens a sheet. The banner presenter is created in
 * onViewCreated, and the start, stop and visibility callbacks use it after that.
 */
package com.garsavex.activities.placedetail.pin

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.MapSnapshotItem
import com.garsavex.activities.placedetail.MapSnapshotItemPlugin
import com.garsavex.activities.placedetail.PlaceDetailBottomSheetSpec
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.placedetail.PlaceDetailPage
import com.garsavex.activities.placedetail.PlaceDetailPageContainer
import com.garsavex.activities.placedetail.PlaceHeaderItemPlugin
import com.garsavex.activities.placedetail.PlaceElneViaItemPlugin
import com.garsavex.activities.placedetail.poi.BannerAdItem
import com.garsavex.activities.placedetail.poi.BannerAdItemPlugin
import com.garsavex.activities.placedetail.poi.ContactItem
import com.garsavex.activities.placedetail.poi.ContactItemPlugin
import com.garsavex.activities.placedetail.poi.FactContactItem
import com.garsavex.activities.placedetail.poi.GoogleMapsLinkItem
import com.garsavex.activities.tripplanner.TripManagementPanel
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.adapters.SimpleItemPlugin
import com.garsavex.ads.BannerAd
import com.garsavex.ads.SimpleBannerAdPresenter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.toClipboard
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.PermissionHelper
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.location.LocationManager
import com.garsavex.location.LocationRequiredDialog
import com.garsavex.location.ElneViaAddress
import com.garsavex.map.GoogleMapsUniversalLinker
import com.garsavex.models.FactType
import com.garsavex.models.Guide
import com.garsavex.models.PlaceItemPinType
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.view.BadgedActionView
import com.garsavex.view.VerticalFullBleedDividerPlugin
import com.garsavex.view.VerticalInsetDividerPlugin
import com.garsavex.view.VerticalSpaceItemPlugin

import java.sql.SQLException
import java.util.UUID

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Acts as a PlaceDetailPage, so the container can ask it for a header view, a FAB icon, FAB
 * clicks, a bottom sheet and whether data is loaded.
 */
class PinDetailFragmentB : AbstractFragment(), PlaceDetailPage {

    override val contentViewResourceId = R.layout.fragment_pin_detail_b

    /**
     * Sets whether the add-note menu action shows its badge when onCreateOptionsMenu runs.
     */
    internal var hasNote = false

    // read from the saved state first, then from the fragment arguments
    internal val guide: Guide by lazy {
        val state = savedInstanceState
        ((if (state != null && state.containsKey("GUIDE")) state.get("GUIDE")
        else arguments?.get("GUIDE")) as Guide?)!!
    }

    /**
     * Unlike guide and limitedMode, this has no assertion, so it is null when neither bundle holds
     * the key.
     */
    internal val parentPlaceList: PlaceList? by lazy {
        val state = savedInstanceState
        (if (state != null && state.containsKey("PARENT_PLACE_LIST")) state.get("PARENT_PLACE_LIST")
        else arguments?.get("PARENT_PLACE_LIST")) as PlaceList?
    }

    /**
     * When true, onCreateOptionsMenu removes the manage-trips action; a missing value throws on
     * first access.
     */
    private val limitedMode: Boolean by lazy {
        val state = savedInstanceState
        ((if (state != null && state.containsKey("KEY_LIMITED_MODE")) state.get("KEY_LIMITED_MODE")
        else arguments?.get("KEY_LIMITED_MODE")) as Boolean?)!!
    }

    /**
     * Assigned only through setPlaceDetailPager; every handler that shows a bottom sheet fails if
     * that has not happened yet.
     */
    private lateinit var pageContainer: PlaceDetailPageContainer
    /**
     * Assigned in onViewCreated and used by onStart, onStop, setUserVisibleHint and onAdLoaded.
     */
    private lateinit var bannerPresenter: SimpleBannerAdPresenter

    internal val adapter: RecyclerViewItemPluginAdapter by lazy {
        // Building the adapter needs an attached activity; first access while detached throws.
        val context = activity ?: throw NullPointerException()
        // Each plugin renders one item type and routes its clicks to a handler on this fragment.
        // The ElneVia plugin is the same instance held in elneViaPlugin, so flipping its
        // showAddress changes what this adapter draws.
        RecyclerViewItemPluginAdapter(context,
                PinTitleItemPlugin(
                        DecorationHelper.getDefaultDistanceFormatter(),
                        { onTitleClick(it) }
                ),
                PinIconsItemPlugin(
                        color(R.color.color_accent),
                        { onIconClick(it) }
                ),
                VerticalFullBleedDividerPlugin(),
                VerticalSpaceItemPlugin(),
                VerticalInsetDividerPlugin(),
                PinNoteItemPlugin({ onNoteClick(it) }),
                elneViaPlugin,
                PlaceHeaderItemPlugin(),
                ContactItemPlugin({ onContactClick(it) }),
                BannerAdItemPlugin(),
                SimpleItemPlugin(GoogleMapsLinkItem::class.java, R.layout.google_maps_link_item,
                        true, { onGoogleMapsLinkClick(it) })
        )
    }

    /**
     * Null means there is no pin id, and onAddedToTripCountChange then only rebuilds the menu.
     */
    internal var tripItemId: UUID? = null
    private val recyclerView: RecyclerView
        // The lookup asserts that the view and its recycler view exist, so access must come in
        // onViewCreated or later.
        get() = view?.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity)
        }

    private val pinHeader: View by lazy {
        // Inflate using the fragment's root view as parent so the layout gets the correct width
        // but NOT the correct height, which we then fix.
        layoutInflater.inflate(R.layout.map_snapshot_item, view as ViewGroup, false).apply {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    internal val mapItemPlugin = MapSnapshotItemPlugin({ onMapSnapshotClick(it) })

    /**
     * Wraps the page header view, so the snapshot is bound into the header instead of into a list
     * row.
     */
    internal val mapItemHolder: MapSnapshotItemPlugin.MapSnapshotItemHolder by lazy {
        MapSnapshotItemPlugin.MapSnapshotItemHolder(pinHeader)
    }

    private val elneViaPlugin: PlaceElneViaItemPlugin by lazy {
        PlaceElneViaItemPlugin(false, { onElneViaAddressClick(it) })
    }

    /**
     * Holds the pin type shown by the icons row, starting at DEFAULT.
     */
    internal val pinIconsItem = PinIconsItem(PlaceItemPinType.DEFAULT)
    /**
     * Stays null until the first ad arrives; onAdLoaded uses that null to decide whether to
     * rebuild the list.
     */
    internal var bannerItem: BannerAdItem? = null
    internal var tripItem: PlaceListItem? = null
    /**
     * A count above zero turns on the badge of the manage-trips action.
     */
    internal var addedToTripCount = 0
    internal var tripPanel: TripManagementPanel? = null
    /**
     * Shared by the title, note, address and icon saves, so only one write runs at a time and
     * other taps are dropped meanwhile.
     */
    internal var updatingDb = false

    /**
     * Inflated against the content view without attaching it; the manage-trips action shows it as
     * a bottom sheet.
     */
    internal val tripPanelView: ViewGroup by lazy {
        val container = mContentView as ViewGroup

        layoutInflater.inflate(R.layout.place_detail_trip_management_bottom_sheet, container,
                false) as ViewGroup
    }

    /**
     * One view serves the title, note and address editors. Each opener rewrites its heading, text
     * and save listener before showing it, so the most recently opened editor decides what Save
     * does.
     */
    private val editTextView: View by lazy {
        val container = view as ViewGroup
        layoutInflater.inflate(R.layout.pin_edit_text_view, container, false)
    }

    private val permissionHelper: PermissionHelper by lazy {
        PermissionHelper()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the fragment's menu callbacks are not called, and the trip and note actions
        // never appear.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is attached before refreshList runs, so the first build has somewhere to go.
        recyclerView.adapter = adapter

        // onAdLoaded receives each loaded ad and adds it to the list.
        bannerPresenter = SimpleBannerAdPresenter(activity, guide, null, false, false, 15000L,
                { onAdLoaded(it) })

        refreshList()
    }

    /**
     * Loads the map snapshot of the pin into the header.
     */
    internal fun loadMapSnapshotAsync(context: Context, tripItem: PlaceListItem) {
        if (!tripItem.hasValidCoordinates()) {
            // the place lacks coordinates and thus can't have a snapshot
            return
        }

        // The helper stores the path and refreshes the list once the thumbnail is loaded.
        launch(UI) {
            // The task is handed the fragment itself, which lets it write mapSnapshotPath and
            // update the list.
            PinDetailFragmentBLoadMapSnapshotAsync(this@PinDetailFragmentB).execute(context, tripItem)
        }
    }

    private fun onMapSnapshotClick(item: MapSnapshotItem) {
        // The tapped item is ignored; a tap on the snapshot opens the map without a route, while
        // the FAB asks for a route.
        showOnMap(route = false)
    }

    internal var mapSnapshotPath = ""

    internal fun onTitleClick(item: PinTitleItem) {
        // Fills the shared editor with the current title and puts the cursor at its end, so "Cafe"
        // gives selection 4. Save reads the field at click time, not the initial title.
        val text = editTextView.findViewById<EditText>(R.id.text)
        editTextView.findViewById<TextView>(R.id.title).setText(R.string.common_add_name)
        text.setText(item.title)
        text.setSelection(item.title.length)
        editTextView.findViewById<View>(R.id.action_save).setOnClickListener { onSaveTitleClick(text.text.toString()) }
        pageContainer.showBottomSheet(
                PlaceDetailBottomSheetSpec(editTextView,
                        editTextView.findViewById<View>(R.id.full_container), null),
                this)
        // The keyboard request is posted with a delay, after the sheet has been asked to show,
        // rather than made at once.
        editTextView.post(1000) {
            showSoftTouchKeyboard(this.editTextView.findViewById<View>(R.id.text))
        }
    }

    private fun onSaveTitleClick(title: String) {
        if (updatingDb) {
            // already updating
            return
        }

        // This flag drops every later save, icon changes included, until this write finishes. The
        // task clears it, closes the sheet and reloads the list.
        updatingDb = true
        launch(ioContext) {
            SaveTitleTask(this@PinDetailFragmentB, title).execute()
        }
    }

    internal fun onNoteClick(item: PinNoteItem) {
        // The same editor flow as the title, with the pin's notes as the text and a save that goes
        // to SaveNoteTask.
        val text = editTextView.findViewById<EditText>(R.id.text)
        editTextView.findViewById<TextView>(R.id.title).setText(R.string.pin_detail_notes_section_hint)
        text.setText(item.notes)
        text.setSelection(item.notes.length)
        editTextView.findViewById<View>(R.id.action_save).setOnClickListener { onSaveNoteClick(text.text.toString()) }
        pageContainer.showBottomSheet(
                PlaceDetailBottomSheetSpec(editTextView,
                        editTextView.findViewById<View>(R.id.full_container), null),
                this)
        editTextView.post(1000) {
            showSoftTouchKeyboard(this.editTextView.findViewById<View>(R.id.text))
        }
    }

    private fun onSaveNoteClick(note: String) {
        if (updatingDb) {
            // already updating
            return
        }

        // The note save uses the same flag as the title save; SaveNoteTask is given this fragment
        // so it can clear the flag.
        updatingDb = true
        launch(ioContext) {
            SaveNoteTask(this@PinDetailFragmentB, note).execute()
        }
    }

    internal fun onContactClick(item: ContactItem) {
        // Only a FactContactItem whose fact type is ADDRESS opens the address editor. Every other
        // contact, including other fact types, ends in the generic error toast.
        if (item is FactContactItem) {
            when (item.fact.typeEnum) {
                FactType.ADDRESS -> {
                    // The editor gets the pin's ADDRESS string data, or empty text when tripItem
                    // is null.
                    onAddressClick(tripItem?.getStringData(PlaceListItemDataType.ADDRESS) ?: "")
                    return
                }
                else -> {
                }
            }
        }

        showGenericErrorToast()
    }

    private fun onAddressClick(address: String) {
        // The same editor flow again, with the address hint as heading and SaveAddressTask behind
        // Save.
        val text = editTextView.findViewById<EditText>(R.id.text)
        editTextView.findViewById<TextView>(R.id.title).setText(R.string.pin_detail_hint_address)
        text.setText(address)
        text.setSelection(address.length)
        editTextView.findViewById<View>(R.id.action_save).setOnClickListener { onSaveAddressClick(text.text.toString()) }
        pageContainer.showBottomSheet(
                PlaceDetailBottomSheetSpec(editTextView,
                        editTextView.findViewById<View>(R.id.full_container), null),
                this)
        editTextView.post(1000) {
            showSoftTouchKeyboard(this.editTextView.findViewById<View>(R.id.text))
        }
    }

    private fun onSaveAddressClick(address: String) {
        if (updatingDb) {
            // already updating
            return
        }

        // This is the third save sharing the flag, so an address save waits out a running title,
        // note or icon write.
        updatingDb = true
        launch(ioContext) {
            SaveAddressTask(this@PinDetailFragmentB, address).execute()
        }
    }

    /**
     * Opens directions when the user's location is inside the guide and a plain search otherwise;
     * both need a loaded tripItem and an attached activity.
     */
    internal fun onGoogleMapsLinkClick(item: GoogleMapsLinkItem) {
        AnalyticsManager.getInstance().logExternalMapsLinkClicked("pin")
        if (LocationManager.getInstance().isUserLocationInGuide(guide)) {
            GoogleMapsUniversalLinker.showDirections(tripItem!!.androidLocation, activity!!)
        } else {
            GoogleMapsUniversalLinker.search(tripItem!!.androidLocation, activity!!)
        }
    }

    internal fun onElneViaAddressClick(item: ElneViaAddress) {
        // Every tap copies the words to the clipboard, but showAddress only ever goes from false
        // to true, so only the first tap redraws the list.
        val expanded = elneViaPlugin.showAddress
        context!!.toClipboard("ElneVia", item.words)
        elneViaPlugin.showAddress = true

        // only need to call notify if we're toggling expansion
        if (!expanded) {
            adapter.notifyDataSetChanged()
        }
    }

    internal fun onIconClick(type: PlaceItemPinType) {
        if (updatingDb) {
            // already updating
            return
        }

        // A pin-type change counts as a database write and shares the save guard; .let { } drops
        // the returned job.
        updatingDb = true
        launch(ioContext) {
            PinDetailFragmentBOnIconClickCoroutine(this@PinDetailFragmentB, type).execute()
        }.let { }
    }

    internal fun onAddedToTripCountChange() {
        // The task can finish after the view is gone, and then there is no menu left to update.
        if (isViewDestroyed) {
            return
        }

        // The count is computed by the helper, which also rebuilds the menu.
        if (tripItemId == null) {
            launch(UI) { activity?.invalidateOptionsMenu() }.let { }
        } else {
            launch(UI) { PinDetailFragmentBOnAddedToTripCountChangeCoroutine(this@PinDetailFragmentB).execute() }.let { }
        }
    }

    override fun onStart() {
        super.onStart()

        // A page that the pager is not showing does not rotate ads, rebuild its list or log a
        // screen view here; setUserVisibleHint handles it when it becomes visible.
        if (userVisibleHint) {
            bannerPresenter.startAdRotation()
            refreshList()
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.PIN_DETAIL, activity)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_pin_detail_b, menu)

        val badgeColor = color(R.color.color_accent)
        val manageTripsItem = menu.findItem(R.id.action_manage_trips)
        // In limited mode the trip action is removed outright; otherwise its custom action view
        // gets its own click listener, because a click on an action view does not reach
        // onOptionsItemSelected by itself.
        if (limitedMode) {
            menu.removeItem(manageTripsItem.itemId)
        } else {
            (manageTripsItem?.actionView as BadgedActionView?)?.let { actionView ->
                actionView.setOnClickListener { _ -> onOptionsItemSelected(manageTripsItem) }
                actionView.setIconResId(R.drawable.ic_tw_suitcase_white_24dp)
                actionView.setBadgeColor(badgeColor)
                // A count of 0 hides the badge and any positive count shows it.
                actionView.setShowBadge(addedToTripCount > 0)
            }
        }

        val addNoteItem = menu.findItem(R.id.action_add_note)
        (addNoteItem?.actionView as BadgedActionView?)?.let {
            it.setOnClickListener { _ -> onOptionsItemSelected(addNoteItem) }
            it.setIconResId(R.drawable.ic_note_add_white_shifted_up_24dp)
            it.setBadgeColor(badgeColor)
            it.setShowBadge(hasNote)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Manage trips opens the trip panel sheet. Add note opens the first PinNoteItem in the
        // list, and the click is consumed even when there is none.
        return when (item!!.itemId) {
            R.id.action_manage_trips -> {
                pageContainer.showBottomSheet(
                        PlaceDetailBottomSheetSpec(tripPanelView, tripPanelView),
                        this)
                true
            }
            R.id.action_add_note -> {
                val note = adapter.items.filterIsInstance<PinNoteItem>().firstOrNull()
                if (note != null) {
                    onNoteClick(note)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The pager can call this before the fragment is attached; at that point the presenter
        // from onViewCreated is not there to start or stop.
        if (!isAdded) {
            // fragment isn't added yet
            return
        }

        if (isVisibleToUser) {
            bannerPresenter.startAdRotation()
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.PIN_DETAIL, activity)
        } else {
            bannerPresenter.stopAdRotation()
        }
    }

    override fun onStop() {
        // Rotation stops before the base class stops, so no rotation outlives the visible
        // lifecycle.
        bannerPresenter.stopAdRotation()
        super.onStop()
    }

    override fun setPlaceDetailPager(pageContainer: PlaceDetailPageContainer) {
        this.pageContainer = pageContainer
    }

    /**
     * The container places the lazily inflated map header; the snapshot holder binds into this
     * same view.
     */
    override fun getHeaderView() = pinHeader

    override fun getFabIconResId() = R.drawable.ic_directions_white_24dp

    override fun onFabClick() {
        // Returns early when permission is missing; the retry comes from
        // onRequestPermissionsResult once permission is granted.
        if (!permissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.permission_rationale_location),
                getString(R.string.error_location_unknown),
                this)) {
            return
        }

        val locationManager = LocationManager.getInstance()
        if (locationManager.lastKnownLocation == null) {
            // try again now if the user made location services available
            LocationRequiredDialog(locationManager, activity, null).checkLocationAvailability(true, false, Runnable { onFabClick() })
            return
        }

        showOnMap(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An invalid result means the request was not this fragment's location request, so it is
        // ignored.
        val result = permissionHelper.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this)
        if (!result.isValid) {
            return
        }
        if (result.isGranted) {
            // update location status
            LocationManager.getInstance().lastKnownLocation
            // try again
            onFabClick()
        }

        // Logging is skipped only when the request was denied, no rationale was shown and
        // never-ask-again was checked.
        if (result.isGranted || result.isPermissionRationaleShown || !result.isDontAskAgainChecked) {
            // only log if user isn't checking "never ask again"
            AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION,
                    "PLACE_DETAIL", "ROUTE",
                    result.isGranted)
        }
    }

    private fun onAdLoaded(ad: BannerAd) {
        // Every load replaces the item with the newest ad, but only the first one rebuilds the
        // list.
        val wasNull = bannerItem == null
        bannerItem = BannerAdItem(ad, bannerPresenter)

        if (wasNull) {
            // no ad was shown yet, so rebuild the list to add it
            refreshList()
        }
    }

    /**
     * The data counts as loaded once the adapter holds at least one item.
     */
    override fun isDataLoaded() = adapter.itemCount > 0

    /**
     * The page keeps no standing bottom sheet; its sheets are opened on demand through
     * pageContainer.
     */
    override fun getBottomSheet(): PlaceDetailBottomSheetSpec? {
        return null
    }

    @Throws(SQLException::class)
    internal fun getTripItem(id: UUID?): PlaceListItem? {
        // A null id returns null without touching the database; otherwise the core database is
        // queried by primary key, and its SQLException passes to the caller.
        return if (id == null) {
            null
        } else
            DBHelperFactory.getHelper(DatabaseType.CORE).placeListItemDao.queryForId(id)
    }

    @JvmName("loadTripItemId") // the property tripItemId has the getter of this name
    internal fun getTripItemId(): UUID? {
        val state = savedInstanceState
        // The place detail item must be in saved state or arguments, or the !! throws. Data that
        // is not a UUID gives null instead of failing.
        val item = if (state != null && state.containsKey("FRAGMENT_PLACE_DETAIL_ITEM")) {
            state.get("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>?
        } else {
            arguments?.get("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>?
        }
        return item!!.data as? UUID
    }

    @Throws(SQLException::class)
    internal fun getAddedToTripCount(tripItemId: UUID?, guideId: Int,
                                     signedInUserId: Long): Int {
        // Pure delegation; the fragment keeps no count cache, and any SQLException reaches the
        // caller.
        return TripPlannerDataHelper.determineAddedToTripCount(tripItemId, guideId, signedInUserId)
    }

    override fun onNetworkStatusChanged(oldStatus: NetworkManagerInterface.Status?,
                                        newStatus: NetworkManagerInterface.Status?) {
        super.onNetworkStatusChanged(oldStatus, newStatus)

        // The list is rebuilt on reconnect only while the page is added, visible and has a live
        // view; other pages wait for onStart.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && !isViewDestroyed && isAdded && userVisibleHint) {
            // we are online now, so refresh the list
            refreshList()
        }
    }

    internal companion object {
        /**
         * The request code passed to checkAndRequest and checked again when the result comes back
         * in onRequestPermissionsResult.
         */
        const val PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 1
        /**
         * One shared instance, built once for the companion object.
         */
        val GOOGLE_MAPS_LINK_ITEM = GoogleMapsLinkItem()
    }
}
