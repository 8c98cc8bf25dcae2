/*
 * Shows a point of interest's title and description by binding two item plugins into fixed
 * containers of the layout, then reacts to clicks the plugins report back. The guide, title item
 * and description item are read lazily from the saved instance state first and from the arguments
 * otherwise. A rating click opens the partner link in an external browser. A publisher logo click
 * resolves an author id, fetches the source info on the IO context and shows it in an info dialog.
 * Each path stops early when a check fails.
 */
package com.garsavex.activities.placedetail.poi

import android.os.Bundle
import android.view.View
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.helpers.AccommodationBookingHelper
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Affiliate
import com.garsavex.models.AffiliatePartner
import com.garsavex.models.Guide
import com.garsavex.models.Publisher
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetContentSourceInfoRequest
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class PoiDescriptionFragment : AbstractFragment() {

    override val contentViewResourceId: Int
        get() = R.layout.poi_description_fragment

    /**
     * Resolved once, on first use. Arguments lacking the key fail at the cast, and a fragment with
     * neither bundle fails at the final !!.
     */
    private val guide by lazy {
        when {
            savedInstanceState != null && savedInstanceState!!.containsKey(KEY_GUIDE) -> {
                savedInstanceState!!.get(KEY_GUIDE) as Guide
            }
            arguments != null -> {
                arguments!![KEY_GUIDE] as Guide
            }
            else -> {
                null
            }
        }!!
    }

    /**
     * Resolved the same way as guide, under its own key.
     */
    private val titleItem by lazy {
        when {
            savedInstanceState != null && savedInstanceState!!.containsKey(KEY_POI_TITLE_ITEM) -> {
                savedInstanceState!!.get(KEY_POI_TITLE_ITEM) as PoiTitleItem
            }
            arguments != null -> {
                arguments!![KEY_POI_TITLE_ITEM] as PoiTitleItem
            }
            else -> {
                null
            }
        }!!
    }

    /**
     * Resolved the same way as guide, under its own key.
     */
    private val descriptionItem by lazy {
        when {
            savedInstanceState != null && savedInstanceState!!.containsKey(KEY_POI_DESCRIPTION_ITEM) -> {
                savedInstanceState!!.get(KEY_POI_DESCRIPTION_ITEM) as PoiDescriptionItem
            }
            arguments != null -> {
                arguments!![KEY_POI_DESCRIPTION_ITEM] as PoiDescriptionItem
            }
            else -> {
                null
            }
        }!!
    }

    private val titlePlugin by lazy {
        // Distances are shown with the default formatter, and item clicks go to onTitleItemClick.
        PoiTitleItemPlugin(DecorationHelper.getDefaultDistanceFormatter(), this::onTitleItemClick)
    }

    /**
     * The third argument is a no-op callback, so only publisher logo clicks are handled here.
     */
    private val descriptionPlugin by lazy {
        PoiDescriptionItemPlugin(
                true,
                false,
                { },
                this::onPublisherLogoClick)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = titleItem.title

        // The title is already set as the page title, so the item is bound with an empty title to
        // keep it from showing twice.
        titlePlugin.onBindHolder(
                holder = titlePlugin.newHolder(parent = findViewById(R.id.title_item)!!),
                item = titleItem.copy(title = ""))

        // Unlike the title, the description item is bound unchanged.
        descriptionPlugin.onBindHolder(
                holder = descriptionPlugin.newHolder(parent = findViewById(R.id.description_item)!!),
                item = descriptionItem)
    }

    /**
     * Handle click on item.
     */
    internal fun onTitleItemClick(item: PoiTitleItem) {
        // only a rating with a partner and a link is clickable
        if (item.ratingAffiliate.partner != AffiliatePartner.NONE
                && item.ratingAffiliate.url.isNotEmpty()) {
            // onAffiliateClick repeats the partner and url checks, so it can be called with an
            // unchecked affiliate.
            onAffiliateClick(item.ratingAffiliate)
        }
    }

    /**
     * Handle click on affiliate link.
     */
    private fun onAffiliateClick(affiliate: Affiliate?) {
        // validation
        if (affiliate == null
                || affiliate.partner == AffiliatePartner.NONE
                || affiliate.url.isEmpty()) {
            // A null, partnerless or linkless affiliate ends here without opening anything.
            showGenericErrorToast()
            return
        }

        // prepare affiliate url
        val affiliateUrl = when (affiliate.partner) {
            AffiliatePartner.BOOKING_COM -> {
                AccommodationBookingHelper.getFormattedBookingUrl(affiliate.url,
                        AccommodationEventLabel.POI, guide.guideId, context!!.applicationContext)
            }
            else -> affiliate.url
        }

        // no connection
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            // The connection helper receives the error text, so this return adds no message of its
            // own.
            return
        }

        // open link in browser
        val intent = ActivityHelper.createExternalUrlIntent(affiliateUrl)
        startActivity(intent)
    }

    /**
     * Handle click logo of publisher, load source description and show dialog with info
     */
    internal fun onPublisherLogoClick(publisher: Publisher) {
        // check author Id
        val authorId = AppState.getInstance().serverConfig.getAuthorIdForPublisher(publisher)
        // A publisher with no author id in the server config cannot be looked up.
        if (authorId == null) {
            showGenericErrorToast()
            return
        }

        // check internet connection
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }

        // make request in background
        launch(UI) {
            val response = withContext(ioContext) {
                NetworkManager.getInstance().execute(GetContentSourceInfoRequest(
                        authorId, guide.guideId, applicationContext, language))
            }

            // view can be destroyed while we wait async result
            if (isViewDestroyed) {
                return@launch
            }

            // A response is shown only with an OK status and a non-empty description; an OK
            // response with an empty description also gets the error toast.
            if (response.isApiStatusOK() && response.description.isNotEmpty()) {
                dialogManager.showInfo(response.title, response.description)
            } else {
                showGenericErrorToast()
            }
        }
    }

    companion object {

        /**
         * Keys shared by the arguments and the saved state bundles.
         */
        const val KEY_GUIDE = "KEY_GUIDE"

        /**
         * The stored string differs from the constant's name, so callers must use the constant
         * rather than a literal.
         */
        const val KEY_POI_TITLE_ITEM = "KEY_TITLE_ITEM"

        const val KEY_POI_DESCRIPTION_ITEM = "KEY_DESCRIPTION_ITEM"
    }
}
