/*
 * Shows one trip day as a grid of cards (a day card, place cards and a tour gallery card) that a
 * plugin adapter fills from the trip day and place list it was started with. The trip day, place
 * list, fallback name and guide are read from the saved state first and the arguments second. User
 * actions from the options menu, the FAB menu, the home-base dialog and drag-and-drop either start
 * other screens with request codes or run coroutines on ioContext. Picker results return through
 * onActivityResult and turn into those coroutines. Between onStart and onStop the fragment is
 * registered on EventBus and reacts to trip sync results.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.MapActivity
import com.garsavex.activities.TopLevelGuidePoiSearchActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.fragments.ToursFilteringFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.analytics.TourEventLabel
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.transitionSlideUp
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.SelectionHelper
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.helpers.filtering.LocationTypeFilterOption
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.LocationTypeLabel
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import com.garsavex.tutorial.TutorialBuilder
import com.garsavex.view.FabMenu
import com.garsavex.view.GridSpacingItemDecoration

import de.greenrobot.event.EventBus

import java.io.Serializable
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class DayOverviewFragment : AbstractFragment() {

    override val contentViewResourceId: Int = R.layout.fragment_day_overview

    /**
     * Prefers the saved state over the arguments when the saved state holds the key; the trailing
     * !! throws if neither bundle supplies a value.
     */
    val fallbackName: String by lazy {
        val state = savedInstanceState
        (if (state != null && state.containsKey(KEY_PLACE_LIST_FALLBACK_NAME)) {
            state[KEY_PLACE_LIST_FALLBACK_NAME] as String?
        } else {
            arguments?.get(KEY_PLACE_LIST_FALLBACK_NAME) as String?
        })!!
    }

    /**
     * Resolved like fallbackName: saved state first, then arguments, and a missing guide throws on
     * first access.
     */
    val guide: Guide by lazy {
        val state = savedInstanceState
        (if (state != null && state.containsKey(KEY_GUIDE)) {
            state[KEY_GUIDE] as Guide?
        } else {
            arguments?.get(KEY_GUIDE) as Guide?
        })!!
    }

    lateinit var fabMenu: FabMenu

    /**
     * The column count is read once and shared by the layout manager, the spacing decoration and
     * the span lookup so that all three agree.
     */
    val spanCount: Int by lazy {
        resources.getInteger(R.integer.full_width_grid_trip_planner_column_count)
    }

    private val gridLayoutManager by lazy {
        GridLayoutManager(activity, spanCount)
    }

    /**
     * Configured on first access, which requires the fragment's view to exist; attaching the
     * ItemTouchHelper here means drag reordering is in place as soon as the list is first used.
     */
    val recyclerView: RecyclerView by lazy {
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = gridLayoutManager
            addItemDecoration(GridSpacingItemDecoration(
                    spanCount,
                    dimensionPx(R.dimen.card_view_item_divider),
                    true))
            itemAnimator = DefaultItemAnimator()
            ItemTouchHelper(ItemTouchCallback()).attachToRecyclerView(this)
        }
    }

    /**
     * Pull-to-refresh calls onSync and is disabled entirely when the trip sync resource flag is
     * off.
     */
    internal val swipeRefreshLayout: SwipeRefreshLayout by lazy {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.apply {
            setColorSchemeColors(color(R.color.color_accent))
            setOnRefreshListener(this@DayOverviewFragment::onSync)
            isEnabled = resources.getBoolean(R.bool.enable_trip_sync)
        }
    }

    val loadingIndicator: View by lazy {
        view?.findViewById<View>(R.id.loading_indicator)!!
    }

    /**
     * Reads placeList.color when first created, so placeList must already be assigned;
     * onPlaceListUpdated assigns it before touching this plugin.
     */
    private val dayCardPlugin: TripDayCardPlugin by lazy {
        TripDayCardPlugin(TripDayCardPlugin.TripDayCardMode.DAY_OVERVIEW, placeList.color,
                onDateTap = {
                    onDateTap()
                },
                onHomeBaseTap = {
                    onHomeBaseTap(it)
                })
    }

    private val placeCardPlugin: TripPlaceCardPlugin by lazy {
        TripPlaceCardPlugin(placeList.color,
                {
                    onPlaceTap(it)
                },
                { place, itemId ->
                    onPlaceOptionTap(place, itemId)
                })
    }

    /**
     * The adapter owns the items list that the drag callback, onPlaceTap and loadTourTipsAsync
     * read and reorder.
     */
    val adapter: RecyclerViewItemPluginAdapter by lazy {
        RecyclerViewItemPluginAdapter(activity!!,
                dayCardPlugin,
                placeCardPlugin,
                TripTourGalleryCardPlugin({
                    onTourUpsellClick(it)
                },
                        {
                            onTourUpsellDismissClick(it)
                        }
                ))
    }

    /**
     * Filter that limits the hotel search in the home-base dialog to accommodation location types.
     */
    private val accommodationFilterOptions = PlaceFilterOptions.Builder()
            .setLocationTypeFilterOptions(LocationTypeLabel.ACCOMMODATION_LOCATION_TYPES
                    .map { LocationTypeFilterOption(it.id) }
                    .toSet())
            .build()

    lateinit var tripDay: TripDay
    lateinit var placeList: PlaceList
    internal var locationFilterOptions = PlaceFilterOptions.Builder().build()

    /**
     * The start date and booking end date are passed to the hotel search so it can offer matching
     * dates; both are null until set.
     */
    internal var startDate: Date? = null
    internal var bookingEndDate: Date? = null
    /**
     * A count above zero adds the map action to the options menu.
     */
    internal var itemsWithCoordinates = 0
    internal var tourTipsLoaded = false
    internal var tourTips: TripTourGalleryItem? = null

    /**
     * Set once the add-places tutorial is shown, so the optimize tutorial cannot appear in the
     * same fragment instance.
     */
    private var overlayShown = false
    /**
     * Remembers an optimize request made while signed out, so onResume can run it after the user
     * returns from the sign-in flow.
     */
    private var pendingOptimization = false

    /**
     * The FAB menu attaches to the host activity's root view, so the host layout must contain
     * SingleFragmentActivity_RootView or the !! throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootLayout = activity!!.findViewById<ViewGroup>(R.id.SingleFragmentActivity_RootView)!!
        fabMenu = FabMenu(rootLayout, R.menu.day_overview_fab_menu, ::onFabOptionTap)
        return mContentView
    }

    /**
     * Order matters here: onPlaceListUpdated must assign placeList before the adapter creates the
     * plugins that read its color, and the span lookup must be set before the adapter is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        tripDay = (if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TRIP_DAY)) {
            savedInstanceState[KEY_TRIP_DAY] as TripDay?
        } else {
            arguments?.get(KEY_TRIP_DAY) as TripDay?
        })!!

        val latestPlaceList = (if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PLACE_LIST)) {
            savedInstanceState[KEY_PLACE_LIST] as PlaceList?
        } else {
            arguments?.get(KEY_PLACE_LIST) as PlaceList?
        })!!
        onPlaceListUpdated(latestPlaceList)

        // The adapter decides how many columns each card spans out of spanCount.
        gridLayoutManager.spanSizeLookup = adapter.newSpanSizeLookup(spanCount)
        recyclerView.adapter = adapter

        val appContext = applicationContext
        val coverImagePath = PhotoManager.getGuideCoverImagePath(appContext, placeList.guideId)

        // The guide cover is loaded with a blur and cross-faded in behind the list.
        Glide.with(this)
                .load(coverImagePath)
                .apply(RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .transform(BlurTransformation(16))
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(coverImagePath))
                )
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // Once the cover is ready, the content view's background is removed after
                        // a one-second delay; returning false still lets Glide put the image into
                        // the view.
                        ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000)
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(this.view?.findViewById<ImageView>(R.id.guide_cover)!!)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // Optimize is offered only when the day has items and trip sync is enabled; map is offered
        // only when some items have coordinates.
        fun showOptimizeOption() = !tripDay.items.isEmpty() && resources.getBoolean(R.bool.enable_trip_sync)
        fun showMapOption() = itemsWithCoordinates > 0

        if (showOptimizeOption()) inflater?.inflate(R.menu.menu_action_optimize, menu)
        if (showMapOption()) inflater?.inflate(R.menu.menu_action_map, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Optimize needs a connection and a signed-in user (id 0 means signed out); a signed-out
        // user is sent to the sign-in intro and the request is parked in pendingOptimization, and
        // the click is logged whether or not a connection is available.
        when (item?.itemId) {
            R.id.action_optimize -> {
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    val accountManager = UserAccountManager.getInstance()
                    if (accountManager.signedInUserId == 0L) {
                        pendingOptimization = true
                        val intent = AccountActivity.newIntroIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
                        startActivity(intent)
                    } else {
                        optimizeDay()
                    }
                }

                AnalyticsManager.getInstance().logTripOptimizationClicked()
            }

            R.id.action_map -> {
                val intent = Intent(activity, MapActivity::class.java)

                // The map is filtered down to this day's separator entry within the place list.
                val placeListToPlaceListItemId = tripDay.separator.placeListToPlaceListItemId

                intent.putExtra("current_guide", guide as Serializable)
                intent.putExtra("key_place_filter_options", PlaceFilterOptions.Builder()
                        .setTripFilterOptions(HashSet(listOf(TripFilterOption(placeList.placeListId, placeList.isMyPinsList, listOf(placeListToPlaceListItemId)))))
                        .build() as Serializable)

                startActivity(intent)

            }

            else -> return false
        }

        return true
    }

    override fun onStart() {
        super.onStart()

        // Registration here and unregistration in onStop mean the onEventMainThread handlers
        // receive events only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    /**
     * The list is reloaded on every resume, and a parked optimize request is consumed exactly
     * once, running only if sign-in succeeded.
     */
    override fun onResume() {
        super.onResume()

        AnalyticsManager.getInstance().logScreenView(StaticScreenView.DAY_OVERVIEW, activity)
        refreshList()

        if (pendingOptimization) {
            pendingOptimization = false

            val accountManager = UserAccountManager.getInstance()
            if (accountManager.signedInUserId != 0L) {
                optimizeDay()
            }
        }
    }

    /**
     * Only RESULT_OK results are handled, and each branch assumes the result intent carries a
     * selection (the !! throws otherwise).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST -> {
                val selectionResult = SelectionHelper.fromResult<Int>(data!!)!!

                // An unchanged selection leaves the home base alone; an empty selection becomes
                // null, which clears it.
                if (selectionResult.preselected == selectionResult.selected) return

                val selectedPlaceId = selectionResult.selected
                        .takeIf { !it.isEmpty() }
                        ?.let { PlaceId(PlaceListItemType.GARSAVEX_LOCATION, it.first()) }

                updateHomeBase(selectedPlaceId)
            }

            REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP -> {
                val selectionResult = SelectionHelper.fromResult<PlaceId>(data!!)!!

                if (selectionResult.preselected == selectionResult.selected) return

                val selectedPlaceId = selectionResult.selected
                        .takeIf { !it.isEmpty() }
                        ?.first()

                updateHomeBase(selectedPlaceId)
            }

            REQUEST_CODE_SELECT_POIS_FROM_LIST -> {
                val selectionResult = SelectionHelper.fromResult<Int>(data!!)!!

                // Only newly selected places are added; places the user deselected are not removed
                // here.
                val addedLocations = selectionResult.getNewlySelected()
                        .map { PlaceId(PlaceListItemType.GARSAVEX_LOCATION, it) }

                addPois(addedLocations)
            }

            REQUEST_CODE_SELECT_POIS_FROM_MAP -> {
                val selectionResult = SelectionHelper.fromResult<PlaceId>(data!!)!!

                val updatedPlaceIds = selectionResult.getNewlySelected().toList()
                addPois(updatedPlaceIds)
            }
        }
    }

    /**
     * A back press first closes an open FAB menu and only then falls through to the default
     * handling.
     */
    override fun onBackPressed(): Boolean {
        if (fabMenu.menuShown) {
            fabMenu.toggleMenu()
            return true
        } else {
            return super.onBackPressed()
        }
    }


    /**
     * Drag-and-drop reordering of place cards: onMove reorders the adapter items on every step,
     * and the new order is persisted once, on drop, in onSelectedChanged.
     */
    private inner class ItemTouchCallback : ItemTouchHelper.Callback() {
        private var dragStartPositionCard = 0
        private var dragEndPositionCard = 0
        private var moved = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (viewHolder is TripPlaceCardPlugin.TripPlaceCardHolder && target is TripPlaceCardPlugin.TripPlaceCardHolder) {
                val initialPosition = viewHolder.adapterPosition
                dragEndPositionCard = target.adapterPosition

                val mutableItems = adapter.items
                // removeAt then add moves one item; e.g. items [X, A, B, C] moved from 1 to 3
                // become [X, B, C, A].
                mutableItems.add(dragEndPositionCard, mutableItems.removeAt(initialPosition))
                adapter.notifyItemMoved(initialPosition, dragEndPositionCard)
                moved = true
                return true
            }
            return false
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            when (actionState) {
                // The start position is captured when the drag begins; the end position comes from
                // the last onMove.
                ItemTouchHelper.ACTION_STATE_DRAG -> dragStartPositionCard = viewHolder!!.adapterPosition
                else -> if (moved && adapter.items.size - 1 > 1) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragStartPositionCard != dragEndPositionCard) {
                        moved = false
                        // f is +1 for a downward move or no move and -1 for an upward one, so
                        // moveUp is true only when the card ended above its start.
                        val f = if (dragEndPositionCard - dragStartPositionCard >= 0) 1.0 else -1.0
                        val indexI = Math.signum(f).toInt()
                        val moveUp = indexI == -1

                        // These are the positions of the cards that shifted to make room; e.g.
                        // start 2 and end 5 give 2..4 (moved down), while start 5 and end 2 give
                        // 3..5 (moved up), and their sequence numbers bound the range passed on.
                        val placeMovedDownstairsFrom = if (!moveUp) dragStartPositionCard else dragEndPositionCard + 1
                        val placeMovedDownstairsTo = if (!moveUp) dragEndPositionCard - 1 else dragStartPositionCard

                        // The casts require that the dropped card and both range ends are
                        // TripPlace items.
                        updateSequence(placeList.placeListId,
                                (adapter.items[dragEndPositionCard] as TripPlace).mapping.placeListToPlaceListItemId,
                                (adapter.items[placeMovedDownstairsFrom] as TripPlace).mapping.sequence,
                                (adapter.items[placeMovedDownstairsTo] as TripPlace).mapping.sequence,
                                moveUp)
                    }
                }
            }
        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            // A card being dragged is drawn slightly transparent and restored to full opacity
            // afterwards.
            viewHolder.itemView.alpha = if (isCurrentlyActive) 0.85f else 1f
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        /**
         * Swipe flags are always zero in getMovementFlags, so this is never reached.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
        }

        /**
         * Only place cards can be dragged, in all four directions; other cards cannot move at all.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            if (viewHolder !is TripPlaceCardPlugin.TripPlaceCardHolder)
                return makeMovementFlags(0, 0)

            return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0)
        }
    }

    /**
     * Returns the launched Job; the reload itself runs on ioContext.
     */
    internal fun refreshList() = launch(ioContext) { refreshListCoroutine() }

    /**
     * The flag is set before the launch, and the application context and language are captured on
     * the calling thread.
     */
    internal fun loadTourTipsAsync() {
        tourTipsLoaded = true

        val appContext = activity!!.applicationContext
        val language = language

        // Maps location id to POI for places that have one; for duplicate location ids,
        // associateBy keeps the last.
        val pois = adapter.items
                .asSequence()
                .filterIsInstance<TripPlace>()
                .mapNotNull { it.poi }
                .associateBy({ it.locationId }, { it })

        launch(UI) {
            loadTourTipsCoroutine(pois, appContext, language)
        }
    }

    /**
     * Anchored to the optimize action's view, so it does nothing when the menu has no such item;
     * it also needs at least five day items and the tutorial not shown before.
     */
    internal fun showOptimizationTutorialIfNeeded() {
        if (!isViewDestroyed && !isShowingTutorialOverlay() && !overlayShown) {
            val optimizeMenuItem = activity!!.findViewById<View?>(R.id.action_optimize)
            if (optimizeMenuItem == null) return

            val tutorial = TutorialBuilder.with(TUTORIAL_ID_OPTIMIZE_DAY)
                    .setMessageResId(R.string.trip_planner_optimize_day_tutorial)
                    .setDismissButtonLabelResId(R.string.dialog_ok)
                    .setDismissOnTapAnywhere(true)
                    .setTotalMaxDisplayCount(1)
                    .build()

            if (tripDay.items.size >= 5 && !wasTutorialDisplayed(tutorial)) {
                showTutorialOverlay(tutorial, optimizeMenuItem, null)
            }
        }
    }

    /**
     * Anchored to the FAB and shown at most once overall, as set by the max display count.
     */
    internal fun showAddPlacesTutorialIfNeeded() {
        if (!isViewDestroyed && !isShowingTutorialOverlay()) {
            val tutorial = TutorialBuilder.with(TUTORIAL_ID_ADD_PLACES)
                    .setMessageResId(R.string.trip_planner_add_places_to_day_tutorial)
                    .setDismissButtonLabelResId(R.string.dialog_ok)
                    .setDismissOnTapAnywhere(true)
                    .setTotalMaxDisplayCount(1)
                    .build()

            if (!wasTutorialDisplayed(tutorial)) {
                overlayShown = true
                showTutorialOverlay(tutorial, fabMenu.fab, null)
            }
        }
    }

    /**
     * Built on first use and then reused for every show and dismiss.
     */
    private val dayOptimizationUndoSnackBar: Snackbar by lazy { dayOptimizationUndoSnackBar() }

    /**
     * Offers undo only if an optimization time is stored, the separator was not modified after it
     * (a null modified date counts as earlier) and no more than 20 minutes have passed; e.g. 15
     * minutes after optimizing the bar shows, while at 25 minutes the stored time is reset to 0
     * and the bar is dismissed.
     */
    internal fun updateUndoOptimizationSnackBar() {
        val userPrefs = UserSharedPreferences.get()
        val dayOptimized = userPrefs.getLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId)

        if (dayOptimized != null
                && (tripDay.separator.modifiedDate?.compareTo(dayOptimized) ?: -1) <= 0
                && System.currentTimeMillis() - dayOptimized.time <= DAY_OPTIMIZATION_UNDO_TIMEOUT) {
            dayOptimizationUndoSnackBar.show()
            fabMenu.shiftForSnackbar()
        } else {
            userPrefs.setLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId, 0L)
            dayOptimizationUndoSnackBar.dismiss()
        }
    }

    /**
     * With no connection or no signed-in user the spinner is stopped at once; otherwise it keeps
     * spinning until a TripSync event reports the result.
     */
    internal fun onSync() {
        AnalyticsManager.getInstance().logTripPlannerPulledToRefresh()

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            swipeRefreshLayout.isRefreshing = false
            return
        }

        val accountManager = UserAccountManager.getInstance()
        if (accountManager.signedInUserId == 0L) {
            val intent = AccountActivity.newIntroIntent(activity, resources.getIntArray(R.array.account_intro_slide_order_for_trip_sync))
            startActivity(intent)
            swipeRefreshLayout.isRefreshing = false
            return
        }

        swipeRefreshLayout.isRefreshing = true

        val userId = UserAccountManager.getInstance().signedInUserId
        TripPlannerDataHelper.syncTripsAsync(userId, false, applicationContext, language, false)
    }

    /**
     * Only places with a loaded POI or pins go to the detail screen, so currentIndex is decreased
     * once for every place skipped before the tapped one; e.g. [A without POI, B, tapped C] gives
     * index 2 - 1 = 1.
     */
    internal fun onPlaceTap(place: TripPlace) {

        val items = adapter.items.filterIsInstance<TripPlace>()
        var currentIndex = items.indexOf(place)
        var placeDetailItems = ArrayList<PlaceDetailItem<*>>()
        items.forEachIndexed { index, tripPlace ->
            val placeListItem = tripPlace.mapping.placeListItem
            val shouldInclude = when (placeListItem.type) {
                PlaceListItemType.GARSAVEX_LOCATION -> tripPlace.poi != null
                PlaceListItemType.PIN -> true
                else -> false
            }
            if (shouldInclude) placeDetailItems.add(PlaceDetailItem.newItem(placeListItem))
            else if (index < items.indexOf(place)) currentIndex--
        }


        val intent = PlaceDetailActivity.newPlaceDetailIntent(
                activity,
                guide,
                placeList,
                placeDetailItems,
                currentIndex,
                placeList.color)
        startActivity(intent)
    }

    internal fun onPlaceOptionTap(place: TripPlace, itemId: Int) {
        when (itemId) {

            R.id.action_remove -> {
                // Removing the home base clears the home base instead of deleting the place.
                if (place.mapping == tripDay.homeBase)
                    updateHomeBase(null)
                else
                    onRemoveItem(place)
            }
        }
    }

    private fun onFabOptionTap(itemId: Int) {
        when (itemId) {
            R.id.action_list -> onAddPlaceFromSearch()
            R.id.action_map -> onAddPlaceFromMap()
        }
    }

    private fun onRemoveItem(place: TripPlace) = launch(ioContext) { removeItemCoroutine(place) }

    internal fun onDateTap() {
        val intent = EditTripActivity.newIntent(placeList, fallbackName, applicationContext)
        startActivity(intent)
    }

    /**
     * Orientation is locked while the dialog is open and unlocked when it is dismissed, whichever
     * button was used.
     */
    internal fun onHomeBaseTap(day: TripDay) {
        activity!!.lockOrientation()
        val questionDialog = dialogManager.showQuestion(getString(R.string.trip_planner_set_home_base), getString(R.string.trip_planner_home_base_description), getString(R.string.trip_planner_add_hotel), getString(R.string.dialog_cancel), getString(R.string.trip_planner_add_address))
        questionDialog.setOnClickListener { _, button ->
            when (button) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The hotel search is limited to accommodation types and the trip's dates, and
                    // it preselects the current home base so an unchanged pick returns early in
                    // onActivityResult.
                    val searchActivityIntent = TopLevelGuidePoiSearchActivity.newIntent(
                            guide,
                            guide.sscEquivalent,
                            "/${guide.guideId}/",
                            null,
                            accommodationFilterOptions,
                            null,
                            startDate,
                            bookingEndDate,
                            activity)

                    val guideLocationIds = linkedSetOf<Int>().apply {
                        // preselect the current home base
                        day.homeBase?.let { add(it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)) }
                    }

                    val selectionHelper = SelectionHelper(SelectionHelper.SELECTION_MODE_SINGLE, guideLocationIds, getString(R.string.trip_planner_no_home_base_selected_warning))
                    selectionHelper.addToIntent(searchActivityIntent)

                    startActivityForResult(searchActivityIntent, REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST)
                    activity!!.transitionSlideUp()
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                    val searchActivityIntent = Intent(activity, MapActivity::class.java).apply {
                        putExtra("current_guide", guide as Serializable)
                        putExtra("KEY_OPEN_LIMITED_DETAIL", true)
                    }

                    // The current home base is preselected as a PlaceId, using 0 when it has no
                    // location id.
                    val placeIds = linkedSetOf<PlaceId>().apply {
                        day.homeBase?.let { add(PlaceId(it.placeListItem.type, it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID) ?: 0, it.placeListItem.placeListItemId)) }
                    }

                    SelectionHelper(SelectionHelper.SELECTION_MODE_SINGLE, placeIds).addToIntent(searchActivityIntent)
                    startActivityForResult(searchActivityIntent, REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP)
                    activity!!.transitionSlideUp()

                }
            }
        }.setOnDismissListener {
            activity!!.unlockOrientation()
        }
    }

    internal fun onTourUpsellClick(item: TripTourUpsellItem) {
        val tour = item.tour

        // Without a connection nothing is logged and no booking page opens.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) return

        AnalyticsManager.getInstance().logTourBookingClicked(TourEventLabel.TRIP_DAY_TOUR, guide, tour)
        val intent = ActivityHelper.createExternalUrlIntent(ToursFilteringFragment.formatTourBookingUrl(tour.url, TourEventLabel.TRIP_DAY_TOUR, activity, language))
        startActivity(intent)
    }

    /**
     * Tour tips are switched off in preferences for this day only, then the list is reloaded.
     */
    internal fun onTourUpsellDismissClick(item: TripTourUpsellItem) {
        AnalyticsManager.getInstance().logTripDayTourDismissed()

        val prefs = UserSharedPreferences.get()
        val placeListToPlaceListItemId = tripDay.separator.placeListToPlaceListItemId
        prefs.setDayTourTipsEnabled(false, placeListToPlaceListItemId)

        refreshList()
    }

    /**
     * These wrappers each launch their work on ioContext and return its Job; callers do not wait
     * for it.
     */
    private fun updateHomeBase(placeId: PlaceId?) = launch(ioContext) { updateHomeBaseCoroutine(placeId) }

    internal fun showBookingDialogIfAvailable(locationId: Int) = launch(ioContext) { showBookingDialogCoroutine(locationId) }

    private fun addPois(updatedLocationIds: List<PlaceId>) = launch(ioContext) { addPoisCoroutine(updatedLocationIds) }

    private fun optimizeDay() = launch(ioContext) { optimizeDayCoroutine() }

    internal fun undoDayOptimization() = launch(ioContext) { undoDayOptimizationCoroutine() }

    private fun updateSequence(placeListId: UUID, placeListToPlaceListItemId: UUID, firstAffected: Int, lastAffected: Int, increment: Boolean) =
            launch(ioContext) {
                updateSequenceCoroutine(placeListId, placeListToPlaceListItemId, firstAffected, lastAffected, increment)
            }

    /**
     * EventBus delivers onEventMainThread calls on the main thread, so the list reload starts from
     * there.
     */
    fun onEventMainThread(event: TripSyncSuccessfulEvent) {
        refreshList()
    }

    /**
     * Stops the spinner, then shows the server's message if it has one and a generic error
     * otherwise.
     */
    fun onEventMainThread(event: TripSyncFailedEvent) {
        swipeRefreshLayout.isRefreshing = false

        if (event.errorMessage != null && event.errorMessage.isNotEmpty()) {
            dialogManager.showInfo(event.errorMessage)
        } else {
            showGenericErrorToast()
        }
    }

    /**
     * Keeps the title, the primary color and both card plugins in step with the latest place list.
     */
    internal fun onPlaceListUpdated(placeList: PlaceList) {

        this.placeList = placeList

        title = this.placeList.name

        primaryColor = this.placeList.color
        dayCardPlugin.color = primaryColor
        placeCardPlugin.setColor(primaryColor)
    }

    private fun onAddPlaceFromSearch() = launch(ioContext) { addPlaceFromSearchCoroutine() }

    /**
     * Every place of the day is preselected in conservative multiple mode, so onActivityResult
     * adds only the places that are newly picked.
     */
    private fun onAddPlaceFromMap() {
        val searchActivityIntent = Intent(activity, MapActivity::class.java).apply {
            putExtra("KEY_OPEN_LIMITED_DETAIL", true)
            putExtra("current_guide", guide as Serializable)
        }

        // Preselect all places of the day
        val placeIds = LinkedHashSet(tripDay.items.map { PlaceId(it.placeListItem.type, it.placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID)
                ?: 0, it.placeListItem.placeListItemId) })

        SelectionHelper(SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE, placeIds).addToIntent(searchActivityIntent)

        startActivityForResult(searchActivityIntent, REQUEST_CODE_SELECT_POIS_FROM_MAP)
        activity!!.transitionSlideUp()
    }

    companion object {

        internal val FILTERED_LOCATION_TYPES = listOf(LocationTypeLabel.CITY.id, LocationTypeLabel.REGION.id, LocationTypeLabel.SUBREGION.id, LocationTypeLabel.WORLD_REGION.id, LocationTypeLabel.COUNTRY.id)

        /**
         * Keys are read both from the saved state and from the arguments.
         */
        internal const val KEY_TRIP_DAY = "KEY_TRIP_DAY"
        private const val KEY_PLACE_LIST = "PLACE_LIST"
        private const val KEY_PLACE_LIST_FALLBACK_NAME = "PLACE_LIST_FALLBACK_NAME"
        private const val KEY_GUIDE = "GUIDE"

        /**
         * These codes tell the four picker flows apart in onActivityResult.
         */
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_LIST = 0x01
        private const val REQUEST_CODE_SELECT_HOME_BASE_FROM_MAP = 0x02
        private const val REQUEST_CODE_SELECT_POIS_FROM_LIST = 0x03
        private const val REQUEST_CODE_SELECT_POIS_FROM_MAP = 0x04

        private const val TUTORIAL_ID_OPTIMIZE_DAY = "TUTORIAL_ID_OPTIMIZE_DAY"
        private const val TUTORIAL_ID_ADD_PLACES = "TUTORIAL_ID_ADD_PLACES"

        /**
         * Twenty minutes in milliseconds, i.e. 1,200,000.
         */
        private val DAY_OPTIMIZATION_UNDO_TIMEOUT: Long = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES)
        private const val TOUR_TIP_POI_LOAD_MIN = 2

        /**
         * Packs the trip day, place list, fallback name and guide under the same keys that the
         * fragment reads from its arguments.
         */
        @JvmStatic
        fun newIntent(tripDay: TripDay, placeList: PlaceList, fallbackName: String, guide: Guide): Intent {
            return Intent().apply {
                putExtra(KEY_TRIP_DAY, tripDay as Serializable)
                putExtra(KEY_PLACE_LIST, placeList as Serializable)
                putExtra(KEY_PLACE_LIST_FALLBACK_NAME, fallbackName)
                putExtra(KEY_GUIDE, guide as Serializable)
            }
        }
    }
}
