/*
 * Turns an incoming deep-link intent into the list of intents to launch, choosing a branch by the
 * first segment of the link's path. Each branch reads IDs from the last path segment or the query,
 * looks up guides, packages, trips or a server response through shared singletons, and adds one or
 * more intents in launch order. For a missing guide, package or trip, most branches post a sticky
 * start-screen event and return a single NO_ACTION entry instead of an empty list. The map and
 * trip branches call routeIntent again on a built guide link, then add their own screen only when
 * that first intent opens the guide directly.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.GiftUnlimitedPackageActivity
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.MainActivity.StartScreenPage
import com.garsavex.activities.MainActivity.StartScreenPageSelectedEvent
import com.garsavex.activities.MapActivity
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity
import com.garsavex.activities.RestorePurchasesActivity
import com.garsavex.activities.fragments.PurchaseFragment
import com.garsavex.activities.placedetail.PlaceDetailActivity
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.activities.tripplanner.TripOverviewActivity
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.activities.tripplanner.TripPlannerStartActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.Guide
import com.garsavex.models.GuideLocation
import com.garsavex.models.Language
import com.garsavex.models.TransientGuide
import com.garsavex.network.NetworkManager
import com.garsavex.network.TransferMobileSalesRequest
import com.garsavex.network.TransferMobileSalesResponse
import de.greenrobot.event.EventBus
import java.io.Serializable
import java.util.UUID

/**
 * Converts the provided intent's URI into one or more launchable intents, as per the
 * app's supported deep links.
 */
class UriPathIntentRouter : IntentRouter {

    /**
     * Returns an empty list when the intent has no data, when the path has no segments, when the
     * first segment matches no branch, or when a branch adds nothing, as in the 'locations' branch
     * when no downloaded guide holds the location.
     */
    @Suppress("UNUSED_VARIABLE")
    override fun routeIntent(intent: Intent, context: Context): List<Intent> {

        val applicationContext = context.applicationContext

        // An intent without a data string cannot be routed, so it yields no intents rather than a
        // failure.
        val oldUrlString = intent.dataString ?: return emptyList()
        /*
         * If the link didn't include the protocol, we'll need to add it for Uri.parse() to work.
         */
        val uriString = if (oldUrlString.contains("://")) oldUrlString
            else "http://" + oldUrlString
        // With the scheme added, "example.com/guides/5" parses with example.com as host and path
        // segments guides and 5, so segment 0 is the route key.
        val uri = Uri.parse(uriString)
        // A link with only a host, such as "example.com/", has no route key and yields nothing.
        if (uri.pathSegments.isEmpty()) {
            return emptyList()
        }

        // Here're all the objects we may need for the intent-creation calls below.
        val languageManager = LanguageManager.getInstance()
        val appLanguage = languageManager.appLanguage
        val guideManager = GuideManager.getInstance()
        val sharedPrefs = UserSharedPreferences.get()
        val accountManager = UserAccountManager.getInstance()
        val signedInUserId = accountManager.signedInUserId

        TwLog.i(javaClass, "Attempting to route intent with URI: $uriString")

        val parameters = StringUtils.queryToParameters(uri.query)
        val intents = mutableListOf<Intent>()

        // Only segment 0 picks the branch; IDs are read from the last segment, so "guides/any/123"
        // still resolves guide 123.
        when (uri.pathSegments[0]) {
            "guides", "open_guide" -> {
                // For "guides/123?coupon=ABC", couponCode is "ABC" and guideId falls back to 123
                // from the path, because the query has no location_id.
                val couponCode = parameters["coupon"]
                // This may have been passed either as a query parameter or a path segment.
                val guideId = parameters["location_id"]?.toIntOrNull()
                        ?: uri.lastPathSegment?.toIntOrNull()

                // A coupon with no guide ID passes this check, but guideDataModel stays null
                // below, so that link also ends on the guides page with NO_ACTION.
                if (guideId == null && couponCode == null) {
                    TwLog.w(javaClass, "Got 'open_guide path' with no guide and no coupon!")
                    // Posting the event as sticky lets a subscriber that registers later still
                    // receive it and open the guides page.
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(
                            StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // Store the coupon code before creating the intent for the destination Activity.
                if (couponCode != null) {
                    // The coupon is stored even if the guide lookup below fails, so it stays set
                    // for a later purchase flow.
                    PurchaseFragment.setGuideDeeplinkCouponCode(couponCode)
                }


                // A guide missing from the current list triggers one refresh of the server-listed
                // guides and a second lookup; there is no further retry.
                var guideDataModel = if(guideId == null) null
                        else guideManager.currentGuideList.getGuideDataModel(guideId)
                if (guideDataModel == null && guideId != null ) {
                    guideManager.refreshServerListedGuides(signedInUserId, appLanguage)
                    guideDataModel = guideManager.currentGuideList.getGuideDataModel(guideId)
                }

                // A data model without a transient guide counts as not found, the same as a
                // missing model.
                val guide = guideDataModel?.transientGuide

                if (guideDataModel == null || guide == null) {
                    TwLog.w(javaClass, "Could not find guide with ID: $guideId")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(
                            StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                } else {
                    // Only a guide that is both downloaded and accessible to the signed-in user
                    // opens directly; any other guide goes to the purchase screen with the upsell
                    // source. The map and trip branches rely on this choice.
                    if (guideDataModel.isDownloaded && guideDataModel.isAccessible(signedInUserId)) {
                        intents.add(GuideStartActivity.newIntent(guide, applicationContext))
                    } else {
                        intents.add(PurchaseActivity.newPurchaseIntent(
                                guide, PurchaseSource.UPSELL_INTENT, applicationContext))
                    }
                }
            }
            "locations"                 -> {
                // A non-numeric last segment, such as "locations/abc", gives null and ends routing
                // with an empty list, with no start-screen event.
                val locationId = uri.lastPathSegment?.toIntOrNull()
                if (locationId == null) {
                    TwLog.w(javaClass, "Got 'locations' path with invalid locationId: $locationId")
                    return emptyList()
                }
                val (location, guide) = getLocationAndGuide(
                        locationId, guideManager, signedInUserId, appLanguage)
                // A location found in no downloaded guide leaves guide null, so nothing is added
                // and the final check returns an empty list.
                if (guide != null) {
                    intents.add(PlaceDetailActivity.newPlaceDetailIntent(
                            applicationContext,
                            guide,
                            guide.sscEquivalent,
                            null,
                            listOf(PlaceDetailItem.newItem(locationId)),
                            0,
                            0,
                            false
                    ))
                }
            }
            // Opens the map of a guide, or of the most recently opened one for "mru".
            "map"                       -> {
                // For "mru" the guide ID is the first '|'-separated field of the last opened guide
                // key; a key starting "42|" gives 42. A missing key or a non-numeric field gives
                // null.
                val guideId = if (uri.lastPathSegment == "mru") {
                    sharedPrefs.lastOpenedGuideKey?.split("|")?.firstOrNull()?.toIntOrNull()
                } else uri.lastPathSegment?.toIntOrNull()

                if (guideId == null) {
                    TwLog.w(javaClass, "Got 'locations' path with invalid guideId: $guideId")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(
                            StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // Add an intent into the guide start page.
                val preMapIntent = Intent.parseUri(
                        "https://www.travelguide.example/guides/${guideId}", 0)
                // The nested call runs the guides branch, so the first intent is either the guide
                // start screen or the purchase screen. If that guide is unknown, the nested call
                // posts its own event and this list holds its NO_ACTION entry.
                intents.addAll(routeIntent(preMapIntent, applicationContext))

                // Get the TransientGuide object for the map intent; the recursive call above will
                // have cached it in the client model if we're at this point now.
                val guideDataModel = guideManager.currentGuideList.getGuideDataModel(guideId)
                // After the nested call the guide should be in the current list; the cached
                // server-listed guide is the fallback when its model has no transient guide.
                val guide: TransientGuide? = guideDataModel?.transientGuide
                        ?: guideManager.getCachedServerListedGuide(guideId, appLanguage)
                if (guide != null) {
                    // The map is stacked on top only when the guide opens directly; a guide that
                    // needs purchase leaves the purchase screen as the only intent.
                    if (intents.firstOrNull()?.component?.className == GuideStartActivity::class.java.name) {
                        // Ensure that we go to the Map of this fine guide.
                        val mapIntent = Intent(applicationContext, MapActivity::class.java)
                        mapIntent.putExtra("current_guide", guide as Serializable)
                        intents.add(mapIntent)
                    }
                }
            }
            "special_offers"            -> {
                // The product ID is the last segment as is, so "special_offers/abc" looks up
                // "abc".
                val productId = uri.lastPathSegment

                // A null or blank product ID skips the refresh below and, unless the cache returns
                // a package for it, ends on the special offers page.
                var garsavexPackage = guideManager.getCachedServerListedPackage(
                                productId, appLanguage)

                // On a cache miss for a non-blank product ID, refresh the server-listed packages
                // and look it up again.
                if (garsavexPackage == null && productId != null && productId.trim().isNotEmpty()) {
                    val signedInAccount = UserAccountManager.getInstance().signedInUserId
                    guideManager.refreshServerListedPackages(signedInAccount, appLanguage)
                    garsavexPackage = guideManager.getCachedServerListedPackage(
                            productId, appLanguage)
                }

                if (garsavexPackage == null) {
                    TwLog.w(javaClass, "Could not find package with product ID: $productId")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(
                            StartScreenPage.SPECIAL_OFFERS))
                    return listOf(IntentRouter.NO_ACTION)
                } else {
                    val resources = applicationContext.resources
                    // The coupon ID is checked against the two resource values in order, so if
                    // both held the same value the gift screen would win. Any other coupon ID
                    // falls to the plain purchase intent.
                    intents.add(when(garsavexPackage.couponId) {
                        resources.getInteger(R.integer.gift_unlimited_package_coupon_id) -> {
                            GiftUnlimitedPackageActivity.newIntent(garsavexPackage,
                                    applicationContext, PurchaseSource.SALES_PUSH)
                        }

                        resources.getInteger(R.integer.unlimited_package_coupon_id)
                        -> {
                            // When the resource flag is set, the unlimited package opens the
                            // mini-app upsell screen, which takes no package; otherwise it uses
                            // the normal purchase flow.
                            if (resources.getBoolean(R.bool.is_garsavex_miniapp)) {
                                MiniappContainerUnlimitedUpsellActivity.newIntent(applicationContext)
                            } else {
                                PurchaseActivity.newPurchaseIntent(
                                        garsavexPackage,
                                        PurchaseSource.SALES_PUSH,
                                        applicationContext)
                            }
                        }

                        else -> PurchaseActivity.newPurchaseIntent(garsavexPackage,
                                PurchaseSource.SALES_PUSH, applicationContext)
                    })
                }
            }
            "trips"                     -> {
                // For "mru" the trip is the last one the signed-in user opened; otherwise the last
                // segment must be a UUID, and a malformed one is caught and becomes null.
                val tripId = if (uri.lastPathSegment == "mru") {
                    sharedPrefs.getLastOpenedTrip(signedInUserId)
                } else try {
                    UUID.fromString(uri.lastPathSegment)
                } catch(e: IllegalArgumentException) {
                    null
                }

                if (tripId == null) {
                    TwLog.w(javaClass, "Invalid tripId ${uri.lastPathSegment}!")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(
                            StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                val coreDatabaseHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
                val placeListDao = coreDatabaseHelper.placeListDao

                val allPlaceLists = placeListDao.getAllForUser(signedInUserId)

                // The user's own place lists are searched first, and the DAO lookup by ID is the
                // fallback, so the trip found may belong to another user or be deleted.
                val tripPlanner = allPlaceLists.firstOrNull { it.placeListId == tripId }
                        ?: placeListDao.queryForId(tripId)

                if (tripPlanner == null) {
                    TwLog.w(javaClass, "Could not find trip with tripId ${uri.lastPathSegment}!")
                    EventBus.getDefault().postSticky(StartScreenPageSelectedEvent(
                            StartScreenPage.GUIDES))
                    return listOf(IntentRouter.NO_ACTION)
                }

                // Add an intent into the guide start page.
                val preMapIntent = Intent.parseUri(
                        "https://www.travelguide.example/guides/${tripPlanner.guideId}", 0)
                // The nested guides call decides, as in the map branch, whether the trip screens
                // can follow the guide start screen.
                intents.addAll(routeIntent(preMapIntent, applicationContext))

                // Get the TransientGuide object for the map intent; the recursive call above will
                // have cached it in the client model if we're at this point now.
                val guideDataModel = guideManager.currentGuideList.getGuideDataModel(tripPlanner.guideId)
                val guide: TransientGuide? = guideDataModel?.transientGuide
                        ?: guideManager.getCachedServerListedGuide(tripPlanner.guideId, appLanguage)
                if (guide != null) {
                    // Without a direct guide start, no trip planner screens are added, and the
                    // list holds only what the nested call returned.
                    if (intents.firstOrNull()?.component?.className == GuideStartActivity::class.java.name) {
                        // Ensure that we go to the Trip Planner of this fine guide for the trip
                        // we may have found above.
                        intents.add(TripPlannerStartActivity.newIntent(guide as Guide,
                                applicationContext))

                        // The overview opens only for a trip the signed-in user owns that is not
                        // deleted; anyone else's trip stops at the planner start screen.
                        if (!tripPlanner.isDeleted && tripPlanner.userId == signedInUserId) {
                            // The fallback name is derived from all of the user's place lists, so
                            // it is computed here rather than inside the overview screen.
                            val defaultName =
                                    TripPlannerDataHelper.getNextPlaceListFallbackName(allPlaceLists, applicationContext)

                            intents.add(TripOverviewActivity.newIntent(tripPlanner, defaultName, guide,
                                    applicationContext))
                        }
                    }
                }
            }
            /*
             * Transfers mobile sales to the signed-in account and shows the server's message.
             */
            "transfer_purchases"        -> {
                // A blank or whitespace-only ua_hash is treated as missing, and this branch
                // returns an empty list without posting any start-screen event.
                val uaHash = parameters["ua_hash"]?.trim()
                if (uaHash == null || uaHash.isEmpty()) {
                    TwLog.w(javaClass, "Got a 'transfer_purchases' path without a ua_hash!")
                    return emptyList()
                }
                val partnerId = parameters["partner_id"]?.toIntOrNull()
                if (partnerId == null) {
                    TwLog.w(javaClass, "Got a 'transfer_purchases' path without a partner_id!")
                    return emptyList()
                }

                // The transfer request runs from within routing, and any missing response or
                // non-OK HTTP or API status ends routing with no intents.
                val response = NetworkManager.getInstance().execute(
                        TransferMobileSalesRequest(applicationContext,
                                appLanguage, uaHash, partnerId)) as TransferMobileSalesResponse?
                if (response == null || !response.isHttpStatusOk || !response.isApiStatusOK) {
                    TwLog.e(javaClass, "Failed to transfer mobile sales!")
                    return emptyList()
                }
                // A successful transfer with a null or blank message still yields no intents,
                // since the dialog has nothing to show.
                if (response.userMessage.isNullOrBlank()) {
                    TwLog.e(javaClass, "No message to show to the user! Skipping interaction.")
                    return emptyList()
                }
                val restorePurchasesIntent = RestorePurchasesActivity.newIntent(
                        StartScreenPage.GUIDES,
                        true,
                        applicationContext)
                // When nothing was transferred the dialog is marked dialog-only, and the null
                // negative text leaves a single OK button. With one or more transfers it gets both
                // OK and cancel buttons.
                restorePurchasesIntent.putExtra("com.garsavex.deeplink.IntentRouter.SHOW_DIALOG", true)
                restorePurchasesIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_ONLY",
                        response.transferredCount == 0)
                restorePurchasesIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE",
                        response.userMessage)
                restorePurchasesIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE",
                        context.getString(R.string.dialog_ok))
                restorePurchasesIntent.putExtra("com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE",
                        if (response.transferredCount == 0) null
                        else context.getString(R.string.dialog_cancel))
                intents.add(restorePurchasesIntent)
            }
        }

        // The short class names of the chosen intents are logged in launch order, for example a
        // guide start followed by a map.
        if (intents.isNotEmpty()) {
            TwLog.i(javaClass, "Found Intents for URI: $uriString, ${intents.map {
                it.component?.shortClassName
            }.joinToString(",")}")
            return intents
        } else {
            TwLog.w(javaClass, "Could not find Intent for URI: $uriString")
            return emptyList()
        }
    }

    /**
     * Returns the first found location with its guide. The guide can be null while the location is
     * not, and both are null when no downloaded, accessible guide has the location.
     */
    private fun getLocationAndGuide(locationId: Int, guideManager: GuideManager, userId: Long,
                                    language: Language): Pair<GuideLocation?, TransientGuide?> {
        var location: GuideLocation? = null
        var guide: TransientGuide? = null
        // Only guides that are downloaded and accessible to this user are searched, since a
        // location row is read from each guide's own database.
        val downloadedGuides = guideManager.currentGuideList.let { list ->
            list.immutableMyGuidesList.filter {
                it.isDownloaded && it.isAccessible(userId)
            }
        }
        // Stop at the first downloaded guide that contains the location.
        for (downloadedGuide in downloadedGuides) {
            val guideDatabaseHelper = DBHelperFactory.getHelper(downloadedGuide.guideId, DatabaseType.GUIDES)
            // The location is looked up in the given language inside one guide's database; a miss
            // moves on to the next guide.
            location = guideDatabaseHelper.guideLocationDao.getGuideLocationWithId(locationId,
                    downloadedGuide.guideId, language)
            if (location != null) {
                guide = downloadedGuide.transientGuide
                if (guide == null) {
                    TwLog.w(javaClass, "Could not find guide ${downloadedGuide.guideId} for location $location!")
                }
                // The search stops at the first hit even when its transient guide is null, so
                // later guides are not checked.
                break
            }
        }
        if (location == null) {
            TwLog.w(javaClass, "Could not find location $locationId in downloaded guides!")
        }

        return Pair(location, guide)
    }
}
