package com.garsavex.activities.placedetail.poi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.account.User
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.gallery.EmbeddedGalleryImageItemPlugin
import com.garsavex.activities.gallery.GalleryActivity
import com.garsavex.activities.gallery.GalleryFragment
import com.garsavex.activities.gallery.GalleryImage
import com.garsavex.activities.gallery.GalleryItem
import com.garsavex.activities.gallery.LocationImageCopyrightPresenter
import com.garsavex.activities.gallery.DefaultCopyrightPresenter
import com.garsavex.activities.placedetail.MapSnapshotItemPlugin
import com.garsavex.activities.placedetail.PlaceDetailBottomSheetSpec
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.placedetail.PlaceDetailPage
import com.garsavex.activities.placedetail.PlaceDetailPageContainer
import com.garsavex.activities.placedetail.PlaceElneViaItemPlugin
import com.garsavex.activities.placedetail.PlaceHeaderItemPlugin
import com.garsavex.activities.tripplanner.TripManagementPanel
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.adapters.SimpleItemPlugin
import com.garsavex.ads.BannerAd
import com.garsavex.ads.SimpleBannerAdPresenter
import com.garsavex.analytics.AccommodationEventLabel
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.RestaurantEventLabel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.toClipboard
import com.garsavex.extensions.android.fragment.color
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.DecorationHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.image.PhotoManager
import com.garsavex.location.ElneViaAddress
import com.garsavex.location.LocationManager
import com.garsavex.map.GoogleMapsUniversalLinker
import com.garsavex.models.AccommodationBookingProvider
import com.garsavex.models.Affiliate
import com.garsavex.models.AffiliatePartner
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.Guide
import com.garsavex.models.LocationMedia
import com.garsavex.models.LocationTypeGroupLabel
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.Publisher
import com.garsavex.models.Review
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Tour
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.network.api.ImageFormat
import com.garsavex.view.BadgedActionView
import com.garsavex.view.RecyclerViewSnapDetector
import com.garsavex.view.VerticalFullBleedDividerPlugin
import com.garsavex.view.VerticalInsetDividerPlugin
import com.garsavex.view.VerticalSpaceItemPlugin
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.io.Serializable
import java.sql.SQLException
import java.util.UUID

/**
 * Detail page of a guide location on the place detail screen (phones). The list shows title,
 * first related tour, accommodation, description, tags, banner ad, contacts, map, additional
 * facts, feedback, reviews and publishers; the header shows the place's photos and the user's
 * own photos. The FAB routes to the place; the trip action adds it to trip days; the add-review
 * row opens a bottom sheet to write a review. The rows are built by [RefreshListCoroutine] and
 * bound by [RefreshListUpdater].
 */
class PoiDetailFragmentB : AbstractFragment(), PlaceDetailPage, AddReviewOwner {

    override val contentViewResourceId: Int = R.layout.fragment_poi_detail_b

    // read from the saved state first, then from the fragment arguments
    internal val guide: Guide by lazy { stateOrArgument("GUIDE") as Guide }
    internal val parentPlaceList: PlaceList? by lazy { stateOrArgument("PARENT_PLACE_LIST") as PlaceList? }
    internal val parentChapter: ServerSideChapter? by lazy { stateOrArgument("PARENT_CHAPTER") as ServerSideChapter? }
    private val limitedMode: Boolean by lazy { stateOrArgument("KEY_LIMITED_MODE") as Boolean? ?: false }

    internal lateinit var pageContainer: PlaceDetailPageContainer

    internal var locationId: Int = 0
    internal var tripItemId: UUID? = null
    internal var tripItem: PlaceListItem? = null
    internal var addedToTripCount: Int = 0
    internal var poiDetail: PoiDetail? = null
    internal var reviewCount: Int = 0
    internal var locationDetails: com.garsavex.models.LocationDetails? = null
    internal var mapSnapshotPath: String? = null
    internal var publishers: List<Publisher>? = null
    internal var userPoiPhotos: List<File>? = null
    internal var locationMedia: List<*>? = null
    internal var bannerItem: BannerAdItem? = null
    internal var tripPanel: TripManagementPanel? = null
    internal var photoUploadHelper: PoiPhotoUploadHelper? = null
    internal var sendReviewOnStart: Boolean = false
    internal val embeddedImageFormat: ImageFormat = ImageFormat.F600x400

    private var bannerPresenter: SimpleBannerAdPresenter? = null
    private var bookingSheet: PlaceDetailBottomSheetSpec? = null
    private var reviewSheetShown = false

    internal val adapter: RecyclerViewItemPluginAdapter by lazy {
        RecyclerViewItemPluginAdapter(activity!!,
                PoiTitleItemPlugin(DecorationHelper.getDefaultDistanceFormatter(), { onTitleItemClick(it) }),
                PromotedTourItemPlugin({ onPromotedTourClick(it) }),
                AccommodationAffiliatePlugin({ onAffiliateClick(it.affiliate) }),
                PoiDescriptionItemPlugin(false, true, { onDescriptionExpand(it) }, { onPublisherLogoClick(it) }),
                PoiTagsItemPlugin(),
                BannerAdItemPlugin(),
                PlaceHeaderItemPlugin(),
                ContactItemPlugin({ onContactClick(it) }),
                elneViaPlugin,
                MapSnapshotItemPlugin({ showOnMap(false) }),
                SimpleItemPlugin(GoogleMapsLinkItem::class.java, R.layout.google_maps_link_item, true,
                        { onGoogleMapsLinkClick() }),
                TextFactItemPlugin(),
                PoiMastercardAcceptedItemPlugin(),
                SimpleItemPlugin(PoiFeedbackButtonItem::class.java, R.layout.poi_feedback_item, true,
                        { onFeedbackClick() }),
                ReviewItemPlugin(),
                SimpleItemPlugin(AddReviewItem::class.java, R.layout.poi_add_review_item, true,
                        { onAddReviewClick(it) }),
                PublisherLogosItemPlugin({ onPublisherLogoClick(it) }),
                VerticalFullBleedDividerPlugin(),
                VerticalInsetDividerPlugin(),
                VerticalSpaceItemPlugin())
    }

    private val elneViaPlugin: PlaceElneViaItemPlugin by lazy {
        PlaceElneViaItemPlugin(false, { onElneViaAddressClick(it) })
    }

    internal val galleryAdapter: RecyclerViewItemPluginAdapter by lazy {
        RecyclerViewItemPluginAdapter(activity!!,
                EmbeddedGalleryImageItemPlugin({ _, position -> onGalleryImageClick(position) },
                        { image -> image.copyrightPresenter?.showCopyright(image, dialogManager) }))
    }

    private val galleryHeader: View by lazy {
        layoutInflater.inflate(R.layout.poi_gallery_header, view as ViewGroup, false).apply {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    internal val galleryPager: RecyclerView by lazy {
        galleryHeader.findViewById<RecyclerView>(R.id.gallery_pager)!!.apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        }
    }

    private val galleryIndicator: TextView by lazy { galleryHeader.findViewById<TextView>(R.id.page_indicator)!! }

    private val gallerySnapHelper = PagerSnapHelper()

    internal val snapDetector: RecyclerViewSnapDetector by lazy {
        RecyclerViewSnapDetector(galleryPager, gallerySnapHelper)
    }

    internal val loadingIndicator: View
        get() = findViewById(R.id.loading_indicator)!!

    private val recyclerView: RecyclerView
        get() = (findViewById(R.id.recycler_view) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
        }

    internal val tripPanelView: ViewGroup by lazy {
        layoutInflater.inflate(R.layout.place_detail_trip_management_bottom_sheet, mContentView as ViewGroup,
                false) as ViewGroup
    }

    internal val addReviewView: View by lazy {
        layoutInflater.inflate(R.layout.poi_add_review_view, mContentView as ViewGroup, false).apply {
            findViewById<View>(R.id.action_send)!!.setOnClickListener(ReviewClickListener(this, this@PoiDetailFragmentB))
        }
    }

    private val bookingView: View by lazy {
        layoutInflater.inflate(R.layout.poi_booking_bottom_sheet, mContentView as ViewGroup, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        sendReviewOnStart = savedInstanceState?.getBoolean(KEY_REVIEW_SHEET_SHOWN, false) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.adapter = adapter
        galleryPager.adapter = galleryAdapter
        gallerySnapHelper.attachToRecyclerView(galleryPager)
        snapDetector.addOnSnapListener { onSnap(it) }

        bannerPresenter = SimpleBannerAdPresenter(activity, guide, null, false, false, 15000L,
                { onAdLoaded(it) })

        refreshList()
    }

    override fun onStart() {
        super.onStart()
        if (userVisibleHint) {
            bannerPresenter?.startAdRotation()
        }
    }

    override fun onStop() {
        bannerPresenter?.stopAdRotation()
        super.onStop()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isAdded) {
            return
        }
        if (isVisibleToUser) bannerPresenter?.startAdRotation() else bannerPresenter?.stopAdRotation()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_REVIEW_SHEET_SHOWN, reviewSheetShown)
        photoUploadHelper?.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (photoUploadHelper?.onActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_poi_detail_b, menu)

        val manageTripsItem = menu.findItem(R.id.action_manage_trips)
        if (limitedMode || locationId == 0) {
            menu.removeItem(manageTripsItem.itemId)
        } else {
            (manageTripsItem?.actionView as BadgedActionView?)?.let { actionView ->
                actionView.setOnClickListener { _ -> onOptionsItemSelected(manageTripsItem) }
                actionView.setIconResId(R.drawable.ic_tw_suitcase_white_24dp)
                actionView.setBadgeColor(color(R.color.color_accent))
                actionView.setShowBadge(addedToTripCount > 0)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_manage_trips -> {
                reviewSheetShown = false
                pageContainer.showBottomSheet(PlaceDetailBottomSheetSpec(tripPanelView, tripPanelView), this)
                true
            }
            R.id.action_add_photo -> {
                AnalyticsManager.getInstance().logPoiPhotoUploadClicked("poi")
                photoUploadHelper?.onAddPhotoClick() ?: showGenericErrorToast()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNetworkStatusChanged(oldStatus: NetworkManagerInterface.Status?,
                                        newStatus: NetworkManagerInterface.Status?) {
        super.onNetworkStatusChanged(oldStatus, newStatus)
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && !isViewDestroyed && isAdded && userVisibleHint) {
            refreshList()
        }
    }

    //region PlaceDetailPage

    override fun setPlaceDetailPager(pageContainer: PlaceDetailPageContainer) {
        this.pageContainer = pageContainer
    }

    override fun getHeaderView(): View? = if (isViewDestroyed) null else galleryHeader

    override fun getFabIconResId(): Int? =
            if (poiDetail?.guideLocation?.hasValidCoordinates() == true) R.drawable.ic_directions_white_24dp else null

    override fun onFabClick() {
        showOnMap(true)
    }

    override fun isDataLoaded(): Boolean = poiDetail != null && adapter.itemCount > 0

    override fun getBottomSheet(): PlaceDetailBottomSheetSpec? = bookingSheet

    //endregion

    override fun getFragment(): PoiDetailFragmentB = this

    //region Loading

    /**
     * Rebuilds the rows in the background and binds them on the UI thread.
     */
    internal fun refreshList() = launch {
        val scope = this
        with(RefreshListCoroutine(this@PoiDetailFragmentB)) { scope.refreshList() }
    }

    internal fun onAddedToTripCountChange() {
        if (isViewDestroyed || locationId == 0) {
            return
        }
        launch(UI) { AddedToTripCountUpdater(this@PoiDetailFragmentB).update() }
    }

    private fun stateOrArgument(key: String): Any? {
        val state = savedInstanceState
        return if (state != null && state.containsKey(key)) state.get(key) else arguments?.get(key)
    }

    @JvmName("loadTripItemId") // the property tripItemId has the getter of this name
    internal fun getTripItemId(): UUID? =
            (stateOrArgument("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>?)?.data as? UUID

    @Throws(SQLException::class)
    internal fun getTripItem(id: UUID?): PlaceListItem? =
            if (id == null) null else DBHelperFactory.getHelper(DatabaseType.CORE).placeListItemDao.queryForId(id)

    /**
     * The location id of the page's item: given directly, or stored with the trip item.
     */
    internal fun getLocationId(tripItem: PlaceListItem?): Int {
        val data = (stateOrArgument("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>?)?.data
        if (data is Int) {
            return data
        }
        return tripItem?.getIntData(PlaceListItemDataType.LOCATION_ID) ?: 0
    }

    @Throws(SQLException::class)
    internal fun getAddedToTripCount(locationId: Int, guideId: Int, userId: Long): Int =
            TripPlannerDataHelper.determineAddedToTripCount(locationId, guideId, userId)

    /**
     * Reads the place, its reviews, facts, texts and article chapter from the guide database.
     */
    internal fun loadPoiDetail(locationId: Int, guide: Guide): PoiDetail? {
        if (locationId == 0) {
            return null
        }
        return try {
            val helper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
            val location = helper.guideLocationDao.getGuideLocationWithId(guide, locationId) ?: return null
            val reviews = helper.reviewDao.queryBuilder().where()
                    .eq(Review.COLUMN_LOCATION_ID, locationId).and()
                    .eq(Review.COLUMN_GUIDE_ID, guide.guideId).query()
                    .sortedBy { it.creationDate }
            val facts = LinkedHashMap<Int, Set<Fact>>()
            for (fact in helper.factDao.getFacts(locationId, guide.guideId, guide.language)) {
                @Suppress("UNCHECKED_CAST")
                (facts.getOrPut(fact.typeId) { LinkedHashSet<Fact>() } as MutableSet<Fact>).add(fact)
            }
            val texts = helper.textsDao.getTexts(locationId, guide.guideId, 0, guide.language)
            val chapterDao = helper.serverSideChapterDao
            val chapter = chapterDao.findServerSideChapter(guide.guideId, 0, guide.language, locationId)
            val wikiChapter = chapter?.let { chapterDao.getFirstChild(it) }?.takeIf { it.isWebViewItem }
            PoiDetail(location, reviews, facts, texts, wikiChapter)
        } catch (e: SQLException) {
            TwLog.e(PoiDetailFragmentB::class.java, "Failed loading POI $locationId", e)
            null
        }
    }

    /**
     * The affiliate whose rating is shown with the title: accommodation, restaurant, then the
     * rating sites; an empty affiliate when there is none.
     */
    internal fun getAffiliate(details: com.garsavex.models.LocationDetails?): Affiliate {
        if (details == null) {
            return Affiliate()
        }
        return listOf(details.accommodation, details.restaurant, details.yelp, details.foursquare)
                .firstOrNull { it.partner != AffiliatePartner.NONE } ?: Affiliate()
    }

    /**
     * The fact shown under the title for the place's group (e.g. the class of a hotel), or null.
     */
    internal fun getGroupSpecificTitleFact(detail: PoiDetail, context: Context): Fact? {
        val group = detail.guideLocation.locationTypeLabel?.group ?: return null
        val type = GROUP_SPECIFIC_TITLE_FACTS[group] ?: return null
        return detail.factTypeToFactsMap[type.id]?.firstOrNull()
    }

    internal fun loadUserPoiPhotos(locationId: Int): List<File> = PhotoManager.getAllUserPoiPhotos(locationId, true)

    internal fun loadLocationDetailsAsync(detail: PoiDetail, context: Context) {
        launch(ioContext) { LocationDetailsLoader(this@PoiDetailFragmentB, context, detail).load() }
    }

    internal fun loadPublishersAsync(detail: PoiDetail) {
        launch(ioContext) {
            val found = listOf(detail.texts?.authorId ?: 0)
                    .map { Publisher.fromAuthorId(it) }
                    .filter { it != Publisher.NONE }
                    .distinct()
            launch(UI) {
                publishers = found
                if (!isViewDestroyed && found.isNotEmpty()) {
                    refreshList()
                }
            }
        }
    }

    internal fun loadMapSnapshotAsync(context: Context, detail: PoiDetail) {
        if (!detail.guideLocation.hasValidCoordinates()) {
            return
        }
        launch(UI) { MapSnapshotLoader(this@PoiDetailFragmentB, detail, context).load() }
    }

    internal fun loadLocationMedia(detail: PoiDetail): List<LocationMedia> = try {
        DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES).locationMediaDao
                .getMediaForLocation(detail.guideLocation.locationId, guide.guideId)
                .filter { it.isImage }
    } catch (e: SQLException) {
        TwLog.e(PoiDetailFragmentB::class.java, "Failed loading media of ${detail.guideLocation.locationId}", e)
        emptyList()
    }

    /**
     * The header photos: the place's image (or its media images) followed by the user's photos.
     */
    internal fun generateGalleryItems(detail: PoiDetail, media: List<*>, format: ImageFormat,
                                      context: Context): List<GalleryImage> {
        val locationId = detail.guideLocation.locationId
        val images = mutableListOf<GalleryImage>()
        val mediaImages = media.filterIsInstance<LocationMedia>().filter { !it.mediaUrl.isNullOrEmpty() }
        if (mediaImages.isEmpty()) {
            images += GalleryImage(PhotoManager.getLocationImagePath(context, locationId, format),
                    detail.guideLocation.name ?: "", LocationImageCopyrightPresenter(locationId))
        } else {
            mediaImages.forEach { item ->
                val author = item.mediaAuthor
                images += GalleryImage(item.mediaUrl, item.mediaTitle ?: detail.guideLocation.name ?: "",
                        if (author.isNullOrEmpty()) LocationImageCopyrightPresenter(locationId)
                        else DefaultCopyrightPresenter(author!!))
            }
        }
        userPoiPhotos.orEmpty().forEach { images += PhotoManager.userPoiPhotoToGalleryImage(it) }
        return images
    }

    internal fun updateRelatedTours(locationId: Int, guide: Guide, tours: List<Tour>?) {
        if (tours == null) {
            return
        }
        try {
            UpdateRelatedToursTask(DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES).tourDao,
                    locationId, guide, tours).call()
        } catch (e: SQLException) {
            TwLog.e(PoiDetailFragmentB::class.java, "Failed storing related tours", e)
        }
    }

    /**
     * Stores the accommodation "from" price as a fact of the place, so lists can show it offline.
     */
    internal fun updateAccommodationFromPriceFact(details: com.garsavex.models.LocationDetails, detail: PoiDetail) {
        val affiliate = details.accommodation
        if (affiliate.partner == AffiliatePartner.NONE || affiliate.fromPrice <= 0) {
            return
        }
        val location = detail.guideLocation
        try {
            val factDao = DBHelperFactory.getHelper(location.guideId, DatabaseType.GUIDES).factDao
            val typeId = FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id
            if (factDao.factExists(location.locationId, location.guideId, location.language, typeId)) {
                return
            }
            factDao.create(Fact().apply {
                locationId = location.locationId
                guideId = location.guideId
                language = location.language
                this.typeId = typeId
                value = Math.round(affiliate.fromPrice * 100).toString()
            })
        } catch (e: SQLException) {
            TwLog.e(PoiDetailFragmentB::class.java, "Failed storing accommodation price", e)
        }
    }

    internal fun updateTourBookingView(tours: List<Tour>?) {
        val tour = tours?.firstOrNull() ?: return
        showBookingSheet(tour.title, View.OnClickListener { onPromotedTourClick(tour) })
    }

    internal fun updateHotelBookingView(affiliate: Affiliate?) {
        if (affiliate == null || affiliate.partner == AffiliatePartner.NONE || affiliate.url.isNullOrEmpty()
                || bookingSheet != null) {
            return
        }
        showBookingSheet(getString(R.string.poi_detail_accommodation_title, affiliate.partner.name),
                View.OnClickListener { onAffiliateClick(affiliate) })
    }

    internal fun updateRestaurantBookingView(affiliate: Affiliate?) {
        if (affiliate == null || affiliate.partner == AffiliatePartner.NONE || affiliate.url.isNullOrEmpty()
                || bookingSheet != null) {
            return
        }
        showBookingSheet(getString(R.string.poi_detail_restaurant_booking), View.OnClickListener { onAffiliateClick(affiliate) })
    }

    private fun showBookingSheet(title: String?, onClick: View.OnClickListener) {
        bookingView.findViewById<TextView>(R.id.title)!!.text = title
        bookingView.findViewById<View>(R.id.action_book)!!.setOnClickListener(onClick)
        bookingSheet = PlaceDetailBottomSheetSpec(bookingView, null, bookingView, true)
        if (!reviewSheetShown) {
            pageContainer.showBottomSheet(bookingSheet, this)
        }
    }

    private fun onAdLoaded(ad: BannerAd) {
        val wasNull = bannerItem == null
        bannerItem = BannerAdItem(ad, bannerPresenter!!)
        if (wasNull && !isViewDestroyed) {
            refreshList()
        }
    }

    //endregion

    //region User actions

    internal fun onSnap(position: Int) {
        if (isViewDestroyed) {
            return
        }
        val count = galleryAdapter.itemCount
        galleryIndicator.visibility = if (count > 1) View.VISIBLE else View.GONE
        galleryIndicator.text = "${position + 1} / $count"
    }

    private fun onGalleryImageClick(position: Int) {
        val images = ArrayList<GalleryItem>(galleryAdapter.items.filterIsInstance<GalleryImage>())
        if (images.isEmpty()) {
            return
        }
        startActivity(GalleryFragment.newIntent(images, poiDetail?.guideLocation?.name ?: "",
                position.coerceIn(0, images.size - 1), GalleryActivity::class.java, activity!!))
    }

    private fun onTitleItemClick(item: PoiTitleItem) {
        if (item.ratingAffiliate.partner != AffiliatePartner.NONE && !item.ratingAffiliate.url.isNullOrEmpty()) {
            onAffiliateClick(item.ratingAffiliate)
        }
    }

    private fun onAffiliateClick(affiliate: Affiliate) {
        if (affiliate.url.isNullOrEmpty()) {
            showGenericErrorToast()
            return
        }
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        val poi = poiDetail?.guideLocation
        if (poi != null) when {
            affiliate.partner == AffiliatePartner.YELP -> AnalyticsManager.getInstance().logYelpOpened(affiliate, poi, guide)
            affiliate.partner == AffiliatePartner.QUANDOO -> AnalyticsManager.getInstance().logRestaurantBookingClicked(RestaurantEventLabel.POI)
            AccommodationBookingProvider.fromAffiliateId(affiliate.partner.id) != AccommodationBookingProvider.NONE ->
                AnalyticsManager.getInstance().logHotelBookingClicked(poi, guide, AccommodationEventLabel.POI)
        }
        startActivity(ActivityHelper.createExternalUrlIntent(affiliate.url))
    }

    internal fun onPromotedTourClick(tour: Tour?) {
        val url = tour?.url
        if (url.isNullOrEmpty()) {
            showGenericErrorToast()
            return
        }
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        startActivity(ActivityHelper.createExternalUrlIntent(url))
    }

    private fun onDescriptionExpand(item: PoiDescriptionItem) {
        if (item.readMoreUrl.isNotEmpty()) {
            if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                startActivity(ActivityHelper.createExternalUrlIntent(item.readMoreUrl))
            }
            return
        }
        val titleItem = adapter.items.filterIsInstance<PoiTitleItem>().firstOrNull() ?: return
        startActivity(PoiDescriptionActivity.newIntent(guide, titleItem, item, activity!!))
    }

    private fun onPublisherLogoClick(publisher: Publisher) {
        val authorId = AppState.getInstance().serverConfig.getAuthorIdForPublisher(publisher)
        if (authorId == null) {
            showGenericErrorToast()
            return
        }
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        launch(UI) { with(PublisherLogoClickHandler(this@PoiDetailFragmentB, authorId)) { perform() } }
    }

    private fun onContactClick(item: ContactItem) {
        when (item) {
            is WikiContactItem -> startActivity(GuideStartActivity.newIntent(guide, item.wikiChapter, null, activity!!))
            is FactContactItem -> {
                val value = item.fact.value ?: ""
                val intent = when (item.fact.typeEnum) {
                    FactType.ADDRESS -> {
                        showOnMap(false)
                        null
                    }
                    FactType.PHONE -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value.replace(" ", "")))
                    FactType.EMAIL -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$value"))
                    else -> if (value.startsWith("http")) ActivityHelper.createExternalUrlIntent(value)
                    else ActivityHelper.createExternalUrlIntent("http://$value")
                }
                if (intent != null) {
                    if (intent.resolveActivity(activity!!.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        showGenericErrorToast()
                    }
                }
            }
        }
    }

    private fun onElneViaAddressClick(item: ElneViaAddress) {
        val expanded = elneViaPlugin.showAddress
        context!!.toClipboard("ElneVia", item.words)
        elneViaPlugin.showAddress = true
        if (!expanded) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun onGoogleMapsLinkClick() {
        val location = poiDetail?.guideLocation ?: return
        AnalyticsManager.getInstance().logExternalMapsLinkClicked("poi")
        if (LocationManager.getInstance().isUserLocationInGuide(guide)) {
            GoogleMapsUniversalLinker.showDirections(location.androidLocation, activity!!)
        } else {
            GoogleMapsUniversalLinker.search(location.androidLocation, activity!!)
        }
    }

    private fun onFeedbackClick() {
        val detail = poiDetail ?: return
        startActivity(PoiFeedbackActivity.newIntent(guide, detail.guideLocation.locationId, activity!!))
    }

    private fun showOnMap(route: Boolean) {
        if (poiDetail == null) {
            return
        }
        launch(ioContext) { showOnMap(this@PoiDetailFragmentB, route) }
    }

    /**
     * Opens the write-review sheet; without a signed-in user, asks to sign in first.
     */
    internal fun onAddReviewClick(item: AddReviewItem) {
        sendReviewOnStart = false
        if (UserAccountManager.getInstance().signedInUser == null) {
            dialogManager.showError(getString(R.string.poi_detail_review_sign_in))
            return
        }
        reviewSheetShown = true
        pageContainer.showBottomSheet(PlaceDetailBottomSheetSpec(addReviewView, addReviewView), this)
    }

    /**
     * Sends the review in the background; the sheet closes once it is stored.
     */
    internal fun sendReviewAsync(reviewText: String, user: User?, detail: PoiDetail?) {
        if (reviewText.isBlank()) {
            dialogManager.showError(getString(R.string.poi_detail_review_empty))
            return
        }
        if (user == null || detail == null) {
            showGenericErrorToast()
            return
        }
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        reviewSheetShown = false
        hideSoftTouchKeyboard(addReviewView)
        showWaitingDialog()
        launch(ioContext) { sendReview(this@PoiDetailFragmentB, reviewText.trim(), detail, user) }
    }

    //endregion

    companion object {
        private const val KEY_REVIEW_SHEET_SHOWN = "KEY_REVIEW_SHEET_SHOWN"

        /** Publishers whose texts are shortened for unpurchased guides and shown with their name. */
        @JvmField
        val PREMIUM_PUBLISHERS: Collection<Publisher> = setOf(Publisher.GARSAVEX, Publisher.QUANDOO)

        /** Fact types shown as contact rows. */
        @JvmField
        val ACTIONABLE_FACT_TYPES: Collection<Int> = setOf(FactType.ADDRESS.id, FactType.PHONE.id,
                FactType.EMAIL.id, FactType.WEBSITE.id, FactType.EXTERNAL_LINK.id)

        /** The fact shown under the title, per place group. */
        @JvmField
        val GROUP_SPECIFIC_TITLE_FACTS: Map<LocationTypeGroupLabel, FactType> = mapOf(
                LocationTypeGroupLabel.ACCOMMODATIONS to FactType.CLASSIFICATION,
                LocationTypeGroupLabel.ATTRACTIONS to FactType.RATES)

        @JvmField
        val FEEDBACK_ITEM = PoiFeedbackButtonItem()

        @JvmField
        val ADD_REVIEW_ITEM = AddReviewItem()

        @JvmField
        val GOOGLE_MAPS_LINK_ITEM = GoogleMapsLinkItem()
    }
}
