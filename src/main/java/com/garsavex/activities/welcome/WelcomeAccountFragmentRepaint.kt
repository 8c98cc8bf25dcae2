/*
 * Builds the ordered card list for the welcome account screen and hands it to the fragment's
 * adapter. The cards run from the account overview and package notifications through guides,
 * trips, special offers and devices, and end with restore purchases. Each data load runs on
 * IoContext through withContext, so the fragment is checked for being destroyed or detached before
 * the adapter is touched. After painting, it refreshes devices once per start while signed in with
 * a network, then calls repaint, which passes through here again.
 */
package com.garsavex.activities.welcome

import android.content.Context
import com.garsavex.R
import com.garsavex.account.User
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.guide.SectionHeaderCardModel
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.IoContext
import com.garsavex.models.Language
import com.garsavex.singleguideapp.SingleGuideAppUtils
import kotlinx.coroutines.experimental.withContext

/**
 * Rebuilds the welcome account list of [WelcomeAccountFragment]; data is loaded on [IoContext].
 */
internal suspend fun WelcomeAccountFragment.repaintAccount(user: User?, context: Context, accountManager: UserAccountManager, language: Language) {
    val userSp = UserSharedPreferences.get()
    val items = ArrayList<Any>()

    // A missing user maps to id 0, which is still used for the stored recent guide and trip ids
    // and for the plugins' user id.
    val userId = user?.id ?: 0L

    if (user == null) {
        items.add(SectionHeaderCardModel(context.getString(R.string.welcome_section_account)))
    }

    items.add(UserAccountOverviewItem(user, accountManager.getLastSignedInUserEmail() ?: ""))

    // fill packages notifications if any

    val packageNotifications = withContext(IoContext) { packageNotifications() }

    items.addAll(packageNotifications)

    // These two flags decide which offer banners appear further down, by matching notification
    // coupon ids against resource integers.
    val hasUnlimited = packageNotifications.any { it.couponId == context.resources.getInteger(R.integer.unlimited_package_coupon_id) }
    val hasPhrasebook = packageNotifications.any { it.couponId == context.resources.getInteger(R.integer.phrasebook_unlimited_coupon_id) }

    // The event based discount is shown here only to signed-in users without the unlimited package.
    var ebdBanner = loadEventBasedDiscount()
    // Records whether the discount banner was already placed near the top, so the special offers
    // section does not add it a second time.
    var ebdBannerAdded = false

    if (ebdBanner != null && user != null && !hasUnlimited) {
        items.add(ebdBanner)
        ebdBannerAdded = true
    }

    // fill guides

    val singleGuideId = SingleGuideAppUtils.getSingleGuideId(context)

    // Reverses the stored order and keeps at most three ids.
    val lastGuideIds = userSp.getLastOpenedGuides(userId).reversed().take(3)

    val guides = withContext(IoContext) { guides(lastGuideIds, userId, singleGuideId) }

    val recentGuidesHeaderCard = SectionHeaderCardModel(
            context.getString(when {
                SingleGuideAppUtils.isSingleGuideApp(context) -> R.string.guide_list_section_header_my_guide
                // This is true when every loaded guide is among the recent ids, and also when no
                // guides loaded; otherwise the popular header is used.
                guides.all { lastGuideIds.contains(it.guideId) } -> R.string.welcome_section_recent_guides
                else -> R.string.welcome_section_popular_guides
            }),
            singleGuideId == 0
    )
    items.add(recentGuidesHeaderCard)
    items.add(WelcomeGuidesItem(guides))

    // fill trips

    val lastOpenedTripIds = userSp.getLastOpenedTrips(userId).reversed().take(3)

    val userTrips = withContext(IoContext) { userTrips(userId) }

    fallbackTripName = withContext(IoContext) { fallbackTripName(userTrips) }

    val trips = withContext(IoContext) { trips(userTrips, lastOpenedTripIds) }
    // Card models are built only when there are trips to show.
    val tripMap = if (trips.isEmpty()) listOf() else withContext(IoContext) { tripCardModels(trips) }

    if (trips.isNotEmpty()) {
        val recentTripsHeaderCard = SectionHeaderCardModel(context.getString(R.string.welcome_section_recent_trips))
        items.add(recentTripsHeaderCard)
        items.add(WelcomeTripsItem(trips, tripMap))
    }

    /**
     * If have either unlimited coupon persisted, or phrasebook coupon persisted - we show whichever missing.
     */

    if (!hasPhrasebook || (!hasUnlimited && (ebdBanner == null || user == null))) {
        items.add(SectionHeaderCardModel(context.getString(R.string.welcome_section_special_Offers)))

        if ((!hasUnlimited && ebdBanner != null && !ebdBannerAdded)) {
            items.add(ebdBanner)
        } else if (!hasUnlimited && !ebdBannerAdded) {
            items.add(WelcomeAccountFragment.UNLIMITED_BANNER)
        }
        if (!hasPhrasebook) {
            items.add(WelcomeAccountFragment.PHRASEBOOK_BANNER)
        }
    }

    // load devices

    val devices = if (user == null) listOf() else withContext(IoContext) { devices() }

    if (devices.isNotEmpty()) {
        val headerCard = SectionHeaderCardModel(context.getString(R.string.signed_in_account_fragment_devices_header))
        items.add(headerCard)

        items.addAll(devices)
    }

    // Restore purchases is offered only to a signed-out user with no guides listed.
    if (user == null && guides.isEmpty()) {
        items.add(SectionHeaderCardModel(context.getString(R.string.welcome_section_restore_purchases)))
        items.add(WelcomeAccountFragment.RESTORE_PURCHASES_ITEM)
    }

    // The fragment may have gone away during the suspended loads above.
    if (isViewDestroyed() || !isAdded) return

    packageNotificationPlugin.setUserId(userId)
    guidesPlugin.setUserId(userId)

    adapter.data = items
    adapter.notifyDataSetChanged()

    // refresh device list once each time the app starts

    if (!networkManager.isActiveNetworkConnected || user == null || deviceListRefreshedOnStart) {
        swipeRefreshLayout.isRefreshing = false
        return
    }

    // Set before refreshing, so the repaint below ends here.
    deviceListRefreshedOnStart = true

    withContext(IoContext) { refreshDevices() }

    // show the refreshed device list
    repaint()
}
