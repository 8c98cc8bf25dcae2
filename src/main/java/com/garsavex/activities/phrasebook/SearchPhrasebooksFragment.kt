/*
 * Shows a searchable list of phrasebooks built from the cached server guide list, filtered by the
 * text typed into the action-bar search field. Typing updates queryText at once and passes the
 * refresh to a debouncer. refresh() filters and builds rows on the IO context, then hands them to
 * the adapter on the UI thread. The first completed refresh also starts refreshProductList, so
 * cached results appear first and are then reloaded from the server. Tapping a row makes sure a
 * local guide record exists, downloads the phrasebook and opens PhrasebookActivity.
 */
package com.garsavex.activities.phrasebook

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.background.tasks.DownloadPhrasebookTask
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.extensions.android.fragment.drawable
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.DeveloperOptionsTriggerHelper
import com.garsavex.helpers.FilterHelper
import com.garsavex.helpers.HandlerDebouncer
import com.garsavex.helpers.ViewHelper
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.CloudGuide
import com.garsavex.sscdisplay.SscVisualIdentityManager
import com.garsavex.view.EmptyListItem
import com.garsavex.view.EmptyListItemPlugin
import com.garsavex.view.RecyclerViewScrollDetector
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalFullBleedDividerPlugin

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class SearchPhrasebooksFragment : AbstractFragment(), SearchView.OnQueryTextListener {

    override val contentViewResourceId = R.layout.fragment_search_phrasebooks

    private lateinit var searchView: SearchView
    /**
     * Holds the latest query. It is set on every text change, while refresh, which reads it, runs
     * only through the debouncer.
     */
    var queryText = ""
    /**
     * Built with a one-second window for the query-driven refreshes.
     */
    private val searchDebouncer = HandlerDebouncer(1, TimeUnit.SECONDS)
    /**
     * Running scroll distance in the current direction, reset whenever the direction flips.
     */
    private var scrollY: Float = 0f
    /**
     * One tenth of the content area height; for a 1200 px content area this is 120 px.
     */
    private val scrollKeyboardHideThreshold by lazy { ViewHelper.getContentAreaHeight(resources) / 10 }
    /**
     * Cleared by the first completed refresh, which then triggers a single server reload.
     */
    var firstLoad = true

    /**
     * The three plugins render search rows, the dividers between them and the empty-result row
     * that refresh() produces.
     */
    private val adapter by lazy {
        RecyclerViewItemPluginAdapter(activity!!, arrayOf(
                PhrasebookSearchItemPlugin(this::onPhrasebookClick),
                VerticalFullBleedDividerPlugin(),
                EmptyListItemPlugin()
        ))
    }

    /**
     * Lazy, so it can only be read once the fragment's view exists; the !! throws otherwise.
     */
    private val recyclerView by lazy {
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(activity)
        }!!
    }

    private val swipeRefreshLayout by lazy {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
    }

    private val devOptsHelper by lazy { DeveloperOptionsTriggerHelper(activity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.addOnScrollListener(RecyclerViewScrollDetector(::onScroll))

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.color_accent));
        swipeRefreshLayout.setOnRefreshListener {
            refreshProductList()
        }

        // Safe calls leave things unchanged when the host activity has no view with these ids.
        activity!!.findViewById<View>(R.id.MainActivity_MainContainer)?.setBackgroundResource(R.color.material_background_light)
        activity!!.findViewById<View>(R.id.pager)?.background = drawable(R.drawable.empty)

        recyclerView.adapter = adapter

        // progress spinner should be displayed behind the app bar
        val appBarHeight = dimensionPx(R.dimen.app_bar_height)
        // The spinner starts hidden behind the app bar at appBarHeight minus its diameter and
        // comes to rest 36dp below the bar. For a 168 px bar, a 120 px circle and density 3, that
        // is from 48 px to 276 px.
        swipeRefreshLayout.setProgressViewOffset(false, appBarHeight - swipeRefreshLayout.progressCircleDiameter,
                appBarHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt())

        // Stays on until the UI block in refresh() clears it.
        swipeRefreshLayout.isRefreshing = true

        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_search_phrasebooks, menu)

        val item = menu.findItem(R.id.action_search)
        // searchView is lateinit and assigned only here, so onScroll and onQueryTextSubmit depend
        // on the menu having been created.
        searchView = item.actionView as SearchView
        searchView.isSubmitButtonEnabled = false
        searchView.isIconified = false
        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        searchView.queryHint = getString(R.string.phrasebook_search_phrasebooks_hint)
        // Together with isIconified = false, this keeps the field open instead of collapsed to an
        // icon.
        searchView.onActionViewExpanded()
        searchView.setOnQueryTextListener(this)

        // remove the left margin of the search field
        val linearLayout = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
        // If the frame is not found, the default margin is kept.
        if (linearLayout != null) {
            val layoutParams = linearLayout.layoutParams as LinearLayout.LayoutParams
            layoutParams.leftMargin = 0
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting only hides the keyboard, because searching is already driven by text changes.
        searchView.clearFocus()
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        queryText = newText ?: ""
        searchDebouncer.debounce(Runnable {
            // The delayed runnable may fire after the view is gone or the fragment detached.
            if (!isViewDestroyed && isAdded) {
                // Receives the raw newText, which may be null, not the normalised queryText.
                devOptsHelper.enableOptionsIfKeywordValid(newText)
                refresh()
            }
        })
        return true
    }

    private fun onScroll(recyclerView: RecyclerView, deltaY: Float, totalY: Float) {
        // A reversal restarts the count. With scrollY at 50 and deltaY at -10, scrollY resets to 0
        // and then becomes -10. A zero delta never resets it.
        if (deltaY != 0f && Math.signum(scrollY) != Math.signum(deltaY)) {
            scrollY = 0f
        }
        scrollY += deltaY
        // Only negative accumulation hides the keyboard. With a 120 px threshold, deltas of -50,
        // -50 and -30 reach -130, which hides it and restarts the count.
        if (scrollY < -scrollKeyboardHideThreshold) {
            hideSoftTouchKeyboard(searchView)
            scrollY = 0f
        }
    }

    /**
     * Runs on the IO context and returns its Job. isViewDestroyed is checked before the work,
     * after it and again on the UI thread, because the view can be destroyed at any of these
     * points.
     */
    private fun refresh(): Job = launch(ioContext) {
        if (isViewDestroyed)
            return@launch

        val context = applicationContext!!

        // filter the cached server guides by the query
        val guides = FilterHelper.filterList(GuideManager.getInstance().getCachedServerListedGuides(language), queryText)

        val items = mutableListOf<Any>()
        // Places dividers only between rows, so n guides give 2n - 1 items, for example 3 guides
        // give 5 items.
        var first = true
        guides.forEach {
            if (!first) {
                items.add(VerticalFullBleedDivider())
            } else {
                first = false
            }

            val displayName: String = it.name
            val locationId: Int = it.locationId
            val countryCode: String = it.countryCode
            items.add(PhrasebookSearchItem(displayName, locationId, countryCode))
        }

        // display an empty list item if the list is empty
        if (items.isEmpty()) {
            // With no matches the list holds exactly one EmptyListItem, so the adapter never
            // receives an empty list.
            val defaultEmptyMessage = context.getString(R.string.results_empty_default_message)
            items.add(EmptyListItem(defaultEmptyMessage))
        }

        if (isViewDestroyed)
            return@launch

        // Adapter and spinner changes must happen on the UI thread.
        launch(UI) {
            if (isViewDestroyed)
                return@launch

            swipeRefreshLayout.isRefreshing = false

            adapter.setData(items)
            adapter.notifyDataSetChanged()

            if (firstLoad) {
                firstLoad = false
                refreshProductList()
            }
        }
    }

    /**
     * Called from pull-to-refresh and from the first completed refresh. It shows the spinner and
     * does the network work on the IO context, and the chained refresh() hides the spinner again.
     */
    fun refreshProductList() {
        swipeRefreshLayout.isRefreshing = true

        launch(ioContext) {
            val guideManager = GuideManager.getInstance()
            val userAccountManager = UserAccountManager.getInstance()
            val userId = userAccountManager.signedInUserId

            // refresh the server guide list
            guideManager.refreshServerListedGuides(userId, language)

            // refresh the server listed packages too
            guideManager.refreshServerListedPackages(userId, language)

            refresh()
        }
    }

    fun onPhrasebookClick(item: PhrasebookSearchItem) {
        // if a phrasebook isn't already downloaded, then we need network connectivity to do it
        val context = activity!!.applicationContext
        val guideManager = GuideManager.getInstance()
        val guideDataModel = guideManager.currentGuideList.getGuideDataModel(item.locationId)
        // The network check happens only when no phrasebook has been downloaded yet. The method
        // returns early when the check reports false, before any dialog is shown.
        if (guideDataModel.lastDownloadedPhrasebook == null && !isInternetConnectionAvailable(context.getString(R.string.common_network_error)))
            return

        // Dismissed in the UI block below, once the download has finished.
        showWaitingDialog()

        val userAccountManager = UserAccountManager.getInstance()
        val userId = userAccountManager.signedInUserId

        launch(ioContext) {
            val transientGuide = guideDataModel.transientGuide

            val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
            val cloudGuideDao = dbHelper.cloudGuideDao

            // if there's no corresponding guide already in the local database, add one so we can download stuff
            if (cloudGuideDao.getForGuideAndUser(transientGuide.guideId, userId) == null) {
                val guide = CloudGuide()
                guide.guideId = transientGuide.guideId
                guide.locationTypeLabel = transientGuide.locationTypeLabel
                guide.fallbackName = transientGuide.commonName
                guide.isValue = false
                guide.key = guideManager.calculateGuideKey(guide)
                cloudGuideDao.create(guide)
            }

            // mark the guide as downloaded and update the guide list
            guideManager.updateGuideDownloaded(transientGuide.guideId, userId, language, transientGuide.name, transientGuide.productType)
            // Runs after updateGuideDownloaded so that currentGuideList, read again below,
            // reflects the change.
            guideManager.updateGuideList(userId, language)

            // download the phrasebook
            DownloadPhrasebookTask(transientGuide, context).run()

            // get the updated guide data model
            val updatedDataModel = guideManager.currentGuideList.getGuideDataModel(transientGuide.guideId)

            // enforce the rule that we have to have a downloaded phrasebook for it to be allowed to be launched
            val canExport = updatedDataModel.lastDownloadedPhrasebook != null

            if (isViewDestroyed)
                return@launch

            launch(UI) {
                if (isViewDestroyed)
                    return@launch

                dismissWaitingDialog()

                if (!canExport) {
                    showGenericErrorToast()
                    return@launch
                }

                // Keeps the part before the first comma, so "Paris, France" becomes "Paris"; names
                // without a comma are used whole.
                val cityName = if (transientGuide.name.contains(","))
                    transientGuide.name.split(",")[0].trim()
                else
                    transientGuide.name

                val sscVisualIdentity = SscVisualIdentityManager.getInstance().getIdentity(1000000031, 0, transientGuide.guideId)

                // Passes the trimmed city name, the guide, the identity's name and the application
                // context.
                startActivity(PhrasebookActivity.newIntent(cityName, transientGuide, sscVisualIdentity.name, context))
            }
        }
    }
}
