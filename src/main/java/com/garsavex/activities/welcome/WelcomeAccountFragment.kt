/*
 * Shows the welcome screen as a single RecyclerView list: the signed-in user's card, package
 * notifications, guides, recent trips, a time-limited discount banner, offer banners, the user's
 * devices and a restore-purchases row. Taps on these rows lead to purchase, guide-opening, sign-in
 * or device-deactivation flows. Most paths end in repaint, which captures account state on the UI
 * thread and starts four async loads. It then awaits them in a fixed order to build the item list
 * and hands that list to the adapter. The view lookups in onViewCreated must run before any
 * repaint, and EventBus registration lasts exactly as long as the view does.
 */
package com.garsavex.activities.welcome

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garsavex.AppState
import com.garsavex.DataController
import com.garsavex.Main
import com.garsavex.R
import com.garsavex.account.User
import com.garsavex.account.UserAccountManager
import com.garsavex.account.UserDevice
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.MainActivity
import com.garsavex.activities.RestorePurchasesActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.account.UserDeviceItemPlugin
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.guide.PackageNotificationItemPlugin
import com.garsavex.activities.guide.SectionHeaderCardModel
import com.garsavex.activities.guide.SectionHeaderItemPlugin
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.adapters.SimpleItemPlugin
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.extensions.android.fragment.dpToPx
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.guide.PackageDataModel
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.FormFactor
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.DeviceInfo
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.models.PlaceList
import com.garsavex.models.TransientGuide
import com.garsavex.notification.EventBasedDiscountEndedEvent
import com.garsavex.notification.EventBasedDiscountHandler
import com.garsavex.notification.EventBasedDiscountStartedEvent
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent
import com.garsavex.singleguideapp.SingleGuideAppUtils
import com.garsavex.view.GridSpacingItemDecoration
import de.greenrobot.event.EventBus
import java.io.File
import java.sql.SQLException
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class WelcomeAccountFragment : AbstractFragment() {

    /**
     * Set to true the first time repaint sees a signed-in user. Because repaint calls itself after
     * fetching devices, this flag is what stops that from recursing forever.
     */
    private var deviceListRefreshedOnStart = false
    /**
     * Stays null until onViewCreated and is handed out by getMainScrollableView.
     */
    private var scrollableView: View? = null
    /**
     * Assigned in onViewCreated; repaint reaches it only after its isViewDestroyed and isAdded
     * check.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Throws a NullPointerException if the fragment has no view yet, so it may only be called once
     * the view exists.
     */
    private fun findRecyclerView() =
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            addItemDecoration(GridSpacingItemDecoration(
                1,
                dimensionPx(R.dimen.grid_view_item_divider),
                false))
        }
    /**
     * Also lateinit. repaint toggles both isEnabled and isRefreshing on it, so it must be assigned
     * before the first repaint.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private fun findSwipeRefreshLayout() =
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.apply {
            setColorSchemeColors(color(R.color.color_accent))
            setOnRefreshListener(::onRefreshUserData)
            // The spinner starts one circle diameter above the double app bar height and comes to
            // rest 36dp below it. For example, with a 112px bar height and a 40px circle, it moves
            // from 72px to 112px plus 36dp.
            val spinnerEndOffset = dimensionPx(R.dimen.app_bar_height_double)
            setProgressViewOffset(
                false,
                spinnerEndOffset - progressCircleDiameter,
                spinnerEndOffset + dpToPx(36f))
        }
    /**
     * These two plugins are kept as fields so that repaint can update their userId before every
     * rebuild.
     */
    private val packageNotificationPlugin = PackageNotificationItemPlugin(::onPackageNotificationClick)
    private val guidesPlugin = WelcomeGuidesItemPlugin(::onGuideClick, ::onCopyrightClick)
    /**
     * Lazy because it needs activity, which is not set when the fragment is constructed; it is
     * first touched in onViewCreated. Each item model class put into adapter.items needs a
     * matching plugin in this list.
     */
    private val adapter by lazy {
        RecyclerViewItemPluginAdapter(
            activity!!,
            UserAccountOverviewItemPlugin(),
            SectionHeaderItemPlugin(::onShowMoreClick),
            packageNotificationPlugin,
            guidesPlugin,
            WelcomeTripsItemPlugin(::onTripClick),
            SimpleItemPlugin(
                WelcomeGarsavexUnlimitedBanner::class.java,
                R.layout.garsavex_unlimited_banner,
                true,
                ::onUnlimitedClick),
            SimpleItemPlugin(
                WelcomePhrasebookUnlimitedBanner::class.java,
                R.layout.phrasebook_unlimited_banner,
                true,
                ::onPhrasebookClick),
            UserDeviceItemPlugin(::onUserDeviceClick),
            WelcomeEbdBannerPlugin(::onEbdClick),
            SimpleItemPlugin(
                WelcomeRestorePurchasesItem::class.java,
                R.layout.welcome_restore_purchases_item,
                true,
                ::onRestorePurchasesClick))
    }
    /**
     * Written by repaint, and only when at least one trip is listed; until then it stays an empty
     * string.
     */
    internal var fallbackTripName = ""

    override val contentViewResourceId = R.layout.fragment_welcome_b

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both views are looked up before the adapter is attached, since the adapter can trigger
        // repaint paths that use swipeRefreshLayout.
        recyclerView = findRecyclerView()
        swipeRefreshLayout = findSwipeRefreshLayout()
        recyclerView.adapter = adapter
        scrollableView = recyclerView
        // Paired with the unregister call in onDestroyView, so the event handlers below only run
        // while a view exists.
        EventBus.getDefault().register(this)
    }

    /**
     * This can be called before the view is created or after it is destroyed, so the guard keeps
     * repaint from touching lateinit views too early.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isViewDestroyed && isAdded && isVisibleToUser) {
            repaint()
        }
    }

    override fun onResume() {
        super.onResume()
        repaint()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun getTitle(resources: Resources) =
        resources.getString(R.string.fragment_title_welcome)!!

    /**
     * loadEventBasedDiscount checks the discount window against the current time, so repainting
     * here adds or removes the discount banner.
     */
    fun onEventMainThread(event: EventBasedDiscountStartedEvent) {
        repaint()
    }

    fun onEventMainThread(event: EventBasedDiscountEndedEvent) {
        repaint()
    }

    fun onEventMainThread(event: SingleGuideAppGuideUpdatedEvent) {
        // Opens the updated guide only while this page is visible and dismissUpdateWaitingDialog
        // returns true. That waiting dialog is the one openGuide shows when a single-guide update
        // is in progress.
        if (userVisibleHint && SingleGuideAppUtils.dismissUpdateWaitingDialog(activity)) {
            openGuide(event.guide)
        }
    }

    override fun getMainScrollableView() = scrollableView

    private fun repaint() {
        if (isViewDestroyed || !isAdded) {
            return
        }

        // Account and language values are read here, on the UI thread, before the coroutine
        // starts, so every load within one repaint uses the same snapshot.
        val applicationContext = activity!!.applicationContext
        val language = language
        val accountManager = UserAccountManager.getInstance()
        val signedInUser = accountManager.signedInUser
        guidesPlugin.userId = accountManager.signedInUserId
        packageNotificationPlugin.userId = accountManager.signedInUserId
        swipeRefreshLayout.isEnabled = signedInUser != null
        // The refresh spinner is forced on only when the list is still empty. Later repaints
        // replace the items without showing the spinner.
        if (recyclerView.adapter?.itemCount == 0) {
            swipeRefreshLayout.isRefreshing = true
        }

        // The four async loads run concurrently, and each is awaited in the order its section
        // appears on screen.
        launch(UI) {
            val userId = accountManager.signedInUserId
            // Used both for loading the guides and for choosing the header. An empty list gives
            // the popular-guides header; otherwise the recent-guides header is used.
            val lastOpenedGuideIds = accountManager.getPreferredLastOpenedGuideIds(signedInUser)
            val eventBasedDiscount = async { loadEventBasedDiscount() }
            val packageNotifications = async { loadPackageNotifications() }
            val trips = async {
                filterTrips(
                    loadUserTrips(userId),
                    accountManager.getPreferredLastOpenedUserTripIds(signedInUser))
            }
            val guides = async {
                loadGuides(
                    lastOpenedGuideIds,
                    userId,
                    language,
                    SingleGuideAppUtils.getSingleGuideId(applicationContext))
            }

            // The order in which items are appended is the order on screen: user card,
            // notifications, guides, trips, discount, the two offer banners, devices, then restore
            // purchases.
            val items = mutableListOf<Any>()
            if (signedInUser != null) {
                items.add(signedInUser)
            }
            val notifications = packageNotifications.await()
            if (notifications.isNotEmpty()) {
                items.add(SectionHeaderCardModel(getString(MY_GUIDE_HEADER_RES_ID)))
                items.addAll(notifications)
            }
            // Every guide goes into one WelcomeGuidesItem row, under a header that has a show-all
            // button that onShowMoreClick handles.
            val guideModels = guides.await()
            if (guideModels.isNotEmpty()) {
                val headerResId = if (lastOpenedGuideIds.isEmpty()) {
                    POPULAR_GUIDES_HEADER_RES_ID
                } else {
                    RECENT_GUIDES_HEADER_RES_ID
                }
                items.add(SectionHeaderCardModel(
                    getString(headerResId),
                    getString(R.string.guide_list_section_header_show_all_button)))
                items.add(WelcomeGuidesItem(guideModels))
            }
            val userTrips = trips.await()
            if (userTrips.isNotEmpty()) {
                fallbackTripName = applicationContext.getString(R.string.trip_list_fragment_fallback_title)
                items.add(SectionHeaderCardModel(getString(R.string.welcome_section_recent_trips)))
                items.addAll(userTrips)
            }
            // Adds the discount banner only when loadEventBasedDiscount returned one, meaning it
            // is inside its time window.
            eventBasedDiscount.await()?.also { items.add(it) }
            items.add(UNLIMITED_BANNER)
            items.add(PHRASEBOOK_BANNER)
            if (signedInUser != null) {
                items.addAll(formatDeviceList(signedInUser))
            }
            items.add(RESTORE_PURCHASES_ITEM)

            // The view may have been destroyed while the loads were awaited, so the adapter and
            // spinner are left alone in that case.
            if (isViewDestroyed || !isAdded) {
                return@launch
            }
            adapter.items = items
            // This also stops a spinner started by onRefreshUserData, because that path always
            // finishes by calling repaint.
            swipeRefreshLayout.isRefreshing = false

            // Device list is refreshed from the server once per fragment instance
            if (signedInUser != null && !deviceListRefreshedOnStart) {
                // The flag is set before the fetch, so a repaint that starts during the fetch does
                // not begin a second one. It stays true after a failure, so the fetch is not
                // retried.
                deviceListRefreshedOnStart = true
                try {
                    withContext(ioContext) { accountManager.getSignedInUserDeviceList(language) }
                    // Shows the freshly fetched devices. This nested repaint skips the fetch block
                    // because the flag is now true.
                    repaint()
                } catch (e: Exception) {
                    handleExceptionOnUI(e)
                }
            }
        }
    }

    // Validated devices, the current device first, then the most recently updated ones
    private fun formatDeviceList(user: User): List<UserDevice> = user.immutableDeviceList.asSequence()
        .filter { it.isValidated }
        .sortedByDescending { it.lastUpdated }
        .sortedByDescending { it.isCurrent }
        .toList()

    /**
     * Keeps only trips whose id appears in lastOpenedTripIds and orders them by their position
     * there. For example, ids [B, A] and trips [A, B, C] give [B, A]. With no last-opened ids, the
     * trips section is left out entirely.
     */
    private fun filterTrips(userTrips: List<PlaceList>, lastOpenedTripIds: List<UUID>) =
        if (lastOpenedTripIds.isEmpty()) {
            listOf()
        } else {
            userTrips.asSequence()
                .filter { lastOpenedTripIds.contains(it.id) }
                .sortedWith(compareBy { lastOpenedTripIds.indexOf(it.id) })
                .toList()
        }

    // Packages that have a notification to show
    private fun loadPackageNotifications() = GuideManager.getInstance().currentPackageList
        .packages.asSequence()
        .filter { !it.notification.isNullOrBlank() }
        .toList()

    @Throws(SQLException::class)
    private fun loadUserTrips(userId: Long): List<PlaceList> {
        // Only live trips (getAllForUser also has deleted ones the sync still sends) whose guide is
        // in this user's guide list, linked to this user and accessible to them, are kept.
        val guides = GuideManager.getInstance().currentGuideList.immutableMyGuidesList.asSequence()
            .filter { it.linkedUserId == userId && it.isAccessible(userId) }
            .map { it.guideId }
            .toSet()
        // Trips are read from the CORE database for this user and then filtered in memory against
        // the guide id set built above.
        val helper = DBHelperFactory.getHelper(DatabaseType.CORE)
        return helper.placeListDao.getAllForUser(userId).filter { guides.contains(it.guideId) && !it.isDeleted }
    }

    /**
     * Picks the guides for the guides row. Only the branch taken decides which guides appear.
     */
    private fun loadGuides(
        lastOpenedGuideIds: List<Int>,
        userId: Long,
        language: Language,
        singleGuideId: Int
    ): List<GuideDataModel> {
        val guideManager = GuideManager.getInstance()
        val guideList = guideManager.currentGuideList
        // A nonzero singleGuideId restricts the row to that one guide. The row is empty if the
        // guide list does not contain it.
        if (singleGuideId != 0) {
            return listOfNotNull(guideList.getGuideDataModel(singleGuideId))
        }
        // Keeps last-opened guides in their last-opened order, but only those that are downloaded
        // and accessible to userId.
        val lastOpenedGuides = lastOpenedGuideIds
            .asSequence()
            .mapNotNull { guideList.getGuideDataModel(it) }
            .filter { it.isDownloaded && it.isAccessible(userId) }
            .toList()
        if (lastOpenedGuides.isEmpty()) {
            // When no last-opened guide qualifies, the first three server-listed guides for the
            // language are shown instead.
            return guideManager.getCachedServerListedGuides(language).asSequence()
                .take(3)
                .map { guideList.getGuideDataModel(it.guideId) }
                .toList()
        } else {
            return lastOpenedGuides
        }
    }

    /**
     * Returns a banner only if there is a discounted item, promo text exists and the current time
     * falls in the half-open range from start to end. For example, with start 1000 and end 2000,
     * the banner shows at 1999 but not at 2000.
     */
    private fun loadEventBasedDiscount(): WelcomeEbdBanner? {
        val ebdHandler = EventBasedDiscountHandler()
        val discountedItem = ebdHandler.getDiscountedPurchasableItem(
            AppState.getInstance().serverConfig,
            DataController.getInstance().userSharedPreferences)
        if (discountedItem == null) {
            return null
        }
        val promoText = ebdHandler.getDiscountPromoText(AppState.getInstance().serverConfig)
        if (promoText == null) {
            return null
        }
        val discountStartTime = ebdHandler.getDiscountStartTime(discountedItem.inAppProductId)
        val discountEndTime = ebdHandler.getDiscountEndTime(discountedItem.inAppProductId)
        val currentTime = System.currentTimeMillis()
        if (currentTime < discountStartTime || currentTime >= discountEndTime) {
            return null
        }
        return WelcomeEbdBanner(discountedItem, promoText, discountEndTime)
    }

    /**
     * Does nothing for the current device, or when isInternetConnectionAvailable, given the
     * network error text, returns false.
     */
    private fun onUserDeviceClick(device: UserDevice) {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))
            || device.isCurrent) {
            return
        }
        // Orientation stays locked while the prompt is open. Either answer unlocks it.
        activity!!.lockOrientation()
        dialogManager.showPromptUser(
            getString(R.string.common_are_you_sure),
            getString(R.string.device_limit_reached_fragment_deactivate_confirmation_message,
                device.model),
            null,
            getString(R.string.dialog_yes),
            getString(R.string.dialog_cancel),
            null).setOnClickListener { _, which ->
            activity!!.unlockOrientation()
            // Only the positive button deactivates the device; every answer unlocks the
            // orientation first.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deactivateDeviceAsync(device)
            }
        }
    }

    /**
     * The language is captured before the coroutine starts. Deactivation and the device list
     * reload run one after the other on ioContext, in that order, so the reloaded list no longer
     * contains the device.
     */
    private fun deactivateDeviceAsync(device: UserDevice) {
        val language = language
        launch(UI) {
            try {
                showWaitingDialog()
                val accountManager = UserAccountManager.getInstance()
                withContext(ioContext) {
                    accountManager.deactivateSignedInUserDeviceAsync(device)
                    accountManager.getSignedInUserDeviceList(language)
                }
                dismissWaitingDialog()
            } catch (e: Exception) {
                showGenericErrorToast()
                handleExceptionOnUI(e)
                // A failure shows a toast and skips the repaint, so the list keeps showing the
                // device.
                return@launch
            }

            repaint()
        }
    }

    /**
     * Pull-to-refresh handler. repaint enables the pull only while someone is signed in.
     */
    private fun onRefreshUserData() {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        swipeRefreshLayout.isRefreshing = true
        val language = language
        launch(UI) {
            try {
                val accountManager = UserAccountManager.getInstance()
                withContext(ioContext) {
                    accountManager.refreshUserData(language)
                    accountManager.getSignedInUserDeviceList(language)
                }
            } catch (e: Exception) {
                showGenericErrorToast()
                handleExceptionOnUI(e)
            }

            // Runs after both success and failure, and that is what clears the spinner set above.
            repaint()
        }
    }

    /**
     * A missing guide or transient guide shows an error. A guide that is not downloaded goes
     * through the same decisions as a guide tap. Only a downloaded guide is made active and then
     * has the trip opened.
     */
    private fun onTripClick(item: PlaceList) {
        val guideList = GuideManager.getInstance().currentGuideList
        val guide = guideList.getGuideDataModel(item.guideId)
        val transientGuide = guide?.transientGuide
        if (guide == null || transientGuide == null) {
            showGenericErrorToast()
            return
        }
        if (!guide.isDownloaded) {
            onGuideClick(guide)
            return
        }

        AnalyticsManager.getInstance().logWelcomeRecentTripClicked()
        launch(UI) {
            val success = UserAccountManager.getInstance()._setActiveGuideAsync(
                AppState.getInstance(), transientGuide)
            // The trip is only opened once the guide became the active guide.
            if (success) {
                TripClickLoader(this@WelcomeAccountFragment, transientGuide, item).run()
            }
        }
    }

    private fun onPackageNotificationClick(item: PackageDataModel) {
        // A package is treated as the phrasebook package when its coupon id matches the phrasebook
        // coupon resource.
        val isPhrasebook = item.couponId ==
            resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)
        val signedInUserId = UserAccountManager.getInstance().signedInUserId
        val linkedUserId = item.linkedUserId
        // The first matching branch wins. For example, a phrasebook package linked to signed-in
        // user 5 fails the first test because it is the phrasebook. It fails the second because 5
        // is not 0, so it opens the phrasebook intro.
        if (!isPhrasebook && signedInUserId == linkedUserId) {
            EventBus.getDefault().post(
                MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES))
        } else if (linkedUserId != -1L
            && signedInUserId == 0L
            && signedInUserId != linkedUserId) {
            // Orientation is locked while the prompt is open and unlocked by the dismiss listener.
            ActivityHelper.lockOrientation(activity!!)
            dialogManager.showPromptUser(
                item.name,
                getString(R.string.sync_purchase_linked_to_others_message,
                    "\n\n" + item.linkedUserEmails.joinToString("\n")),
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_no_thanks),
                null).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(AccountActivity.newIntroIntent(activity))
                } else if (!SingleGuideAppUtils.isSingleGuideApp(activity!!)) {
                    item.packageDeal?.also {
                        startActivity(
                            PurchaseActivity.newPurchaseIntent(
                                it, PurchaseSource.PACKAGE_PURCHASE, activity!!))
                    }
                }
            }).setOnDismissListener { ActivityHelper.unlockOrientation(activity!!) }
        } else if (isPhrasebook) {
            PhrasebookIntroActivity.show(activity!!)
        }
    }

    private fun onGuideClick(item: GuideDataModel) {
        val linkedUserId = item.linkedUserId
        val signedInUserId = UserAccountManager.getInstance()
            .signedInUserId
        val packageDataModel = GuideManager.getInstance().currentPackageList
            .getPackageDataModel(resources.getInteger(R.integer.unlimited_package_coupon_id))
        // Falls back to -1 when the unlimited package is not in the current package list.
        val packageLinkedUserId = packageDataModel?.linkedUserId ?: -1L
        // Takes the first linked email that is not blank after trimming control and space
        // characters. When there is none, the guide's own emails are shown instead.
        var packageLinkedUserEmail = packageDataModel?.linkedUserEmails
            ?.firstOrNull { !it.trim { c -> c <= ' ' }.isEmpty() }
        val userSharedPreferences = UserSharedPreferences.get()
        val guideStoragePath = userSharedPreferences.userPreferredStoragePath
        val guidesLocation = File(guideStoragePath)

        // Picks the analytics event by checking whether the current list holds a header whose text
        // equals the popular-guides string.
        val popularGuides = adapter.items.any {
            it is SectionHeaderCardModel
                && it.name == getString(R.string.welcome_section_popular_guides)
        }

        if (popularGuides) {
            AnalyticsManager.getInstance().logWelcomePopularGuideClicked()
        } else {
            AnalyticsManager.getInstance().logWelcomeRecentGuideClicked()
        }

        // The branches below are tested in order and only the first match runs. For example, a
        // guide linked to user 7 while user 5 is signed in fails the unowned test and shows the
        // linked-to-others prompt.
        if (SingleGuideAppUtils.isSingleGuideApp(context) && SingleGuideAppUtils.isUpdateInProgress()) {
            openGuide((item.transientGuide ?: TransientGuide.fromGuideDataModel(item)) as Guide)
        } else if (linkedUserId == -1L && (packageLinkedUserId == -1L || signedInUserId == packageLinkedUserId)) {
            // Guide unowned or package unowned
            startActivity(PurchaseActivity.newPurchaseIntent(
                item.transientGuide as PurchasableItem, PurchaseSource.WELCOME, activity!!))
        } else if ((linkedUserId != signedInUserId && linkedUserId != 0L)
            || (linkedUserId != signedInUserId && packageLinkedUserId != signedInUserId
                && packageLinkedUserId != 0L && packageLinkedUserId != -1L)) {
            // Guide or package linked to another user
            dialogManager.showPromptUser(
                item.name,
                getString(
                    R.string.sync_guide_linked_to_others_message,
                    "\n\n" + (packageLinkedUserEmail ?: item.linkedUserEmails.joinToString("\n"))),
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_no_thanks),
                null
            ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(AccountActivity.newIntroIntent(activity))
                } else {
                    item.transientGuide?.also {
                        startActivity(PurchaseActivity.newPurchaseIntent(
                            it as PurchasableItem, PurchaseSource.WELCOME, activity!!))
                    }
                }
            }).setOnDismissListener { ActivityHelper.unlockOrientation(activity!!) }
        } else if (item.isDeleted) {
            // Guide owned by this user and deleted
            startActivity(
                PurchaseActivity.newPurchaseIntent(
                    item.transientGuide as PurchasableItem, PurchaseSource.WELCOME, activity!!))
        } else if (item.isDownloaded) {
            // Guide fully downloaded
            openGuide((item.transientGuide ?: TransientGuide.fromGuideDataModel(item)) as Guide)
        } else if (item.transientGuide == null) {
            // Nothing to open without a transient guide
        } else if (linkedUserId == signedInUserId && item.isValue
            && (!guidesLocation.exists() || !guidesLocation.canRead() || !guidesLocation.canWrite())) {
            // Guide storage location is not accessible
            ActivityHelper.lockOrientation(activity!!)
            // The positive button moves storage to internal files before buying. The neutral
            // button restarts the app, and cancel only closes the prompt.
            dialogManager.showPromptUser(
                null,
                getString(R.string.setting_external_storage_inaccessible_warning),
                null,
                getString(R.string.coverflow_download),
                getString(R.string.dialog_cancel),
                getString(R.string.common_restart_app)
            ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Reset storage to internal and download
                        val sharedPreferences = UserSharedPreferences.get()
                        sharedPreferences.userPreferredStoragePath = StorageManager
                            .getInstance()
                            .internalFilesDir
                            .absolutePath
                        // Cached database helpers are dropped after the storage path changes and
                        // before the purchase flow starts.
                        DBHelperFactory.removeHelpers()
                        startActivity(PurchaseActivity.newPurchaseIntent(
                            item.transientGuide as PurchasableItem,
                            PurchaseSource.GUIDE_PURCHASE,
                            activity!!))
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                        // Restart the app
                        val intent = Intent(activity, Main::class.java)
                        // NEW_TASK together with CLEAR_TASK starts Main in a fresh task and
                        // finishes the existing activities, which amounts to restarting the app.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION
                        activity!!.startActivity(intent)
                    }
                }
            }).setOnDismissListener { ActivityHelper.unlockOrientation(activity!!) }
        } else {
            // Guide not downloaded yet
            startActivity(
                PurchaseActivity.newPurchaseIntent(
                    item.transientGuide as PurchasableItem, PurchaseSource.WELCOME, activity!!))
        }
    }

    /**
     * While a single-guide update is running, this only shows the waiting dialog. The
     * SingleGuideAppGuideUpdatedEvent handler later opens the guide again.
     */
    private fun openGuide(guide: Guide) {
        // Wait for a running update to finish
        if (SingleGuideAppUtils.isSingleGuideApp(activity!!)
            && SingleGuideAppUtils.isUpdateInProgress()) {
            SingleGuideAppUtils.showUpdateWaitingDialog(dialogManager, activity)
            return
        }
        val guideManager = GuideManager.getInstance()
        val guideList = guideManager.currentGuideList
        val guide2 = guideList.getGuideDataModel(guide.guideId)
        // The key check applies only when guide sync is enabled and the guide is an isValue guide.
        // Every other guide opens directly.
        if (resources.getBoolean(R.bool.enable_guide_sync)
            && guide2 != null
            && guide2.isValue) {
            // This local shadows the parameter only inside the if block. GuideStartActivity below
            // still receives the Guide parameter.
            val guide = guideList.getGuideDataModel(guide.guideId)!!
            // A mismatch shows the corrupt-data question instead of opening the guide. Only the
            // positive answer deletes the guide and goes to purchase.
            if (guide.key != guideManager.calculateGuideKey(guide2)) {
                // Stored key does not match the calculated one
                ActivityHelper.lockOrientation(activity!!)
                dialogManager.showQuestion(
                    null,
                    getString(R.string.common_corrupt_data),
                    getString(R.string.restore_purchase_fragment_restore_now),
                    getString(R.string.dialog_cancel)
                ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> deleteGuideAndOpenPurchase(guide2)
                    }
                }).setOnDismissListener { ActivityHelper.unlockOrientation(activity!!) }
                return
            }
        }
        startActivity(GuideStartActivity.newIntent(guide, activity))
    }

    /**
     * Offline, this shows a toast and changes nothing. Otherwise it locks orientation, shows the
     * waiting dialog, then deletes, logs and opens purchase, in that order.
     */
    private fun deleteGuideAndOpenPurchase(guide: GuideDataModel) {
        if (!isInternetConnectionAvailable(null)) {
            showGenericErrorToast()
            return
        }
        ActivityHelper.lockOrientation(activity!!)
        showWaitingDialog()

        launch(UI) {
            try {
                DataController.getInstance().deletePurchasedGuideAsync(Collections.singletonList(guide), true)
                dismissWaitingDialog()

                // The product id is read from the guide's transient guide after the deletion and
                // logged as the delete event's value.
                val item = guide.transientGuide as PurchasableItem
                AnalyticsManager.getInstance().logCustomEvent(
                    AnalyticsManager.EVENT_TYPE_GUIDE_DELETE,
                    Collections.singletonMap<String, Any>(AnalyticsManager.ATTRIBUTE_VALUE, item.inAppProductId),
                    null)
                startActivity(
                    PurchaseActivity.newPurchaseIntent(
                        item, PurchaseSource.GUIDE_PURCHASE, activity!!))
            } catch (e: Exception) {
                showGenericErrorToast()
                handleExceptionOnUI(e)
            }
        }
    }

    /**
     * Looks up the unlimited package by its coupon id. A missing package or deal reaches
     * onOfferClick as null.
     */
    private fun onUnlimitedClick(item: WelcomeGarsavexUnlimitedBanner) {
        onOfferClick(GuideManager.getInstance().currentPackageList
            .getPackageDataModel(
                resources.getInteger(R.integer.unlimited_package_coupon_id))?.packageDeal)
    }

    /**
     * Works like onUnlimitedClick, but uses the phrasebook coupon id.
     */
    private fun onPhrasebookClick(item: WelcomePhrasebookUnlimitedBanner) {
        onOfferClick(GuideManager.getInstance().currentPackageList
            .getPackageDataModel(
                resources.getInteger(R.integer.phrasebook_unlimited_coupon_id))?.packageDeal)
    }

    private fun onCopyrightClick(item: GuideDataModel) {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        val applicationContext = applicationContext!!

        launch(UI) {
            try {
                CopyrightClickLoader(this@WelcomeAccountFragment, item, applicationContext).run()
            } catch (e: Exception) {
                showGenericErrorToast()
                handleExceptionOnUI(e)
            }
        }
    }

    private fun onEbdClick(item: WelcomeEbdBanner) {
        onOfferClick(item.product)
    }

    /**
     * A null item, from a missing package or deal, shows an error toast instead of opening the
     * purchase screen.
     */
    private fun onOfferClick(item: PurchasableItem?) {
        if (item == null) {
            showGenericErrorToast()
            return
        }
        AnalyticsManager.getInstance().logWelcomeOfferClicked(item.commonName)
        startActivity(PurchaseActivity.newPurchaseIntent(
            item, PurchaseSource.WELCOME, activity!!))
    }

    /**
     * Only the guides header has a show-all button, so every call switches the start screen to the
     * guides page.
     */
    private fun onShowMoreClick(item: SectionHeaderCardModel) {
        EventBus.getDefault().post(
            MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES))
    }

    private fun onRestorePurchasesClick(item: WelcomeRestorePurchasesItem) {
        startActivity(RestorePurchasesActivity.newIntent(
            MainActivity.StartScreenPage.GUIDES, true, activity))
    }

    companion object {
        /**
         * Computed once when the companion object is initialized: true only when the resource flag
         * is on and the device is not a tablet.
         */
        @JvmField
        val USE_WELCOME_ACCOUNT_SCREEN =
            AppState.getInstance().resources.getBoolean(R.bool.welcome_account_screen_enabled) &&
                DeviceInfo.getFormFactor() != FormFactor.TABLET
        private val MY_GUIDE_HEADER_RES_ID = R.string.guide_list_section_header_my_guide
        private val POPULAR_GUIDES_HEADER_RES_ID = R.string.welcome_section_popular_guides
        private val RECENT_GUIDES_HEADER_RES_ID = R.string.welcome_section_recent_guides
        /**
         * The same banner and restore instances are reused by every repaint.
         */
        internal val UNLIMITED_BANNER = WelcomeGarsavexUnlimitedBanner()
        internal val PHRASEBOOK_BANNER = WelcomePhrasebookUnlimitedBanner()
        internal val RESTORE_PURCHASES_ITEM = WelcomeRestorePurchasesItem()
    }
}
