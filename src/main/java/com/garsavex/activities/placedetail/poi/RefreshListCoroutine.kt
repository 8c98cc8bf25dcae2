/*
 * Assembles the rows of a place detail screen from data cached on a PoiDetailFragmentB, then hands
 * them to the UI dispatcher. refreshList first fills in any fragment fields that are still
 * missing, each one built from the one before: trip item id, trip item, location id, added-to-trip
 * count and place detail. The fields are stored back on the fragment, so a later call reuses them.
 * It then appends sections in a fixed order, separated by full-bleed dividers, and starts
 * background loads for location details, publishers and the map snapshot if they are absent.
 * Finally it resolves media and launches a RefreshListUpdater on the UI dispatcher.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.placedetail.MapSnapshotItem
import com.garsavex.activities.placedetail.PlaceHeaderItem
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.extensions.android.context.dpToPx
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.StringUtils
import com.garsavex.location.LocationManager
import com.garsavex.location.ElneViaSdkManager
import com.garsavex.map.provider.MapIcon
import com.garsavex.models.AffiliatePartner
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.Publisher
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalInsetDivider
import com.garsavex.view.VerticalSpaceItem

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Keeps no state of its own; every input and every cached result is read from or written to the
 * fragment passed in.
 */
internal class RefreshListCoroutine(private val fragment: PoiDetailFragmentB) {

    /**
     * Builds the whole list of rows for the detail screen, then hands the rows and gallery items
     * to RefreshListUpdater on the UI dispatcher. It returns without output when the fragment is
     * not added, which is what the context!! below relies on.
     */
    suspend fun CoroutineScope.refreshList() {
        if (!fragment.isAdded) return

        val context = fragment.context!!
        val applicationContext = context.applicationContext
        val signedInUserId = UserAccountManager.getInstance().signedInUserId
        // The purchase state is used only to choose the description length limit further down.
        val isPurchased = GuideManager.getInstance().currentGuideList.isPurchased(fragment.guide.guideId, signedInUserId)

        // Each Elvis or zero check keeps a value that is already loaded, so repeated refreshes
        // skip these lookups; if the location id stays 0, the count is set to 0 without a lookup.
        fragment.tripItemId = fragment.tripItemId ?: fragment.getTripItemId()
        fragment.tripItem = fragment.tripItem ?: fragment.getTripItem(fragment.tripItemId)
        fragment.locationId = if (fragment.locationId == 0) fragment.getLocationId(fragment.tripItem) else fragment.locationId
        fragment.addedToTripCount = if (fragment.locationId == 0) 0 else fragment.getAddedToTripCount(fragment.locationId, fragment.guide.guideId, signedInUserId)

        // When no place detail can be loaded, the whole section-building block is skipped and
        // items stays empty.
        fragment.poiDetail = fragment.poiDetail ?: fragment.loadPoiDetail(fragment.locationId, fragment.guide)

        val items = mutableListOf<Any>()
        val lastKnownLocation = LocationManager.getInstance().lastKnownLocation
        val detail = fragment.poiDetail
        if (detail != null) {
            // Counts only the reviews written by the signed-in user, not all reviews.
            fragment.reviewCount = detail.reviews.count { it.authorId == signedInUserId }

            // Without a known location or with invalid place coordinates, the title row gets a
            // distance of 0.0 rather than null.
            val distanceMeters = if (lastKnownLocation == null || !detail.guideLocation.hasValidCoordinates())
                0.0
            else
                lastKnownLocation.distanceTo(detail.guideLocation.androidLocation).toDouble()

            // Only the first price fact is shown; an absent or empty set, or a null from the
            // formatter, gives an empty string.
            val priceFacts = detail.factTypeToFactsMap[FactType.PRICE_LEVEL.id] as LinkedHashSet<Fact>?
            val priceValue = if (priceFacts == null || priceFacts.isEmpty()) "" else DecorationHelper.getFactTextValuePoiDetail(applicationContext.resources, priceFacts.first()) ?: ""
            val affiliate = fragment.getAffiliate(fragment.locationDetails)
            val placeTitleFact = fragment.getGroupSpecificTitleFact(detail, applicationContext)
            items.add(PoiTitleItem(detail.guideLocation.name, detail.guideLocation.categorySubName, placeTitleFact, priceValue, distanceMeters, affiliate))

            // Only the first tour becomes a row, even if the details hold several.
            if (fragment.locationDetails != null && fragment.locationDetails!!.tours != null) {
                val tour = fragment.locationDetails!!.tours.firstOrNull()
                if (tour != null) {
                    items.add(VerticalFullBleedDivider())
                    items.add(tour)
                }
            }

            // The accommodation row is added only when accommodation exists and its partner is not
            // NONE.
            if (fragment.locationDetails != null && fragment.locationDetails!!.accommodation.takeIf { it != null && it.partner != AffiliatePartner.NONE } != null) {
                items.add(VerticalFullBleedDivider())
                items.add(AccommodationAffiliate(fragment.locationDetails!!.accommodation))
            }

            // With no texts, the author id falls back to 0, and the publisher is derived from
            // that.
            val authorId = detail.texts?.authorId ?: 0
            var authorType = Publisher.fromAuthorId(authorId)

            // The description is preferred over the teaser; the row is skipped below when both are
            // missing.
            val text = detail.texts?.description ?: detail.texts?.teaser ?: ""

            // Example: for an unpurchased guide whose publisher is in PREMIUM_PUBLISHERS, the
            // preview is cut at 100 characters; in every other case it is cut at 250.
            val maxLength = if (!isPurchased && PoiDetailFragmentB.PREMIUM_PUBLISHERS.contains(authorType)) 100 else 250
            // HTML is stripped and newlines become spaces, so the preview is single-line plain
            // text, while the full text goes to the row unchanged.
            val ellipsized = StringUtils.ellipsizeText(StringUtils.stripSimpleHtml(text).replace("\n", " "), maxLength, true)

            val readMoreVal = detail.factTypeToFactsMap[FactType.READ_MORE_URL.id] as LinkedHashSet<Fact>?

            var readMoreUrl: String? = null

            // readMoreUrl stays null only when the READ_MORE_URL key is absent; an empty set gives
            // "" and otherwise the first value is used.
            if (readMoreVal != null) {
                readMoreUrl = if (readMoreVal.isEmpty()) "" else readMoreVal.first().value
            }

            // Only in the key-absent case: when both the publisher and the affiliate partner are
            // QUANDOO, the restaurant URL is used, else "". readMoreUrl is non-null from here on,
            // which the !! below relies on.
            readMoreUrl = readMoreUrl ?: if (authorType === Publisher.QUANDOO && affiliate.partner === AffiliatePartner.QUANDOO) fragment.locationDetails!!.restaurant.url else ""

            if (!text.isEmpty()) {
                items.add(VerticalFullBleedDivider())
                // Non-premium publishers are passed as NONE, but authorId keeps its original
                // value.
                if (!PoiDetailFragmentB.PREMIUM_PUBLISHERS.contains(authorType)) {
                    authorType = Publisher.NONE
                }

                // The last argument is true whenever there is a read-more URL or the preview was
                // truncated. Example: a 300-character text with no URL is ellipsized at 250, ends
                // with "…", and so the flag is true.
                val fitsWithinPoi = readMoreUrl!!.isEmpty() && !ellipsized.endsWith("…")
                items.add(PoiDescriptionItem(text, ellipsized, authorType, authorId, readMoreUrl, !fitsWithinPoi))
            }

            val tagFacts = detail.factTypeToFactsMap[FactType.KEYWORDS.id] as LinkedHashSet<Fact>?
            val tags = if (tagFacts == null) emptyList<String>() else tagFacts.map { it.value }
            if (!tags.isEmpty()) {
                items.add(VerticalFullBleedDivider())
                items.add(PoiTagsItem(tags))
            }

            // A banner is surrounded by regular-padding spacer rows.
            val bannerItem = fragment.bannerItem
            if (bannerItem != null) {
                items.add(VerticalFullBleedDivider())
                items.add(VerticalSpaceItem(applicationContext.dimensionPx(R.dimen.padding_regular)))
                items.add(bannerItem)
                items.add(VerticalSpaceItem(applicationContext.dimensionPx(R.dimen.padding_regular)))
            }


            val contactSection = mutableListOf<Any>()
            // The inset is three regular paddings plus 24dp in pixels; for example, 16px padding
            // at density 1 gives 48 + 24 = 72px.
            val inset = applicationContext.dimensionPx(R.dimen.padding_regular) * 3 + applicationContext.dpToPx(24f)

            // This keeps actionable fact types that have at least one fact. Address is excluded
            // here so that it can be appended after the other contacts.
            val contactFacts = detail.factTypeToFactsMap
                    .filterKeys { factTypeId -> PoiDetailFragmentB.ACTIONABLE_FACT_TYPES.contains(factTypeId) }
                    .filterKeys { factTypeId -> factTypeId != FactType.ADDRESS.id }
                    .filterValues { facts -> !facts.isEmpty() }

            // One row per fact type, built from its first fact only, in map iteration order.
            val contacts = contactFacts.entries.map { (_, value) -> FactContactItem(value.first()) }

            // Dividers go between contact rows, never before the first one.
            contacts.forEachIndexed { i, contact ->
                if (i != 0) contactSection.add(VerticalInsetDivider(inset))
                contactSection.add(contact)
            }

            // Hack to insert wikipedia with other contact affiliates
            val externalLinkIndex = contactSection.indexOfFirst { it is FactContactItem && it.fact.typeEnum === FactType.EXTERNAL_LINK }
            // Both inserts use the same index, so the divider pushes the wiki row down one.
            // Example: [A, divider, Link] with index 2 becomes [A, divider, Link, divider, Wiki].
            // With no external link, the index is -1 and the wiki row goes first, with no divider.
            val wikiLink = detail.wikiChapter
            if (wikiLink != null) {
                contactSection.add(externalLinkIndex + 1, WikiContactItem(wikiLink))
                if (externalLinkIndex != -1) contactSection.add(externalLinkIndex + 1, VerticalInsetDivider(inset))
            }

            val addressFacts = detail.factTypeToFactsMap[FactType.ADDRESS.id] as LinkedHashSet<Fact>?
            val addressFact = addressFacts?.firstOrNull()

            // The address follows all other contacts, with a divider only when something precedes
            // it.
            if (addressFact != null) {
                if (!contactSection.isEmpty()) contactSection.add(VerticalInsetDivider(inset))
                contactSection.add(FactContactItem(addressFact))
            }

            if (detail.guideLocation.hasValidCoordinates()) {
                if (!contactSection.isEmpty()) contactSection.add(VerticalInsetDivider(inset))
                // The reverse-geocoded address row is appended only when the lookup returns one.
                val address = ElneViaSdkManager.getInstance().reverseGeocode(detail.guideLocation.androidLocation)
                if (address != null) {
                    contactSection.add(address)
                }
            }

            // The snapshot pin uses the parent place list color when there is one, otherwise the
            // icon's default color; spacer rows pad the snapshot above and below.
            val mapSnapshotPath = fragment.mapSnapshotPath
            if (mapSnapshotPath != null) {
                if (!contactSection.isEmpty()) contactSection.add(VerticalInsetDivider(inset))
                contactSection.add(VerticalSpaceItem(applicationContext.dimensionPx(R.dimen.padding_regular)))
                val icon = MapIcon.getForLocationType(detail.guideLocation.locationTypeLabel)
                val iconBackgroundColor = applicationContext.color(MapIcon.getBackgroundColorResId(false))
                val iconColor = fragment.parentPlaceList?.color
                        ?: applicationContext.color(icon.getDefaultIconColorResId(false))
                contactSection.add(MapSnapshotItem(mapSnapshotPath, icon, iconBackgroundColor, iconColor))
                contactSection.add(VerticalSpaceItem(applicationContext.dimensionPx(R.dimen.padding_regular)))
            }

            // With valid coordinates, the maps link always closes the contact block, after an
            // inset divider.
            if (detail.guideLocation.hasValidCoordinates()) {
                contactSection.add(VerticalInsetDivider(inset))
                contactSection.add(PoiDetailFragmentB.GOOGLE_MAPS_LINK_ITEM)
            }

            if (!contactSection.isEmpty()) {
                items.add(VerticalFullBleedDivider())
                // The Contact header appears only if a FactContactItem is present; a block holding
                // only wiki, geocoded address, snapshot or maps link rows gets no header.
                if (!contactSection.filterIsInstance<FactContactItem>().isEmpty()) {
                    items.add(PlaceHeaderItem(applicationContext.getString(R.string.common_contact)))
                }
                items.addAll(contactSection)
            }

            val factsSection = mutableListOf<Any>()

            // This leaves non-actionable facts, excluding mastercard, price and the group-specific
            // title facts, which are shown elsewhere. Empty sets are dropped, as are sets whose
            // first fact is not user-facing.
            val facts = detail.factTypeToFactsMap
                    .filterKeys { factTypeId -> !PoiDetailFragmentB.ACTIONABLE_FACT_TYPES.contains(factTypeId) }
                    .filterKeys { factTypeId -> factTypeId != FactType.MASTERCARD_ACCEPTED.id }
                    .filterKeys { factTypeId -> factTypeId != FactType.PRICE_LEVEL.id }
                    .filterKeys { factTypeId -> !PoiDetailFragmentB.GROUP_SPECIFIC_TITLE_FACTS.values.map { it.id }.contains(factTypeId) }
                    .filterValues { facts1 -> !facts1.isEmpty() }
                    .filterValues { facts1 -> facts1.first().isUserFacing }

            // One row per fact type: the first fact's capitalized type name, with every fact in
            // the set formatted as a value.
            val factItems = facts.entries.map { (_, value) ->
                TextFactItem(value.first().typeName.capitalize(), value.map { DecorationHelper.getFactTextValuePoiDetail(applicationContext.resources, it) })
            }
            factsSection.addAll(factItems)

            // The mastercard row is appended after all text facts.
            val mastercardFacts = detail.factTypeToFactsMap[FactType.MASTERCARD_ACCEPTED.id] as LinkedHashSet<Fact>?
            if (mastercardFacts != null && !mastercardFacts.isEmpty()) {
                factsSection.add(PoiMastercardAcceptedItem())
            }

            if (!factsSection.isEmpty()) {
                val factInset = applicationContext.dimensionPx(R.dimen.padding_regular) * 2
                items.add(VerticalFullBleedDivider())
                items.add(PlaceHeaderItem(applicationContext.getString(R.string.common_additional_information)))
                for ((i, item) in factsSection.withIndex()) {
                    if (i != 0) items.add(VerticalInsetDivider(factInset))
                    items.add(item)
                }

                items.add(VerticalSpaceItem(applicationContext.dimensionPx(R.dimen.padding_regular)))
            }

            // The feedback row is switched by a boolean resource, not by data.
            if (applicationContext.resources.getBoolean(R.bool.enable_poi_detail_feedback_button)) {
                items.add(VerticalFullBleedDivider())
                items.add(PoiDetailFragmentB.FEEDBACK_ITEM)
            }

            val reviews = detail.reviews
            if (!reviews.isEmpty()) {
                val reviewInset = applicationContext.dimensionPx(R.dimen.padding_regular) * 2

                items.add(VerticalFullBleedDivider())
                items.add(PlaceHeaderItem(applicationContext.getString(R.string.poi_detail_reviews)))

                for ((i, review) in detail.reviews.withIndex()) {
                    if (i != 0) items.add(VerticalInsetDivider(reviewInset))

                    // Reviews are cut at 150 characters, and a trailing "…" marks the row as
                    // expandable, with the full text kept alongside.
                    val reviewEllipsized = StringUtils.ellipsizeText(StringUtils.stripSimpleHtml(review.reviewText).replace("\n", " "), 150, true)
                    items.add(ReviewItem(review.authorName, review.creationDate, reviewEllipsized, review.reviewText, reviewEllipsized.endsWith("…")))
                }
                items.add(VerticalSpaceItem(applicationContext.dimensionPx(R.dimen.padding_regular)))
            }

            // The add-review row is always present once a place detail exists.
            items.add(VerticalFullBleedDivider())
            items.add(PoiDetailFragmentB.ADD_REVIEW_ITEM)

            // orEmpty covers both null and empty, which makes the !! on the next line hold.
            if (!fragment.publishers.orEmpty().isEmpty()) {
                items.add(VerticalFullBleedDivider())
                items.add(PublisherLogosItem(fragment.publishers!!))
            }

            // User photos are reloaded on every refresh, unlike the cached fields above.
            fragment.userPoiPhotos = fragment.loadUserPoiPhotos(fragment.locationId)

            // Each background load starts only while its value is still null; this pass builds its
            // rows from whatever is present now.
            if (fragment.locationDetails == null) {
                fragment.loadLocationDetailsAsync(detail, applicationContext)
            }

            if (fragment.publishers == null) {
                fragment.loadPublishersAsync(detail)
            }

            if (fragment.mapSnapshotPath == null) {
                fragment.loadMapSnapshotAsync(applicationContext, detail)
            }
        }

        // Media is loaded once, and only when a place detail exists; later refreshes reuse the
        // cached list.
        val loadMedia = fragment.poiDetail != null && fragment.locationMedia == null
        val mediaList = if (loadMedia) fragment.loadLocationMedia(fragment.poiDetail!!) else fragment.locationMedia
        fragment.locationMedia = mediaList
        // Gallery items are empty when there is no media. Both lists then go to RefreshListUpdater
        // on the UI dispatcher, the rows as a new ArrayList copy.
        val galleryItems = if (mediaList != null) fragment.generateGalleryItems(fragment.poiDetail!!, mediaList, fragment.embeddedImageFormat, applicationContext) else emptyList()

        //back to UI
        launch(UI) { with(RefreshListUpdater(fragment, ArrayList(items), galleryItems)) { perform() } }
    }

}
