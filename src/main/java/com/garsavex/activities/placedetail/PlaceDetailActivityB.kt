/*
 * Activity that pages through a list of place-detail items in a ViewPager and shows the current
 * page's header view, floating action button, title and bottom sheet in chrome that all pages
 * share. The item list comes in through the static itemCache and is copied into items in onCreate.
 * onSaveInstanceState puts it back and finish clears it. The other launch arguments are read
 * lazily, from the saved-state bundle first and then from the intent extras. Pages push their
 * header, FAB and sheet through the PlaceDetailPageContainer callbacks, and each request is
 * applied only when it comes from the page currently shown. Bottom sheet changes go through one
 * debouncer, which hides the old sheet, swaps in the new content once hidden, and then lets the
 * app bar offset listener show or hide sheets that react to scrolling.
 */
package com.garsavex.activities.placedetail

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import com.garsavex.DataController
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.ads.GuideInternalInterstitialAdPresenter
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.extensions.android.view.post
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.AppPrompter
import com.garsavex.helpers.HandlerDebouncer
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList
import com.garsavex.models.ServerSideChapter
import com.garsavex.preview.PreviewRestrictionManager
import com.garsavex.preview.RestrictedPoiDisplayMode
import com.garsavex.view.KeyboardUtil
import com.garsavex.view.PointTarget
import com.garsavex.view.UserLockBottomSheetBehavior

import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class PlaceDetailActivityB : AbstractFragmentActivity(), ViewPager.OnPageChangeListener,
        PlaceDetailPageContainer {

    companion object {
        /**
         * Static handoff of the pages to display. The caller must fill it before starting the
         * activity, and an empty list makes onCreate finish at once. It is shared by every
         * instance, so finish() resets it to an empty list.
         */
        @JvmField var itemCache: List<PlaceDetailItem<*>> = Collections.emptyList()
    }

    /**
     * Checks the saved-state "GUIDE" entry first, then the intent extras. If either gives null, or
     * neither exists, it falls back to DataController's current guide, and the !! throws if that
     * is also null.
     */
    private val guide: Guide by lazy {
        val bundle = savedInstanceState
        val currentGuide = DataController.getInstance().currentGuide
        (if (bundle != null && bundle.containsKey("GUIDE")) {
            bundle["GUIDE"] as Guide?
        } else if (intent.extras != null) {
            intent.extras["GUIDE"] as Guide?
        } else {
            null
        }) ?: currentGuide!!
    }
    /**
     * Nullable: stays null when neither the saved state nor the extras hold "PARENT_CHAPTER".
     */
    private val parentChapter: ServerSideChapter? by lazy {
        val bundle = savedInstanceState
        if (bundle != null && bundle.containsKey("PARENT_CHAPTER")) {
            bundle["PARENT_CHAPTER"] as ServerSideChapter?
        } else if (intent?.extras != null) {
            intent.extras["PARENT_CHAPTER"] as ServerSideChapter?
        } else {
            null
        }
    }
    /**
     * Same lookup order as parentChapter, under the "PARENT_PLACE_LIST" key, and null when absent.
     */
    private val placeList: PlaceList? by lazy {
        val bundle = savedInstanceState
        if (bundle != null && bundle.containsKey("PARENT_PLACE_LIST")) {
            bundle["PARENT_PLACE_LIST"] as PlaceList?
        } else if (intent?.extras != null) {
            intent.extras["PARENT_PLACE_LIST"] as PlaceList?
        } else {
            null
        }
    }
    /**
     * A missing key or a stored null both give false.
     */
    private val limitedMode: Boolean by lazy {
        val bundle = savedInstanceState
        (if (bundle != null && bundle.containsKey("KEY_LIMITED_MODE")) {
            bundle["KEY_LIMITED_MODE"] as Boolean?
        } else if (intent.extras != null) {
            intent.extras["KEY_LIMITED_MODE"] as Boolean?
        } else {
            false
        }) ?: false
    }
    /**
     * Saved state wins over the intent. onSaveInstanceState writes the page last shown here, so
     * after recreation the pager reopens on that page rather than on the one the caller picked.
     * Missing or null gives 0.
     */
    private val selectedIndex: Int by lazy {
        val bundle = savedInstanceState
        (if (bundle != null && bundle.containsKey("SELECTED_INDEX")) {
            bundle["SELECTED_INDEX"] as Int?
        } else if (intent.extras != null) {
            intent.extras["SELECTED_INDEX"] as Int?
        } else {
            0
        }) ?: 0
    }

    /**
     * Working copy of itemCache, and the list the adapter is built from.
     */
    private var items: List<PlaceDetailItem<*>> = Collections.emptyList()
    private val interpolator: AccelerateDecelerateInterpolator = AccelerateDecelerateInterpolator()
    /**
     * Lazy, so it captures items as they are on first access. onCreate assigns items before
     * setting viewPager.adapter, and that assignment is what makes the adapter see the real list
     * instead of an empty one.
     */
    internal val adapter: PlaceDetailPagerAdapter by lazy {

        PlaceDetailPagerAdapter(supportFragmentManager, items, guide, parentChapter, placeList,
                primaryColor, limitedMode).apply {
            setPageContainer(this@PlaceDetailActivityB)
        }
    }

    private val keyboardUtil: KeyboardUtil by lazy { KeyboardUtil(this, findViewById(android.R.id.content)) }

    internal val viewPager: ViewPager by lazy { findViewById<ViewPager>(R.id.view_pager)!! }
    private val headerContainer: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.header_container)!!
    }
    /**
     * The click listener is attached on first access, and every click is forwarded to the current
     * page through onFabClick.
     */
    private val fab: FloatingActionButton by lazy {
        findViewById<FloatingActionButton>(R.id.place_detail_fab)!!.apply {
            setOnClickListener { onFabClick() }
        }
    }
    /**
     * Black full-size placeholder, shown by updateHeader whenever a page supplies no header. It is
     * created once and reused.
     */
    private val emptyHeaderView: View by lazy {
        View(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
        }
    }

    // Bottom sheet
    internal val bottomSheetDebouncer = HandlerDebouncer(2500, TimeUnit.MILLISECONDS)
    internal val bottomSheetContainer: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.bottom_sheet_container)!!
    }
    internal val bottomSheetChildContainer: ViewGroup by lazy {
        bottomSheetContainer.findViewById<ViewGroup>(R.id.bottom_sheet_child_container)!!
    }
    /**
     * Reassigned by prepareBottomSheet each time it runs. onCreate therefore has to set it before
     * calling prepareBottomSheet, which begins by clearing the callback on the existing value.
     */
    internal lateinit var bottomSheetBehavior: UserLockBottomSheetBehavior<ViewGroup>
    private val scrim: View by lazy { findViewById<View>(R.id.scrim)!! }
    internal val dragHandle: ImageView by lazy { findViewById<ImageView>(R.id.drag_handle)!! }
    /**
     * Spec most recently requested for display, or null when no sheet should show. Pending
     * runnables compare against it to find out whether they are stale.
     */
    internal var currentSheet: PlaceDetailBottomSheetSpec? = null

    private val interstitialPresenter: GuideInternalInterstitialAdPresenter by lazy {
        GuideInternalInterstitialAdPresenter(guide, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        keyboardUtil.enable()

        setContentView(R.layout.activity_place_detail_b)

        // Toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.app_bar))
        setPrimaryColor(primaryColor)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = ""
        }

        // Bottom sheet
        @Suppress("UNCHECKED_CAST")
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer) as
                UserLockBottomSheetBehavior<ViewGroup>
        prepareBottomSheet()

        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener(appBarOffsetChangeListener))

        // Peek height is set to zero while the sheet starts hidden, so no peek strip shows during
        // the first layout. The real value is restored once the container has laid out.
        val peekHeight = bottomSheetBehavior.peekHeight
        bottomSheetBehavior.peekHeight = 0
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetContainer.post {
            bottomSheetBehavior.peekHeight = peekHeight
        }

        // We use the static items field for passing a list of PlaceDetailItems to this activity.
        updateHeader(null)
        // Copy the static list before using it. The finish() reached on the empty path clears the
        // cache again.
        items = itemCache
        if (items.isEmpty()) {
            TwLog.e(javaClass, "You must pass a list of PlaceDetail items to this activity!")
            finish()
            return
        }

        // Hidden until a page reports an icon through updateFab.
        hideFab(fab) // FAB can override default so we need to hide until it's updated

        viewPager.adapter = adapter
        // The page-change listener is added only after the initial item is set, so onPageSelected
        // does not fire for the first page. The coroutine below calls it manually once that page
        // has data.
        viewPager.setCurrentItem(selectedIndex)
        viewPager.addOnPageChangeListener(this)
        // Polls every 100 ms until the selected page says its data is loaded. It stops early if
        // the fragment is missing, the user has moved to another page, the page is not a
        // PlaceDetailPage, or the fragment manager is destroyed. If the loaded page has no sheet
        // yet, a 500 ms debounced retry applies the sheet if one has appeared by then and the
        // pager is still on the same index.
        viewPager.post {
            launch(UI) {
                // Wait until the initially selected page has loaded its data
                while (!supportFragmentManager.isDestroyed) {
                    val page = adapter.getFragment(viewPager.currentItem) ?: break
                    if (viewPager.currentItem == selectedIndex && page is PlaceDetailPage) {
                        if (!page.isDataLoaded) {
                            delay(100)
                        } else {
                            val target = adapter.getFragment(selectedIndex)
                            target?.userVisibleHint = true
                            onPageSelected(selectedIndex)
                            (page as PlaceDetailPage).let {
                                if (it.bottomSheet == null) {
                                    bottomSheetDebouncer.debounce(500, TimeUnit.MILLISECONDS) {
                                        if (viewPager.currentItem == selectedIndex && it.bottomSheet != null) {
                                            updateBottomSheet(it.bottomSheet, it, true)
                                        }
                                    }
                                }
                            }
                            break
                        }
                    } else break
                }
            }
        }
    }

    /**
     * Detaches the callback from the old behavior and fetches the behavior again from the
     * container, then installs the slide and state callbacks. The scrim click listener is added
     * only once. It runs in onCreate and again after each new sheet's content is laid out, so the
     * scrim always starts transparent and unclickable.
     */
    internal fun prepareBottomSheet() {
        bottomSheetBehavior.setBottomSheetCallback(null)
        @Suppress("UNCHECKED_CAST")
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer) as
                UserLockBottomSheetBehavior<ViewGroup>
        bottomSheetBehavior.setBottomSheetCallback(
                object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        // The container height equals the peek height when updateBottomSheet
                        // pinned it for a sheet with no expanded view, so there is nothing to
                        // expand over.
                        if (bottomSheetContainer.height == bottomSheetBehavior.peekHeight) {
                            return // Don't bother animation scrim on an unexpanded bottom sheet
                        }
                        with(scrim) {
                            // Scrim opacity follows the slide offset: 0 when collapsed, 1 when
                            // fully expanded, 0.5 halfway. It only takes taps once the offset is
                            // above 0.
                            alpha = slideOffset
                            isClickable = slideOffset > 0
                        }
                    }

                    // Acts only for sheets that have both views. The collapsed view shows only in
                    // STATE_COLLAPSED and the expanded view only in STATE_EXPANDED, so in every
                    // other state, including dragging and settling, both are GONE.
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        val collapsed = currentSheet?.collapsedView
                        val expanded = currentSheet?.expandedView
                        if (collapsed == null || expanded == null) {
                            return
                        }
                        collapsed.visibility = if (newState == BottomSheetBehavior.STATE_COLLAPSED) View.VISIBLE
                        else View.GONE
                        expanded.visibility = if (newState == BottomSheetBehavior.STATE_EXPANDED) View.VISIBLE
                        else View.GONE
                    }
                })
        if (!scrim.hasOnClickListeners()) {
            with(scrim) {
                setOnClickListener {
                    // Taps count only when the scrim is fully opaque, meaning the sheet is fully
                    // expanded, and they then act like Back.
                    if (alpha >= 1) {
                        TwLog.i("BOTTOM SHEET", "scrimClick")
                        onBackPressed()
                    }
                }
            }
        }
        with(scrim) {
            isClickable = false
            alpha = 0f
        }
    }

    /**
     * Nulls currentSheet first so that every pending update runnable or coroutine sees a mismatch
     * and stops. With the soft keyboard open, it hides the keyboard and hands the hide to
     * bottomSheetContainer.post with 500 instead of hiding at once.
     */
    private fun hideSheet() {
        if (currentSheet == null) {
            return
        }
        TwLog.i("BOTTOM SHEET", "hideSheet")
        currentSheet = null
        if (keyboardUtil.keyboardVisible) {
            hideSoftTouchKeyboard(currentFocus)
            bottomSheetContainer.post(500) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * SELECTED_INDEX feeds the selectedIndex lazy on recreation. saveItems puts the list back into
     * the static cache so the new instance finds it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("SELECTED_INDEX", viewPager.currentItem)
        saveItems()
    }

    /**
     * Three cases. A sheet that is not expanded navigates up. An expanded sheet that has a
     * collapsed view collapses. An expanded-only sheet is hidden, and the page's sheet is
     * requested again after 1000 ms if the pager has not moved.
     */
    override fun onBackPressed() {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            super.onSupportNavigateUp()
            return
        } else if (currentSheet?.collapsedView != null) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            return
        }

        hideSheet()

        val currentItem = viewPager.currentItem
        val page = adapter.getFragment(currentItem) as? PlaceDetailPage
        if (page?.bottomSheet != null) {
            bottomSheetContainer.post(1000) {
                if (currentItem == viewPager.currentItem) {
                    // hideSheet cleared currentSheet, so the same spec no longer matches it and
                    // the equality early return in updateBottomSheet does not skip this call.
                    updateBottomSheet(page.bottomSheet, page, true)
                }
            }
        }
    }

    /**
     * Clears the static cache on every finish, including the early finish when no items were
     * passed.
     */
    override fun finish() {
        clearItems()
        super.finish()
    }

    override fun onDestroy() {
        // Drops pending debounced sheet updates so none run against a destroyed activity.
        bottomSheetDebouncer.removeCallbacks()
        keyboardUtil.disable()
        super.onDestroy()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    private fun saveItems() {
        itemCache = items
    }

    private fun clearItems() {
        itemCache = Collections.emptyList()
        items = Collections.emptyList()
    }

    override fun getCollapsedAppBarOpacity() = .5f

    override fun showBottomSheet(sheet: PlaceDetailBottomSheetSpec?, page: PlaceDetailPage) {
        // Page-driven requests use the short 200 ms debounce. Page switches pass true and use the
        // debouncer's 2500 ms default instead.
        updateBottomSheet(sheet, page, false)
    }

    override fun showFab(iconResId: Int, page: PlaceDetailPage) {
        // The ViewPager keeps neighbouring fragments alive, so requests from pages that are not
        // current are ignored.
        if (page == adapter.getFragment(viewPager.currentItem)) updateFab(iconResId)
    }

    override fun showHeaderView(view: View, page: PlaceDetailPage) {
        if (page == adapter.getFragment(viewPager.currentItem)) updateHeader(view)
    }

    override fun onPageSelected(position: Int) {
        // The menu is rebuilt for the newly selected page.
        invalidateOptionsMenu()
        val page = adapter.getFragment(position)
        if (page != null) {
            val previewRestrictionManager = PreviewRestrictionManager.getInstance()
            // Short-circuit chain in order: the prompter handling the view, then a tutorial being
            // scheduled. Either one ends the chain before showAd is called. The block runs only
            // when showAd returns true and the activity was not recreated after a configuration
            // change.
            if (!AppPrompter(activity as AbstractFragmentActivity).handlePoiView()
                    && !scheduleAddToTripTutorial(position)
                    && interstitialPresenter.showAd()
                    && !isRecreatedAfterConfigChange) {

                if (previewRestrictionManager.areGuideRestrictionsLoaded()
                        && previewRestrictionManager.isCurrentGuide(guide)) {
                    val guideManager = GuideManager.getInstance()
                    val guideList = guideManager.currentGuideList
                    // The dialog shows for an unpurchased guide whose mode is not LOCKED, on every
                    // third trigger multiple of the action count. With a trigger of 5, a count of
                    // 15 gives 15 % 5 = 0 and 15 / 5 % 3 = 0, so it shows. A count of 5 gives a
                    // quotient of 1, so it does not.
                    if (!guideList.isPurchased(guide.guideId,
                                    UserAccountManager.getInstance().signedInUserId)
                            && previewRestrictionManager.restrictedPoiDisplayMode != RestrictedPoiDisplayMode.LOCKED
                            && GuideInternalInterstitialAdPresenter.getActionCount() %
                            GuideInternalInterstitialAdPresenter.getActionCountTrigger() == 0L
                            && (GuideInternalInterstitialAdPresenter.getActionCount() /
                            GuideInternalInterstitialAdPresenter.getActionCountTrigger() %
                            3) == 0L) {
                        page.showPreviewRestrictionInfoDialog(guide, true, false,
                                false, 3)
                    }
                }
            }

            // Applies this page's header, sheet (with the long debounce), FAB icon and title to
            // the shared chrome.
            if (page is PlaceDetailPage) {
                updateHeader(page.headerView)
                updateBottomSheet(page.bottomSheet, page, true)
                updateFab(page.fabIconResId)
                title = page.title
            }
        }
    }

    /**
     * Returns false when the tutorial should not show. Otherwise it schedules the tutorial 1000 ms
     * later and returns true, which onPageSelected treats as taking the place of the ad.
     */
    private fun scheduleAddToTripTutorial(position: Int): Boolean {
        val tutorial = PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(guide)
        if (!shouldDisplayTutorial(tutorial)) {
            return false
        }

        viewPager.postDelayed({
            // The overlay is skipped if the activity was destroyed or the user changed page during
            // the delay.
            if (!supportFragmentManager.isDestroyed && position == viewPager.currentItem) {
                val activity = activity
                val view = activity.findViewById<View>(R.id.action_manage_trips)

                if (view != null) {
                    val mapRect = Rect()
                    view.getGlobalVisibleRect(mapRect)
                    // A zero width, height or top means the manage-trips action view is not laid
                    // out on screen, so there is nothing to point at.
                    if (mapRect.height() != 0 && mapRect.width() != 0 && mapRect.top != 0) {
                        showTutorialOverlay(tutorial,
                                PointTarget(view),
                                resources.getDimensionPixelSize(R.dimen.square_size_list_item_thumbnail_small),
                                null)
                    }
                }
            }
        }, 1000)
        return true
    }

    internal fun onFabClick() {
        (adapter.getFragment(viewPager.currentItem) as? PlaceDetailPage)?.onFabClick()
    }

    private fun updateFab(iconResId: Int?) {
        // A null icon means the page has no FAB action.
        if (iconResId == null) {
            hideFab(fab)
        } else {
            fab.setImageResource(iconResId)
            showFab(fab)
        }
    }

    /**
     * Returns early when the same non-null spec is already current, when the page is not the
     * current one, or while the user is dragging the sheet. Otherwise it records the spec, hides
     * the sheet, stops offset-driven toggling and debounces the real update. A null sheet simply
     * leaves the sheet hidden.
     */
    internal fun updateBottomSheet(sheet: PlaceDetailBottomSheetSpec?, page: PlaceDetailPage,
                                   delayCall: Boolean) {
        if ((sheet != null && currentSheet == sheet) ||
                page != adapter.getFragment(viewPager.currentItem)) {
            return
        }

        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_DRAGGING) {
            return
        }
        currentSheet = sheet

        TwLog.i("BOTTOM SHEET", "updateHide " + sheet)
        bottomSheetContainer.clearAnimation()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        listenForAppBarOffsetChange = false

        val runnable = Runnable {
            // Checked again after the debounce, because the page or the requested sheet may have
            // changed in the meantime.
            if (!supportFragmentManager.isDestroyed
                    && sheet == currentSheet
                    && page == adapter.getFragment(viewPager.currentItem)) {
                if (sheet != null) {
                    if (sheet.expandedView == null) {
                        // With no expanded view the container is sized to the peek height. That
                        // equality is what onSlide uses to leave the scrim alone.
                        bottomSheetContainer.layoutParams.height = bottomSheetBehavior.peekHeight
                        bottomSheetContainer.requestLayout()
                    }

                    launch(UI) {
                        // Content is swapped only after the hide has finished, checking every 250
                        // ms and giving up if the request has become stale.
                        while (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
                            if (supportFragmentManager.isDestroyed || sheet != currentSheet
                                    || page != adapter.getFragment(viewPager.currentItem)) {
                                return@launch
                            }
                            delay(250)
                        }
                        bottomSheetChildContainer.removeAllViews()
                        bottomSheetChildContainer.addView(sheet.view)

                        val expandedView = sheet.expandedView
                        val collapsedView = sheet.collapsedView
                        // The starting view matches the target state: expanded when the sheet has
                        // no collapsed view, otherwise collapsed.
                        if (expandedView != null && collapsedView == null) {
                            expandedView.visibility = View.VISIBLE
                        } else if (collapsedView != null) {
                            collapsedView.visibility = View.VISIBLE
                        }

                        bottomSheetChildContainer.post {
                                // Runs after the new content has laid out, so the behavior is
                                // fetched again against the new child.
                                prepareBottomSheet()
                                // Sheets without a collapsed view skip collapsing and are locked
                                // in place. The drag handle shows only when both views exist.
                                bottomSheetBehavior.setSkipCollapsed(
                                        sheet.collapsedView == null)
                                bottomSheetBehavior.setLocked(
                                        bottomSheetBehavior.skipCollapsed)
                                val dragHandleVisible = ((sheet.collapsedView != null &&
                                        sheet.expandedView != null))
                                dragHandle.visibility = if (dragHandleVisible) View.VISIBLE else View.GONE
                                val newState = if (sheet.collapsedView == null)
                                    BottomSheetBehavior.STATE_EXPANDED
                                else
                                    BottomSheetBehavior.STATE_COLLAPSED
                                // A scroll-reacting sheet is revealed here only if the app bar is
                                // already scrolled past the threshold. Otherwise it stays hidden
                                // until the offset listener shows it.
                                if (sheet.showHideOnScroll) {
                                    listenForAppBarOffsetChange = true
                                    if (appBarOffset < appBarOffsetBottomSheetHideThresholdPx) {
                                        bottomSheetBehavior.state = newState
                                    }
                                } else {
                                    bottomSheetBehavior.state = newState
                                }
                                TwLog.i("BOTTOM SHEET", "update: $newState $sheet")
                            }
                    }
                }
            }
        }
        if (delayCall)
            bottomSheetDebouncer.debounce(runnable)
        else
            bottomSheetDebouncer.debounce(200, TimeUnit.MILLISECONDS, runnable)
    }

    private fun updateHeader(headerView: View?) {
        // Already showing exactly this view, so the fade-in is not replayed.
        if (headerContainer.childCount == 1 && headerContainer.getChildAt(0) == headerView) {
            return
        }

        // Without a header view, a black placeholder view is shown
        val emptyHeaderView = headerView ?: emptyHeaderView
        headerContainer.removeAllViews()
        // Whichever view is used fades in from transparent over 350 ms.
        with(emptyHeaderView) {
            alpha = 0f
            headerContainer.addView(this)
            animate().setDuration(350).setInterpolator(interpolator).alpha(1f).start()
        }
    }

    private fun hideFab(fab: FloatingActionButton) {
        with(fab) {
            val lp = fab.layoutParams as CoordinatorLayout.LayoutParams
            // Auto-hide is switched off so the CoordinatorLayout behavior does not bring the FAB
            // back when the app bar moves.
            val behavior = lp.behavior as FloatingActionButton.Behavior?
            behavior?.isAutoHideEnabled = false
            hide()
        }
    }

    private fun showFab(fab: FloatingActionButton) {
        fab.show()
        val lp = fab.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = lp.behavior as FloatingActionButton.Behavior?
        if (behavior != null) {
            // Auto-hide is restored only after the FAB is shown, undoing hideFab.
            behavior.isAutoHideEnabled = true
        }
    }

    // Bottom sheet animations and position toggles
    private val appBarOffsetBottomSheetHideThresholdPx: Int by lazy {
        // Negative half of the header height, because the app bar offset goes negative as it
        // collapses. A 200 px header gives -100, and integer division turns 201 into -100 as well.
        dimensionPx(R.dimen.place_detail_header_height) / 2 * -1
    }
    private var appBarOffset: Int = 0
    private var listenForAppBarOffsetChange: Boolean = false
    /**
     * Always records the offset for updateBottomSheet. It toggles only the current sheet, only
     * when that sheet reacts to scrolling and updateBottomSheet has re-enabled listening.
     */
    private val appBarOffsetChangeListener:
            (AppBarLayout, Int) -> Unit = { _, verticalOffset ->
        appBarOffset = verticalOffset
        currentSheet?.let {
            if (listenForAppBarOffsetChange && it.showHideOnScroll) {
                // Show/hide of bottom sheet is disabled while the sheet is moving or expanded
                val stateChanging = bottomSheetBehavior.state == BottomSheetBehavior.STATE_DRAGGING ||
                        bottomSheetBehavior.state == BottomSheetBehavior.STATE_SETTLING || bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
                // Scrolled past the threshold, for example -150 against -100, the sheet collapses.
                // Above the threshold it hides, and exactly at the threshold nothing changes.
                if (!stateChanging) {
                    if (verticalOffset < appBarOffsetBottomSheetHideThresholdPx &&
                            bottomSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else if (verticalOffset > appBarOffsetBottomSheetHideThresholdPx &&
                            bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }
        }
    }
    // End bottom sheet animations and position toggles
}
