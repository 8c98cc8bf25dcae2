/*
 * Shows a guide's map and everything on it. It picks the shared map provider and asks it to build
 * a map view inside the map container. A background task loads the POIs, trips, way points, tracks
 * and facilities for the visible area, and the result is handed to the provider. Taps, long
 * presses, pans and zoom changes come back through the provider's listener callbacks; these set
 * the highlighted item, fill the bottom preview and choose what a tap on the preview does. Routes
 * start from the user's location, from a tapped map point, or run through a single filtered trip
 * day. The order of steps matters: onCreate parses arguments, onCreateView builds the controls,
 * onResume initializes or resumes the provider, and onMapViewCreated starts the first load, whose
 * result arrives as an event bus event. Compass heading, place search, banner or native ads, and a
 * selection mode that returns picked places to the caller run alongside.
 */
package com.garsavex.activities.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.placedetail.poi.OpenPoiAsync;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.activities.tripplanner.PlaceId;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.TripSyncSuccessfulEvent;
import com.garsavex.adapters.PlaceMapPreviewAdapter;
import com.garsavex.ads.BannerAdRotationPresenter;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserGuideReferenceLocationProvider;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.helpers.filtering.DistanceFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchProvider;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchResult;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchProvider;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchResult;
import com.garsavex.helpers.search.elnevia.ElneViaPlaceSearchProvider;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.map.CompassSmoother;
import com.garsavex.map.GoogleMapsUniversalLinker;
import com.garsavex.map.LazyLoadMapDataTask;
import com.garsavex.map.MapDataLoadedEvent;
import com.garsavex.map.MapSearchAdapter;
import com.garsavex.map.MapSearchListResult;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscNativeAdBannerItem;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;
import com.garsavex.tutorial.TutorialOverlayListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This fragment is responsible for displaying maps. Since different map providers are supported ( see {@link MapProviderFactory}), abstract interfaces are used to communicate with all map providers
 * through the {@link MapProvider} abstract class and the {@link MapProviderFactory}.
 * 
 * @see MapProvider
 * @see MapProviderFactory
 * 
 */
public class MapFragment extends AbstractFragment implements
				View.OnClickListener,
				AdapterView.OnItemClickListener,
				BestAvailableLocationListener,
				MapProvider.MapViewEventListener, MapProvider.MapProviderInitializationListener,
				SearchView.OnQueryTextListener,
	View.OnFocusChangeListener,
	TutorialOverlayListener {

	/** Distance (meters) to the current route target at which the route is dismissed. */
	public static final int ROUTE_TARGET_REACHED_THRESHOLD_METERS = 20;

	/**
	 * Largest latitude and longitude difference, in degrees, at which the map center counts as
	 * already sitting on the user. When both differences are within it, onLocateMeClicked switches
	 * to follow mode instead of moving the map again.
	 */
	private static final double LOCATION_EQUALITY_THRESHOLD = 0.000001;

	/**
	 * Bundle keys. parseArguments reads the preselection, routing, location ID and filter keys
	 * from the bundle it is given, which may be the saved state. It reads the guide, chapters,
	 * facility and detail flags from getArguments() only.
	 */
	public static final String KEY_PRESELECTED_PLACE_LIST_ITEM = "preselected_place_list_item";
	public static final String KEY_PRESELECTED_LOCATION_ID = "preselected_location_id";
	public static final String KEY_PRESELECTED_FACILITY = "facility";
	public static final String KEY_ROUTE_TO_SELECTED_ON_OPEN = "route_to_selected_on_open";
	public static final String KEY_CENTER_ON_USER_ON_OPEN = "center_on_user_on_open";
	public static final String KEY_OPENED_FROM_DETAIL = "OPENED_FROM_DETAIL";
	public static final String KEY_OPEN_LIMITED_DETAIL = "KEY_OPEN_LIMITED_DETAIL";
	public static final String KEY_SERVER_SIDE_CHAPTER = "server_side_chapter";
	public static final String KEY_PARENT_CHAPTER = "parent_chapter";

	// Maps each trip item to the trips containing it.
	private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap; 
	/**
	 * The inverse of mItemListMap: each trip mapped to its items. Each MapDataLoadedEvent replaces
	 * it with a copy. Saving a new pin adds the item to its trip in place before the map is passed
	 * to the provider again through setTrips.
	 */
	private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
	/**
	 * Whether a trip item's location is available. A GARSAVEX_LOCATION item gets the full POI
	 * preview, and is included in the detail screen list, only when its entry is true; a missing
	 * entry counts as false.
	 */
	private Map<PlaceListItem, Boolean> mItemHasLocationMap;
	/**
	 * Passed to setPois as the showNumbers flag for POI markers; comes from KEY_SHOW_ITEM_NUMBER
	 * and defaults to false.
	 */
	private boolean mShowItemNumbers;
	private List<MapTrack> mTracks;
	private List<MapWayPoint> mWayPoints;
	/**
	 * POIs from the last load. getPoiForLocationId searches this list before asking the database,
	 * and the list is handed to the POI detail screen when a preview is opened.
	 */
	private List<GuideLocation> mAllPois;
	/**
	 * Optional set of location IDs the load task restricts POIs to. While it is non-null the
	 * filters-applied overlay shows. It becomes null when the overlay is closed or when the
	 * filters return to exactly the defaults.
	 */
	private List<Integer> mLocationIds;

	/**
	 * Place list item the map was opened for. After a load, a preselected POI that also belongs to
	 * a loaded trip is turned into this item.
	 */
	private PlaceListItem mPreselectedPlaceListItem;
	/**
	 * The tap handlers each set one of mHighlightedPoi, mHighlightedTripItem, mHighlightedFacility
	 * and mHighlightedWaypoint and clear the other three. The one that is set drives the preview,
	 * the route analytics and the external maps link.
	 */
	private PlaceListItem mHighlightedTripItem;
	/**
	 * Trip that holds dropped pins, taken from the load event. When it is null, a new pin gets
	 * number 1 of the pin name template; otherwise the next free name is derived from this trip's
	 * items.
	 */
	private PlaceList mMyPinsTrip;

	/**
	 * From the load event. When true, showMapAfterLoad tells the provider not to make network
	 * requests, and initPlaceSearch keeps the address search offline.
	 */
	private boolean mIsFullOfflineMapAvailable;
	private Location mMapStartReferenceLocation; // Reference location for the reach range
	/**
	 * Location ID to preselect; 0 means none. It is reset to 0 once a loaded trip item for the
	 * same POI takes over the preselection.
	 */
	private int mPreselectedLocationId;
	/**
	 * Location ID of the highlighted POI; 0 means none.
	 */
	private int mHighlightedPoi;
	private Facility mPreselectedFacility;
	private Facility mHighlightedFacility;
	private MapWayPoint mHighlightedWaypoint;
	/**
	 * Filters currently applied. It stays null until the first PlaceFilterOptionsLoadedEvent
	 * resolves it from saved, virtual chapter or default options. Several methods read its trip
	 * filters without a null check, so they rely on that event having arrived first.
	 */
	private PlaceFilterOptions mPlaceFilterOptions;
	/**
	 * True when the map was opened from a virtual chapter. Filter changes are then not persisted,
	 * and on first load only the passed location type filter is kept on top of the defaults.
	 */
	private boolean mIsVirtualChapter;

	/**
	 * First map boundary of the guide, or null. Used for the inside-guide check, to cap the
	 * initial span, and to limit the elnevia search area.
	 */
	private MapBoundaries mBoundaries;

	/**
	 * Generated name of a dropped pin that is not saved yet; null when there is none.
	 */
	private String mUnsavedPinName;
	/**
	 * Search result shown as a pin that is not saved yet; cleared by every tap handler except a
	 * tap on a place search result.
	 */
	private PlaceSearchResult mUnsavedAddressPin;
	/**
	 * While true, the next tap of any kind on the map is taken as a route starting point instead
	 * of a selection, and the preview is not closed by pans or zooms.
	 */
	private boolean mPendingShowRouteFromMapPoint;
	private boolean mRouteToSelectedOnOpen;
	private boolean mCenterOnUserOnOpen;
	/**
	 * True while updateAllMapModels is pushing data to the provider. Tap callbacks that fire
	 * during that push never toggle an already showing preview off.
	 */
	private boolean mUpdatingModels;
	private boolean mOpenedFromDetail;
	private boolean mOpenLimitedDetail;
	/**
	 * Route currently drawn, or null. Set by showRoute and by the trip day route in
	 * showMapAfterLoad; cleared by onRouteDismissed.
	 */
	private Route mDisplayedRoute;
	/**
	 * End point of a route started from the user's location. It is volatile because
	 * onLocationChanged reads it to dismiss the route once the user is within
	 * ROUTE_TARGET_REACHED_THRESHOLD_METERS of it.
	 */
	private volatile Location mRouteTarget;
	/**
	 * Whether showMapAfterLoad may draw a route through the single filtered trip day. It is set
	 * again whenever the trip filters change.
	 */
	private boolean mRefreshTripDayRoute;

	/**
	 * Selection mode state built from the arguments: what is preselected and selected, and whether
	 * a save action and close icon are shown.
	 */
	private SelectionHelper<PlaceId> mSelectionHelper;

	/**
	 * What a tap on the preview does. Each way of showing a preview sets it, and onMapPreviewShown
	 * falls back to HIDE_PREVIEW when it is still null.
	 */
	private MapPreviewAction mMapPreviewAction;

	public static final String KEY_LOCATION_IDS = "location_ids";
	public static final String KEY_SHOW_ITEM_NUMBER = "show_poi_number";

	public static final String KEY_CURRENT_GUIDE = "current_guide";

	/**
	 * Constants used to identify requests to perform protected actions (requiring the location permission).
	 */
	private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME = 1;
	/**
	 * Each request code tells onRequestPermissionsResult which action to resume once the location
	 * permission is granted, and which label to use for the analytics event.
	 */
	private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 2;
	private static final int PERMISSION_REQUEST_CODE_LOCATION_GENERAL = 3;

	/**
	 * Duration of fragment animation ( for example if its the target of a shared element transition).
	 */
	private static final int MAP_FRAGMENT_ANIMATION_DURATION = 500;

	/**
	 * Default zoom levels per location type.
	 */
	public static final int DEFAULT_ZOOM_LEVEL_POI = 18;
	/**
	 * getZoomLevelForLocationType chooses among these levels. ZOOM_LEVEL_NEAR_ME_NOW is used only
	 * when the map opens centered on the user.
	 */
	public static final int DEFAULT_ZOOM_LEVEL_CITY = 14;
	public static final int DEFAULT_ZOOM_LEVEL_COUNTRY = 7;
	public static final int DEFAULT_ZOOM_LEVEL_REGION = 10;
	public static final int ZOOM_LEVEL_NEAR_ME_NOW = 16;

	/**
	 * Milliseconds between ad reloads for both the banner presenter and the native ad timer, that
	 * is 15 seconds.
	 */
	private static final int MAP_BANNER_AD_ROTATION_INTERVAL = 15000;
	/**
	 * Identifier of the long-press tutorial. onDismissed compares against it so that the location
	 * consent is asked only after this tutorial closes.
	 */
	private static final String TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN = "TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN";

	/** Holds a reference to the button for toggling the marker visibility. */
	private ImageView mFabPinSwitch;
	/** Holds a reference to the button for locating me in the map. */
	private ImageView mFabLocateMe;
	/** Holds a reference to the compass in this map. */
	private ImageView mCompass;

	/**
	 * Zoom buttons for mouse users. They are looked up and wired only on Chrome OS; on other
	 * devices their container is hidden and these fields stay null.
	 */
	private View mMouseZoomIn;
	private View mMouseZoomOut;
	/**
	 * Shows zoom level and center when the debug preference is on; updated on every map region
	 * change.
	 */
	private TextView mDebugOverlay;
	/**
	 * Both debouncers are created with a one second delay. loadMapDataAsync runs its loading work
	 * through the first; onQueryTextChange copies the search text through the second.
	 */
	private HandlerDebouncer mLazyLoadingDebouncer;
	private HandlerDebouncer mSearchFieldDebouncer;
	/**
	 * Spinner faded in when a load starts and faded out when its MapDataLoadedEvent arrives.
	 */
	private View mLazyLoadingIndicator;
	/**
	 * Tappable banner shown while filters differ from the defaults or a location ID restriction is
	 * active; its close button resets both.
	 */
	private View mPlaceFiltersAppliedOverlay;

	/**
	 * Holds the facilities shown on the map.
	 */
	private List<Facility> mFacilities;
	/**
	 * Holds a reference to the container where the map is shown.
	 */
	private ViewGroup mMapContainer;
	/**
	 * Holds a reference to the container where control buttons like locate-me are placed
	 * ( the one that gets vertically translated when there is a POI preview shown).
	 */
	private ViewGroup mMapControlsContainer;
	/**
	 * Holds a reference to the container where some information from the current POI is shown. 
	 */
	private ViewGroup mPreviewContainer;
	/**
	 * One button per supported transport type, each tagged with its type so onClick can recover
	 * it. The array size comes from SUPPORTED_TRANSPORT_TYPES, but setUpMapContainer fills the
	 * three slots by hand.
	 */
	private ImageView[] mTransportTypeButtons;
	/**
	 * Shows whether the current route starts at the user's location or at a tapped map point.
	 */
	private TextView mRoutingStartingPointLabel;

	/**
	 * Holds a reference to the guide for which the map is displayed (might be null).
	 */
	protected Guide mGuide;
	/**
	 * Holds a reference to the chapter, from where the map view was called
	 * (might be null, a server side chapter has a guide).
	 */
	protected ServerSideChapter mCurrentChapter;
	/**
	 * Chapter the map was opened from. When it is null, or is a POI chapter that is not virtual,
	 * filter changes are persisted for the guide.
	 */
	protected ServerSideChapter mParentChapter;

	/**
	 * The search view only hosts the query. The autocomplete field receives the debounced text and
	 * shows the suggestions.
	 */
	private SearchView mSearchView;
	private AutoCompleteTextView mSearchAutoCompleteTextView;

	/**
	 * Owns the bottom preview panel: showing, hiding, selection state and routing controls. Many
	 * callbacks check whether it is showing to decide between toggling and re-showing.
	 */
	private PlaceMapPreviewAdapter mPreviewAdapter;
	/**
	 * Load task currently running, or null; cancelLoading cancels it and clears the field.
	 */
	private LazyLoadMapDataTask mLoadMapDataTask;
	/**
	 * Set just before the map view is requested. onMapViewCreated ignores callbacks while it is
	 * false and clears it once handled, so one request is handled once.
	 */
	private boolean mIsMapViewCreateStarted;

	/**
	 * False until the first load has been shown. Until then pans and zooms start no loads, and the
	 * next load chooses the initial camera.
	 */
	private boolean mInitialMapDataShown;
	/**
	 * True from the start of a load until its MapDataLoadedEvent arrives or cancelLoading runs. A
	 * MapDataLoadedEvent that arrives while it is false is ignored.
	 */
	private boolean mIsLoadingMapData;
	private boolean mInitialUserLocationValid;
	/**
	 * Visible area stored in onPause. onMapViewCreated zooms back to it when a new view is created
	 * after the data was already shown.
	 */
	private BoundingBox mSavedBoundingBox;
	/**
	 * Area the first load decided to show; confirmMarkersVisible recenters on its center.
	 */
	private BoundingBox mInitialMapBoundingBox;

	/**
	 * Visible area that last started a load from a pan or a zoom.
	 */
	private BoundingBox mLastPanBoundingBox;
	/**
	 * A new visible area that overlaps the last loaded one by at least this ratio starts no load.
	 * For example, a ratio of 0.97 after a small pan is skipped, while 0.80 reloads.
	 */
	private static final double BOUNDING_BOX_OVERLAP_THRESHOLD = 0.95;

	private MapSearchAdapter mMapSearchAdapter;
	/**
	 * Before the filter screen opens, offers a guide update when the guide's location path table
	 * has no rows for the guide.
	 */
	private GuideUpdateHelper mUpdateHelper;

	/**
	 * Averages successive compass azimuths before declination is added.
	 */
	private CompassSmoother mSmoother = new CompassSmoother();
	private SensorManager mSensorManager = null;
	/**
	 * Last accelerometer reading. AccelerometerListener writes it and MagneticFieldListener reads
	 * it; it stays null until the first reading arrives.
	 */
	private float[] mAccelerometerValues = null;
	private AccelerometerListener mAccelerometerListener = null;
	private MagneticFieldListener mMagneticFieldListener = null;

	/**
	 * Whether the provider follows the user. It is toggled by the locate-me button only when the
	 * provider supports following.
	 */
	private boolean mIsFollowingUser;

	/**
	 * mNativeAdsEnabled decides which ad path exists. Banner mode uses mAdPresenter; native mode
	 * uses mNativeAdView and mAdTimer, and the other path's fields stay null.
	 */
	private BannerAdRotationPresenter mAdPresenter;
	private Timer mAdTimer;

	private NativeExpressAdView mNativeAdView;
	private FrameLayout mNativeAdContainer;
	private boolean mNativeAdsEnabled;

	private PermissionHelper mPermissionHelper;

	/**
	 * Default filters for this guide. They stay null until loaded; loadMapDataAsync loads them
	 * before the first data load whenever they are null.
	 */
	private PlaceFilterOptions mDefaultPlaceFilterOptions;

	/**
	 * Order of the transport buttons in mTransportTypeButtons; setUpMapContainer relies on exactly
	 * these three entries.
	 */
	public static final List<MapProvider.TransportType> SUPPORTED_TRANSPORT_TYPES = Arrays.asList(
					MapProvider.TransportType.PEDESTRIAN, MapProvider.TransportType.BICYCLE_FASTEST, MapProvider.TransportType.CAR_FASTEST);
	/**
	 * Filter choices the filter screen may offer, passed in from a virtual chapter. It is reset to
	 * null when the filters return to the defaults.
	 */
	private PlaceFilterOptions mPlaceFilterOptionsWhitelist;
	/**
	 * Cleared by destroyMapProviderDelayed once it has run, so that onDestroy does not destroy the
	 * provider a second time.
	 */
	private boolean destroyMapProviderInOnDestroy = true;
	/**
	 * Home base item per trip day, from the load event. The trip day route is drawn as a circle
	 * when the first trip item equals that day's home base.
	 */
	private LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;
	private static final String KEY_DEFAULT_PLACE_FILTER_OPTIONS = "key_default_place_filter_options";
	public static final String KEY_PLACE_FILTER_OPTIONS = "key_place_filter_options";
	public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
	private static final int REQUEST_CODE_PLACE_FILTER = 2;
	public static final String KEY_IS_VIRTUAL_CHAPTER = "is_virtual_chapter";
	public static final String KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT = "key_pending_show_route_from_map_point";

	/*
	 **************************************************************************
	 * Override methods
	 ***************************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: debouncers and provider reset come first, then arguments, then the
		// boundaries and the update helper, which both need mGuide.
		super.onCreate(savedInstanceState);
		mLazyLoadingDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);
		mSearchFieldDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);

		// Native ads replace the banner only for variant B of the banner-versus-native test, and
		// only for languages listed in native_ads_enabled_languages.
		mNativeAdsEnabled = "B".equals(AbTestConfig.get().getVariant(AbTestConfig.TEST_BANNER_VS_NATIVE_ADS))
						&& Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

		// The provider is shared through MapProviderFactory, so state left over from an earlier
		// map is destroyed before this fragment sets up its own.
		getMapProvider().destroy();
		mPermissionHelper = new PermissionHelper();

		mInitialMapDataShown = false;
		mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
		// With no saved state, parseArguments falls back to the fragment arguments.
		parseArguments(savedInstanceState);

		// Only the first map boundary is used. On failure mBoundaries stays null, and inside
		// checks then fall back to a 40 km radius around the guide center.
		try {
			if(mGuide != null) {
				mBoundaries = (MapBoundaries) mGuide.getMapBoundaries().get(0);
			}
		} catch(Exception e) {
			TwLog.e(getClass(), "Could not load map boundaries from database!: " + e);
			e.printStackTrace();
		}
		final EventBus bus = EventBus.getDefault();
		// Receives PlaceFilterOptionsLoadedEvent, MapDataLoadedEvent and TripSyncSuccessfulEvent
		// through the onEventMainThread overloads until onDestroy unregisters it.
		bus.register(this);

		// The callable reports true when the guides database has no location path records for this
		// guide; the helper uses it to decide whether to show the outdated guide warning.
		mUpdateHelper = new GuideUpdateHelper(
				mGuide, (AbstractFragmentActivity) getActivity(),
				new Callable<Boolean>() {
					@Override public Boolean call() throws Exception {
						return !DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
								.getLocationPathDao().hasRecords(mGuide.getGuideId());
					}},
				getString(R.string.outdated_guide_search_filter_warning),
				getString(R.string.data_mgmt_download_btn_update),
				getString(R.string.dialog_no_thanks),
				null, null,
				true, true
		);

		// Allows the first load to draw a single trip day route.
		mRefreshTripDayRoute = true;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must run before the map view is added to the content view.
		applySurfaceViewClippingFix();
		mDebugOverlay = (TextView) findViewById(R.id.debug_overlay);
		updateDebugOverlay();
		mLazyLoadingIndicator = findViewById(R.id.loading_indicator);
		mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
		mLazyLoadingIndicator.setAlpha(0);
		mNativeAdContainer = (FrameLayout) findViewById(R.id.native_ad_banner);

		mFacilities = new ArrayList<>();

		Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
		// The activity is correctly set when this method is called,
		// therefore we just cast it.
		AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
		// mGuide comes from the arguments or from DataController in parseArguments. Without it the
		// map cannot work, so this fails with the launch context in the message.
		if(mGuide == null) {
			throw new IllegalStateException("Missing data when opening the map! Called from " + getLaunchedFromActivityName() +
					", chapter = " + mCurrentChapter + ", parent chapter = " + mParentChapter + ", opened from detail = " +
					mOpenedFromDetail + ", limited detail = " + mOpenLimitedDetail);
		}
		activity.setTitle(getString(R.string.guide_map_title,mGuide.getName()));
		activity.setSupportActionBar(toolbar);

		// configure action bar buttons
		ActionBar actionBar = activity.getSupportActionBar();
		if(actionBar != null) {
			// In selection mode the up button shows a close icon, and leaving through it may warn
			// about an unsaved selection.
			if(mSelectionHelper.selectionEnabled) {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
			}
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("");
		}
		setUpMapContainer();

		// Exactly one ad path is set up. The banner presenter lifts the map controls when an ad
		// shows; native ads are added only for guides the user has not purchased.
		if (!mNativeAdsEnabled) {
			mAdPresenter = new MapFragmentAdPresenter(getActivity(), mGuide, mCurrentChapter,
					(ViewGroup) findViewById(R.id.TwBannerAdContainer),
					MAP_BANNER_AD_ROTATION_INTERVAL);
		} else {
			setUpNativeAd(mNativeAdContainer);
		}

		return mContentView;
	}



	/**
	 * Returns early for a guide purchased by the signed-in user, so mNativeAdView stays null and
	 * startNativeAdRotation does nothing. Otherwise it inflates the ad item into the container and
	 * starts rotating ads.
	 */
	private void setUpNativeAd(FrameLayout container) {

		if(GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			return;
		}

		SscNativeAdBannerItem item = new SscNativeAdBannerItem(mCurrentChapter, MAP_BANNER_AD_ROTATION_INTERVAL);
		View adView = getLayoutInflater().inflate(item.getItemLayoutId(), container, false);
		container.addView(adView);

		mNativeAdView = item.onCreateViewHolder(adView).getAdView();

		startNativeAdRotation();

	}

	/**
	 * Starts only when no timer is running and a native ad view exists, so repeated calls from
	 * onStart and hideMapPreview never stack timers.
	 */
	private void startNativeAdRotation() {
		if (mAdTimer == null && mNativeAdView != null) {
			mAdTimer = new Timer();

			// Scheduling happens from a runnable posted to the view, so the container has been
			// laid out by the time animateNativeAdShown reads its height.
			mNativeAdView.post(new Runnable() {
				@Override
				public void run() {
					mAdTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							// Timer ticks run on the timer's own thread, so each tick posts loadAd
							// back through the view. The first tick fires at once, then every 15
							// seconds.
							mNativeAdView.post(new Runnable() {
								@Override
								public void run() {
									TwLog.i("nativead", "Map native ad loading");
									mNativeAdView.loadAd(new AdRequest.Builder().build());
								}
							});
						}
					}, 0, MAP_BANNER_AD_ROTATION_INTERVAL);

					animateNativeAdShown(mNativeAdContainer);
				}
			});
		}
	}

	/**
	 * Cancels the timer and sets it to null, so the next start creates a new one.
	 */
	private void stopNativeAdRotation() {

		if(mAdTimer != null) {
			TwLog.i("nativead", "Map native ad stopping");
			mAdTimer.cancel();
		}

		mAdTimer = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The menu may be rebuilt after the view is gone; the search view lives in the layout, not
		// in the menu.
		if(isViewDestroyed()) {
			return;
		}

		mSearchView = (SearchView) findViewById(R.id.search_view);
		mSearchView.setIconifiedByDefault(false);
		// Non-iconified keeps the search field expanded instead of showing only a search icon.
		mSearchView.setIconified(false);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.setOnQueryTextFocusChangeListener(this);

		inflater.inflate(R.menu.fragment_map_address_search, menu);

		// A map opened from a place detail screen offers no filter action, matching the hidden
		// filter overlay in that mode.
		if(mOpenedFromDetail) {
			menu.removeItem(R.id.action_filter);
		}

		if(mSelectionHelper.selectionEnabled) {
			inflater.inflate(R.menu.menu_action_save, menu);
		}

		// Focus is dropped so that the keyboard does not open when the menu is built.
		mSearchView.clearFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_save:
				// Saving with nothing selected asks for confirmation first. Orientation stays
				// locked while that dialog is open and is unlocked when it is dismissed; only the
				// positive button returns the result.
				if(mSelectionHelper.shouldShowNoSelectionWarning()) {
					ActivityHelper.lockOrientation(getActivity());
					getDialogManager().showQuestion(
							null, mSelectionHelper.noSelectionWarning, getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
							.setOnClickListener(new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE) {
										finishWithResult();
									}
								}
							}).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override public void onDismiss(DialogInterface dialog) {
							ActivityHelper.unlockOrientation(getActivity());
						}
					});
				} else {
					finishWithResult();
				}
				break;
			case R.id.action_filter:
				// tryUpdate returning true means the update prompt took over, so the filter screen
				// is not opened this time.
				if(mUpdateHelper.tryUpdate()) {
					return true;
				}
				showPlaceFilterActivity();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Puts the selection into the result intent, returns RESULT_OK and finishes; finish adds the
	 * slide-down transition in selection mode.
	 */
	private void finishWithResult() {
		Intent resultIntent = new Intent();
		mSelectionHelper.addToIntent(resultIntent);
		getActivity().setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * The options passed to the filter screen fall back from the current options to the defaults,
	 * then to an empty set. The result comes back in onActivityResult under
	 * REQUEST_CODE_PLACE_FILTER.
	 */
	private void showPlaceFilterActivity() {
		PlaceFilterActivity.show(
				new PlaceFilterConfig.Builder()
						.setGuideId(mGuide.getGuideId())
						.setPath("/" + mGuide.getGuideId() + "/")
						.setDescendPath(true)
						.setPersistChanges(mParentChapter == null || (mParentChapter.isPoi() && !mIsVirtualChapter))
						.setRequestedSections(
								PlaceFilterSection.LOCATION_TYPES,
								PlaceFilterSection.FACILITY_TYPES,
								PlaceFilterSection.TRIPS,
								PlaceFilterSection.DISTANCE)
						.build(),
				mPlaceFilterOptions != null ? mPlaceFilterOptions :
						mDefaultPlaceFilterOptions != null ? mDefaultPlaceFilterOptions :
								new PlaceFilterOptions.Builder().build(),
				mPlaceFilterOptionsWhitelist,
				"map",
				mGuide.getLanguage(),
				getPrimaryColor(),
				this,
				REQUEST_CODE_PLACE_FILTER);
	}

	@Override public void onFocusChange(View v, boolean hasFocus) {
		// The menu clears the search view's focus before the map view exists and the search field is set up.
		if(v.getId() != R.id.search_view || mSearchAutoCompleteTextView == null)
			return;

		// Losing focus hides an open suggestion list; gaining focus shows the list again and
		// completes the current text.
		if (!hasFocus && mSearchAutoCompleteTextView.isPopupShowing()) {
			mSearchAutoCompleteTextView.dismissDropDown();
		} else if (hasFocus) {
			mSearchAutoCompleteTextView.showDropDown();
			mSearchAutoCompleteTextView.performCompletion();
		}
	}

	/**
	 * Adds an empty view to the content view to work around clipping issues of SurfaceView based map views.
	 * This has to be invoked in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
	 */
	private void applySurfaceViewClippingFix() {
		// Adds an empty child view to the content view; see the method comment for why.
		View clippingFix = new View(getActivity());
		((ViewGroup) mContentView).addView(clippingFix);
	}

	/**
	 * Called from onMapViewCreated and again after the first data is shown, so the address search
	 * picks up mIsFullOfflineMapAvailable from the load. Each call builds a new adapter for the
	 * search field.
	 */
	private void initPlaceSearch() {
		mSearchAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_field);
		mSearchAutoCompleteTextView.setOnItemClickListener(this);

		// There are three sources. Address search may go online only when no full offline map is
		// available; guide POIs come next; elnevia is limited to the guide boundaries when they
		// are known.
		mMapSearchAdapter = new MapSearchAdapter(new PlaceSearchAggregator(
				new SkobblerPlaceSearchProvider(
						mGuide.getCountryCode(),
						new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
						!mIsFullOfflineMapAvailable),
				new TwPoiPlaceSearchProvider(new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()), mGuide),
				new ElneViaPlaceSearchProvider(new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
						(mBoundaries != null) ? mBoundaries.toBoundingBox() : null)),
				mSearchAutoCompleteTextView, getActivity());
		mMapSearchAdapter.setTakeOverButtonClickListener(this);
		mSearchAutoCompleteTextView.setAdapter(mMapSearchAdapter);
		// Suggestions start only after three characters have been typed.
		mSearchAutoCompleteTextView.setThreshold(3);
	}

	/**
	 * Covers the whole guide path and its descendants. persistChanges follows the same rule as
	 * showPlaceFilterActivity: the guide-level map or a non-virtual POI chapter.
	 */
	private PlaceFilterConfig newPlaceFilterConfig() {
		return new PlaceFilterConfig.Builder()
				.setGuideId(mGuide.getGuideId())
				.setPath("/" + mGuide.getGuideId() + "/")
				.setDescendPath(true)
				.setPersistChanges(mParentChapter == null || (mParentChapter.isPoi() && !mIsVirtualChapter))
				.setRequestedSections(
						PlaceFilterSection.LOCATION_TYPES,
						PlaceFilterSection.FACILITY_TYPES,
						PlaceFilterSection.TRIPS,
						PlaceFilterSection.DISTANCE)
				.build();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Ads rotate only when no preview covers their space.
		if (!mPreviewAdapter.isShowing()) {
			if (!mNativeAdsEnabled) {
				mAdPresenter.startAdRotation();
			} else {
				startNativeAdRotation();
			}
		}
		AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), mGuide, mCurrentChapter);

		MapProvider mapProvider = getMapProvider();
		// The listener is added again only for an existing view; for a new view, displayMapOrThrow
		// adds it before displaying.
		if(mapProvider.isMapViewCreated()) {
			mapProvider.addMapViewEventListener(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without extras is only logged, so cancelling the filter screen keeps the
		// current filters.
		if(data != null && data.getExtras() != null) {
			switch (requestCode) {
				case REQUEST_CODE_PLACE_FILTER:
					// Applies the new filters, reloads the visible area and updates the overlay
					// without animation.
					setPlaceFilterOptions(PlaceFilterActivity.getResult(data));
					MapProvider mapProvider = getMapProvider();
					loadMapDataAsync(mapProvider.getCurrentBoundingBox());
					updateFilterOptionsAppliedOverlay(false);
			}
		} else {
			TwLog.w(getClass(), "Received result with no extras!");
		}
	}

	/**
	 * A change in trip filters allows the trip day route to be drawn again and removes a trip day
	 * route that is showing now. Options exactly equal to the defaults also drop the virtual
	 * chapter restrictions.
	 */
	private void setPlaceFilterOptions(PlaceFilterOptions options) {
		if (mPlaceFilterOptions != null && !mPlaceFilterOptions.tripFilterOptions.equals(options.tripFilterOptions)) {
			mRefreshTripDayRoute = true;
			if (mDisplayedRoute != null &&
							mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION) {
				getMapProvider().dismissCurrentRoute(false);
			}
		}
		mPlaceFilterOptions = options;
		// For example, resetting filters on a map opened from a virtual chapter makes the options
		// equal the defaults. mLocationIds then becomes null and the overlay hides on its next
		// update.
		if(mPlaceFilterOptions != null && mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions)) {
			mIsVirtualChapter = false;
			mPlaceFilterOptionsWhitelist = null;
			mLocationIds = null;
		}
	}

	private void updateFilterOptionsAppliedOverlay(boolean animate) {
		if(isViewDestroyed()) return;
		if(mOpenedFromDetail) {
			mPlaceFiltersAppliedOverlay.setVisibility(View.GONE);
			return;
		}
		// The overlay shows for a location ID restriction, or when the filters differ from the
		// loaded defaults; while the defaults are still null, only the ID list counts. With
		// animate, the change waits 250 ms and first checks that the view still exists.
		final boolean show = mLocationIds != null ||
				(mPlaceFilterOptions != null && mDefaultPlaceFilterOptions != null
						&& !mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions));
		if(!animate) {
			mPlaceFiltersAppliedOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
		} else {
			mPlaceFiltersAppliedOverlay.postDelayed(new Runnable() {
				@Override public void run() {
					if(isViewDestroyed() || mPlaceFiltersAppliedOverlay == null)
						return;
					mPlaceFiltersAppliedOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
				}}, 250);
		}
	}

	/**
	 * Hidden unless the debug preference is set. Its text needs an initialized provider, because
	 * it reads the zoom level and center from it.
	 */
	private void updateDebugOverlay() {
		if(isViewDestroyed()) return;
		if(!UserSharedPreferences.get().showMapDebugOverlay()) {
			mDebugOverlay.setVisibility(View.GONE);
		} else {
			mDebugOverlay.setVisibility(View.VISIBLE);
			MapProvider mapProvider = getMapProvider();
			if(mapProvider != null && mapProvider.isInitialized()) {
				Location center = mapProvider.getMapCenterLocation();
				mDebugOverlay.setText("Zoom level = " + mapProvider.getCurrentZoomLevel() + "\nCenter = " +
						center.getLatitude() + ", " + center.getLongitude());
			}
		}
	}

	/**
	 * Shows the preview restriction info dialog for the current guide.
	 */
	private void upgradeGuide() {
		// Uses the map's guide, or else the current chapter's guide. A database error is only
		// printed, and then no dialog is shown.
		Guide guide = null;
		try {
			if(mGuide != null) {
				guide = mGuide;
			} else if(mCurrentChapter != null) {
				guide = mCurrentChapter.getGuide();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if(guide != null) {
			showPreviewRestrictionInfoDialog(guide, true, false);
		}
	}

	/**
	 * Sets up the map container, the preview with its routing controls and the map control buttons.
	 */
	private void setUpMapContainer() {
		// Looks up the preview, routing and control views and wires every click to onClick. The
		// preview adapter is created with the selection flag, so it knows whether to show the
		// select button.
		mMapContainer = (ViewGroup) findViewById(R.id.MapActivity_MapWidgetContainer);
		mMapControlsContainer = (ViewGroup) findViewById(R.id.MapFragment_MapControlsContainer);
		mPreviewContainer = (ViewGroup) findViewById(R.id.MapActivity__Preview);

		mPreviewContainer.findViewById(R.id.MapLocationPreview_LocationContainer).setOnClickListener(this);
		View routingTransportTypeContainer = mPreviewContainer.findViewById(R.id.Routing_TransportTypeContainer);
		mRoutingStartingPointLabel = (TextView) mPreviewContainer.findViewById(R.id.Routing_StartingPoint_Label);
		mPreviewContainer.findViewById(R.id.Routing_StartingPoint).setOnClickListener(this);
		mTransportTypeButtons = new ImageView[SUPPORTED_TRANSPORT_TYPES.size()];
		// Slots follow SUPPORTED_TRANSPORT_TYPES: walking, cycling, driving. The tag carries the
		// type for onClick and updateTransportMethodSelection.
		mTransportTypeButtons[0]  = (ImageView) routingTransportTypeContainer.findViewById(R.id.Routing_TransportTypeWalking);
		mTransportTypeButtons[0].setTag(MapProvider.TransportType.PEDESTRIAN);
		mTransportTypeButtons[1] = (ImageView) routingTransportTypeContainer.findViewById(R.id.Routing_TransportTypeCycling);
		mTransportTypeButtons[1].setTag(MapProvider.TransportType.BICYCLE_FASTEST);
		mTransportTypeButtons[2] = (ImageView) routingTransportTypeContainer.findViewById(R.id.Routing_TransportTypeDriving);
		mTransportTypeButtons[2].setTag(MapProvider.TransportType.CAR_FASTEST);

		mPreviewAdapter = new PlaceMapPreviewAdapter(mGuide, mPreviewContainer, mSelectionHelper.selectionEnabled);

		for(ImageView transportTypeButton : mTransportTypeButtons) {
			transportTypeButton.setOnClickListener(this);
		}

		mPreviewContainer.findViewById(R.id.Fab_Route).setOnClickListener(this);
		mPreviewContainer.findViewById(R.id.Fab_Select).setOnClickListener(this);
		mPreviewContainer.findViewById(R.id.ServerSideChapterActivity_UpgradeBtn).setOnClickListener(this);

		mFabLocateMe = (ImageView) findViewById(R.id.Fab_LocateMe);
		mFabPinSwitch = (ImageView) findViewById(R.id.Fab_PinSwitch);

		// Locate-me and pin toggle buttons are hidden while the user picks places.
		if(mSelectionHelper.selectionEnabled) {
			// not used in selection mode --> do not show
			findViewById(R.id.Fab_LocateMeContainer).setVisibility(View.GONE);
			findViewById(R.id.Fab_PinSwitchContainer).setVisibility(View.GONE);
		}

		mCompass = (ImageView) findViewById(R.id.MapFragment_Compass);

		ContextCompat.getDrawable(getActivity(), R.drawable.ic_tw_suitcase_white_small).mutate()
				.setColorFilter(ContextCompat.getColor(getActivity(), R.color.map_transport_type_container_icon_color), PorterDuff.Mode.MULTIPLY);

		// Mouse zoom buttons exist only on Chrome OS; elsewhere their container is hidden and the
		// fields stay null.
		if(DeviceInfo.IS_CHROME_OS) {
			mMouseZoomIn = findViewById(R.id.mouse_zoom_in);
			mMouseZoomIn.setOnClickListener(this);
			mMouseZoomOut = findViewById(R.id.mouse_zoom_out);
			mMouseZoomOut.setOnClickListener(this);
		} else {
			findViewById(R.id.mouse_zoom_controls).setVisibility(View.GONE);
		}

		mPlaceFiltersAppliedOverlay = findViewById(R.id.filters_applied_overlay);
		mPlaceFiltersAppliedOverlay.setOnClickListener(this);
		// Sets the overlay's starting visibility without animation; the close button clears all
		// restrictions.
		updateFilterOptionsAppliedOverlay(false);
		mPlaceFiltersAppliedOverlay.findViewById(R.id.filters_applied_overlay_close).setOnClickListener(this);

		findViewById(R.id.show_in_google_maps).setOnClickListener(this);
	}

	/**
	 * Click listeners that need the provider are attached here, the fragment starts listening for
	 * locations, and setMapProvider then initializes the provider or displays its map.
	 */
	private void prepareMapProvider() {
		MapProviderFactory.MapProviderName mapProviderName = MapProviderFactory.getSelectedMapProviderName();
		mFabPinSwitch.setOnClickListener(this);
		mFabLocateMe.setOnClickListener(this);
		LocationManager.getInstance().addListener(this);
		setMapProvider(mapProviderName);
	}

	/**
	 * Handles a new intent delivered to this fragment.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state from the previous intent
	 */

	@Override
	public void onNewIntent(Bundle savedInstanceState) {
		// Re-parses the new arguments or saved state, shows the waiting dialog and prepares the
		// provider again, which leads to a fresh map view.
		super.onNewIntent(savedInstanceState);
		parseArguments(savedInstanceState == null ? getArguments() : savedInstanceState);

		showWaitingDialog(true);
		prepareMapProvider();
	}

	/**
	 * Keys that change at runtime are read from data, which may be the saved state; the guide,
	 * chapters, facility and detail flags always come from getArguments(). A preselection becomes
	 * the highlight only if nothing is highlighted yet, trying the trip item, then the POI, then
	 * the facility, and only the first match applies.
	 */
	private void parseArguments(Bundle data) {
		if(data == null){
			data = getArguments();
		}
		if (data == null){
			return;
		}

		// The selection state also comes from data, so a saved selection survives recreation.
		mSelectionHelper = SelectionHelper.fromArguments(data);

		mGuide = (Guide) getArguments().getSerializable(KEY_CURRENT_GUIDE);
		// Falls back to the guide DataController has as current.
		mGuide = mGuide == null ? DataController.getInstance().getCurrentGuide() : mGuide;

		mCurrentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_SERVER_SIDE_CHAPTER);
		// Falls back to the chapter equivalent of the guide itself, which the map view code uses
		// to tell guide level from POI level.
		mCurrentChapter = mCurrentChapter == null ? mGuide.getSscEquivalent() : mCurrentChapter;
		mParentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_PARENT_CHAPTER);
		mLocationIds = data.getIntegerArrayList(KEY_LOCATION_IDS);
		mShowItemNumbers = getArguments().getBoolean(KEY_SHOW_ITEM_NUMBER, false);
		mOpenedFromDetail = getArguments().getBoolean(KEY_OPENED_FROM_DETAIL, false);

		mPreselectedLocationId = data.getInt(KEY_PRESELECTED_LOCATION_ID, 0);
		mPreselectedPlaceListItem = (PlaceListItem) data.get(KEY_PRESELECTED_PLACE_LIST_ITEM);
		mRouteToSelectedOnOpen = data.getBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, false);
		mCenterOnUserOnOpen = data.getBoolean(KEY_CENTER_ON_USER_ON_OPEN);

		mDefaultPlaceFilterOptions = (PlaceFilterOptions) data.getSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS);
		mPlaceFilterOptions = (PlaceFilterOptions) data.getSerializable(KEY_PLACE_FILTER_OPTIONS);
		mPreselectedFacility = (Facility) getArguments().getSerializable(KEY_PRESELECTED_FACILITY);

		mPendingShowRouteFromMapPoint = data.getBoolean(KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT);
		mIsVirtualChapter = data.getBoolean(KEY_IS_VIRTUAL_CHAPTER, false);
		mPlaceFilterOptionsWhitelist = (PlaceFilterOptions) getArguments().getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST);
		mOpenLimitedDetail = getArguments().getBoolean(KEY_OPEN_LIMITED_DETAIL, false);

		if(mHighlightedTripItem == null && mPreselectedPlaceListItem != null) {
			mHighlightedTripItem = mPreselectedPlaceListItem;
		} else if(mHighlightedPoi == 0 && mPreselectedLocationId != 0) {
			mHighlightedPoi = mPreselectedLocationId;
		} else if(mHighlightedFacility == null && mPreselectedFacility != null) {
			mHighlightedFacility = mPreselectedFacility;
		}
	}

	/**
	 * Stores essential information about the current state of the fragment (preselected items, routing flags, filter options).
	 * 
	 * @param instanceState
	 *            the bundle in which the information is saved
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState ) {
		// Saves only values that change at runtime; the guide, chapters and detail flags are read
		// from the arguments again. The location ID list is copied into an ArrayList because the
		// bundle needs that type.
		super.onSaveInstanceState(instanceState);
		instanceState.putSerializable(KEY_PRESELECTED_PLACE_LIST_ITEM, mPreselectedPlaceListItem);
		instanceState.putInt(KEY_PRESELECTED_LOCATION_ID, mPreselectedLocationId);
		instanceState.putBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, mRouteToSelectedOnOpen);
		instanceState.putBoolean(KEY_CENTER_ON_USER_ON_OPEN, mCenterOnUserOnOpen);
		if(mLocationIds != null) {
			instanceState.putIntegerArrayList(KEY_LOCATION_IDS, new ArrayList<>(mLocationIds));
		}
		instanceState.putSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS, mDefaultPlaceFilterOptions);
		instanceState.putSerializable(KEY_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
		instanceState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
		instanceState.putSerializable(KEY_IS_VIRTUAL_CHAPTER, mIsVirtualChapter);
		instanceState.putBoolean(KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT, mPendingShowRouteFromMapPoint);
		mSelectionHelper.saveState(instanceState);
	}

	/**
	 * Cancels any running loading and starts, debounced, a {@link LazyLoadMapDataTask} to lazy load the map data
	 * (POIs, trips, way points, tracks and facilities). The filter options are loaded first if they are not known yet.
	 * 
	 * @param boundingBox This parameter is used as an initial bounding box at the start of the execution of the task. Can be <code>null</code>.
	 */
	protected void loadMapDataAsync(final BoundingBox boundingBox) {
		// Any running task is cancelled first, and cancelLoading clears the loading flag along
		// with it. All further work runs through the one second debouncer, so a burst of calls
		// starts only one pass.
		cancelLoading();

		mLazyLoadingDebouncer.debounce(new Runnable() {
			@Override
			public void run() {
				// After the delay the view may be gone or the fragment detached.
				if(isViewDestroyed() || !isAdded()) {
					return;
				}

				mIsLoadingMapData = true;
				mLazyLoadingIndicator.setVisibility(View.VISIBLE);
				mLazyLoadingIndicator.animate().alpha(1).setDuration(250).setInterpolator(new AccelerateInterpolator()).start();
				// The background step loads saved and default filter options only while the
				// defaults are unknown, and returns null otherwise. The consumer applies them
				// through the same handler as the event, so the load task always receives resolved
				// filters.
				Asyncer.doAsync(new Callable<PlaceFilterOptionsLoadedEvent>() {
					@Override public PlaceFilterOptionsLoadedEvent call() throws Exception {
						return mDefaultPlaceFilterOptions == null ? new PlaceFilterOptionsLoadedEvent(PlaceFilterOptionsLoadedEvent.getCallerId(MapFragment.this),
								PlaceFilterActivity.loadSavedOptions(mGuide.getGuideId()), PlaceFilterActivity.loadDefaultOptions(newPlaceFilterConfig(), getLanguage()))
								: null;
					}},
				new Consumer<PlaceFilterOptionsLoadedEvent>() {
					@Override public void consume(PlaceFilterOptionsLoadedEvent options) {
						if(options != null) onEventMainThread(options);

						// In case the map view is no longer available
						if (isViewDestroyed() || !getMapProvider().isInitialized()) {
							return;
						}

						// Highlighted IDs are 0 or null when nothing is highlighted. A null
						// bounding box means the first load, which decides the initial area
						// itself.
						mLoadMapDataTask = new LazyLoadMapDataTask(
								mGuide,
								mParentChapter,
								mCurrentChapter,
								mLocationIds,
								mHighlightedPoi,
								mHighlightedFacility != null ? mHighlightedFacility.getId() : 0,
								mHighlightedTripItem != null ? mHighlightedTripItem.getPlaceListItemId() : null,
								LocationManager.getInstance(),
								mOpenedFromDetail,
								getResources().getBoolean(R.bool.map_show_all_tracks_on_top_level),
								getResources().getBoolean(R.bool.map_show_parent_tracks_on_poi_detail),
								boundingBox,
								getMapProvider().getCurrentZoomLevel(),
								mPlaceFilterOptions,
								true);
						Asyncer.doAsync(mLoadMapDataTask);
					}});
			}});
	}

	/**
	 * Does nothing when no task is running; otherwise cancels it and clears the loading flag.
	 */
	private void cancelLoading() {
		if(mLoadMapDataTask == null) return;

		mLoadMapDataTask.cancel();
		mLoadMapDataTask = null;
		mIsLoadingMapData = false;
	}

	@Override
	public void onDestroyView() {
		// Releases view references and pending debounced runnables, so posted work cannot reach
		// views of a destroyed layout.
		if(mMapSearchAdapter != null){
			mMapSearchAdapter.onDestroy();
		}
		stopNativeAdRotation();

		mNativeAdView = null;
		mLazyLoadingDebouncer.removeCallbacks();
		mSearchFieldDebouncer.removeCallbacks();
		Arrays.fill(mTransportTypeButtons, null);
		mTransportTypeButtons = null;
		mFacilities = null;
		mMapControlsContainer = null;
		mPreviewContainer = null;
		mRoutingStartingPointLabel = null;
		mAdPresenter = null;
		mSearchView = null;
		mFabPinSwitch = null;
		mFabLocateMe = null;
		mMapContainer = null;
		mMouseZoomIn = null;
		mMouseZoomOut = null;
		mPlaceFiltersAppliedOverlay = null;
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tutorial overlays are anchored to views that move on rotation, so they are removed at
		// once.
		removeTutorialOverlays(true);
	}

	/**
	 * Unregisters the listeners and destroys the map provider unless it is still initializing,
	 * creating its map view or is destroyed delayed.
	 */
	@Override
	public void onDestroy() {
		// The provider is destroyed only if it is neither initializing nor creating its view, and
		// only if destroyMapProviderDelayed has not already destroyed it.
		final EventBus bus = EventBus.getDefault();
		bus.unregister(this);
		LocationManager.getInstance().removeListener(this);
		cancelLoading();
		MapProvider mapProvider = getMapProvider();
		if (destroyMapProviderInOnDestroy && !mapProvider.isInitializing() && !mapProvider.isCreatingMapView()) {
			mapProvider.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Selection mode leaves with a slide-down transition.
		if(mSelectionHelper.selectionEnabled) {
			Activities.transitionSlideDown(getActivity());
		}
	}

	@Override
	public void onStop() {
		// Each ad path stops its rotation; native ads also slide out.
		if (!mNativeAdsEnabled) {
			mAdPresenter.stopAdRotation();
		} else {
			animateNativeAdHidden(mNativeAdContainer);
			stopNativeAdRotation();
		}

		// The controls drop back down only when no preview is holding them up.
		if(!mPreviewAdapter.isShowing()) {
			mMapControlsContainer.setTranslationY(0);
		}

		MapProvider mapProvider = getMapProvider();
		if(mapProvider.isMapViewCreated()){
			mapProvider.removeMapViewEventListener(this);
		}

		super.onStop();
	}

	@Override
	public void onResume() {
		// Sensors and the location listener are registered here and released in onPause, so they
		// run only while the screen is in the foreground.
		super.onResume();
		AnalyticsManager.getInstance().logScreenView(mSelectionHelper.selectionEnabled ? StaticScreenView.SELECT_FROM_MAP : StaticScreenView.MAP, getActivity());
		dismissWaitingDialog();
		LocationManager.getInstance().addListener(this);

		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		final Sensor magneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		mAccelerometerListener = new AccelerometerListener();
		// A listener is kept only when its sensor exists and registration succeeds. A null
		// listener tells onPause there is nothing to unregister, and a missing accelerometer
		// changes how the compass builds its matrix.
		if(accelerometerSensor == null || !mSensorManager.registerListener(
				mAccelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)) {
			mAccelerometerListener = null;
			TwLog.d(getClass(), "registration of acceleration sensor failed");
		}

		mMagneticFieldListener = new MagneticFieldListener();
		if(magneticFieldSensor == null || !mSensorManager.registerListener(
				mMagneticFieldListener, magneticFieldSensor, SensorManager.SENSOR_DELAY_UI)) {
			mMagneticFieldListener = null;
			TwLog.d(getClass(), "registration of magnetic field sensor failed");
		}

		clearSearchViewFocus();

		MapProvider mapProvider = getMapProvider();
		// Nothing more to do while the provider is initializing or a load is running; those paths
		// finish the setup themselves.
		if(mapProvider.isInitializing() || mIsLoadingMapData) {
			return;
		}

		// Four cases: an uninitialized provider is prepared; an empty container or a missing view
		// is displayed again; a view whose first data never showed gets a first load with the
		// waiting dialog; otherwise the visible area is reloaded.
		if(!mapProvider.isInitialized()) {
			showWaitingDialog(true);
			prepareMapProvider();
		} else {
			mapProvider.resume();
			if(mMapContainer.getChildCount() == 0 || !mapProvider.isMapViewCreated()) {
				showWaitingDialog(true);
				displayMapOrThrow();
			} else {
				if(!mIsLoadingMapData && !mInitialMapDataShown) {
					showWaitingDialog(true);
					loadMapDataAsync(null);
				} else {
					loadMapDataAsync(mapProvider.getCurrentBoundingBox());
				}
			}
		}
	}

	/**
	 * 500 ms later, if the zoom is below the level at which markers appear, recenters on the
	 * initial area and zooms to that level. For example, a span at zoom 11 with a marker limit of
	 * 13 moves to the area's center at zoom 13.
	 */
	private void confirmMarkersVisible() {
		if(isViewDestroyed() || mInitialMapBoundingBox == null) return;
		mContentView.postDelayed(new Runnable() {
			@Override public void run() {
				if(isViewDestroyed() || mInitialMapBoundingBox == null)
					return;
				MapProvider provider = getMapProvider();
				if(provider == null)
					return;
				float currentZoom = provider.getCurrentZoomLevel();
				float limit = provider.getMinimumZoomLevelForMarkerVisibility();
				if(currentZoom >= limit)
					return;
				provider.centerOnLocation(mInitialMapBoundingBox.getCenterLocation(), false);
				provider.setZoomLevel(limit, false);
			}
		}, 500);
	}

	@Override
	public void onPause() {
		// The visible area is stored here, while the view still exists, so onMapViewCreated can
		// restore it later.
		cancelLoading();
		LocationManager.getInstance().removeListener(this);

		if(mMagneticFieldListener != null) {
			mSensorManager.unregisterListener(mMagneticFieldListener);
		}
		if(mAccelerometerListener != null) {
			mSensorManager.unregisterListener(mAccelerometerListener);
		}

		MapProvider mapProvider = getMapProvider();
		if(mapProvider.isInitialized()) {
			mapProvider.pause();
			if(mapProvider.isMapViewCreated()){
				mSavedBoundingBox = mapProvider.getCurrentBoundingBox();
			}
		}

		super.onPause();
	}

	/*
	 **************************************************************************
	 * Getters / Setters
	 ***************************************************************************
	 */
	public int getZoomLevelForLocationType(com.garsavex.models.Location location) {
		if(location.isPoi()) {
			return DEFAULT_ZOOM_LEVEL_POI;
		}

		LocationTypeLabel locationTypeLabel = location.getLocationTypeLabel();
		switch(locationTypeLabel) {
		case CITY:
			return DEFAULT_ZOOM_LEVEL_CITY;
		case COUNTRY:
			return DEFAULT_ZOOM_LEVEL_COUNTRY;
		default:
			return DEFAULT_ZOOM_LEVEL_REGION;
		}
	}

	/**
	 * The provider is always told about the last known location. Inside the guide the map simply
	 * centers on it; outside, a dialog asks first, and on yes the map zooms to POI level and
	 * centers.
	 */
	private void moveToCurrentPosition(final boolean showAlert) {
		LocationManager locationManager = LocationManager.getInstance();
		final Location location = locationManager.getLastKnownLocation();
		if(location != null) {
			getMapProvider().notifyLocationChanged(location);

			if(isLocationInsideBoundaries(location.getLatitude(), location.getLongitude())) {
				getMapProvider().centerOnLocation(location, true);
			} else {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							getMapProvider().setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
							getMapProvider().centerOnLocation(location, true);
							Toast.makeText(getActivity(), R.string.map_follow_user_hint, Toast.LENGTH_LONG).show();
						}
					}
				};

				String title = getString(R.string.dialog_info_title);
				String msg = getString(R.string.common_current_location_far_from_guide);
				String txtYes = getString(R.string.dialog_yes);
				String txtNo = getString(R.string.dialog_no);
				getDialogManager().showQuestion(title, msg, txtYes, txtNo).setOnClickListener(listener);
			}
		} else if(showAlert) {
			new LocationRequiredDialog(locationManager, getActivity(), null).checkLocationAvailability(true, false, new Runnable() {
						@Override
						public void run() {
							moveToCurrentPosition(false);
						}
					});
			}
	}

	/*
	 **************************************************************************
	 * Implementation of interface methods
	 ***************************************************************************
	 */

	@Override
	public void onClick(View clickedView) {
		// Every click first hides the keyboard of the search view.
		clearSearchViewFocus();
		TwLog.v(getClass(),"DDEBUG onClick map");
		switch (clickedView.getId()) {
			case R.id.Routing_StartingPoint: {
				// The starting point label toggles between the user's location and a tapped map
				// point. Trip day routes have neither type and ignore the tap.
				if(mDisplayedRoute.getStartingPointType() == RouteStartingPointType.USER_LOCATION) {
					startRoutingFromAnyMapPoint();
				} else if(mDisplayedRoute.getStartingPointType() == RouteStartingPointType.OTHER_LOCATION) {
					startRoutingFromUserLocation();
				}
				break;
			} case R.id.ServerSideChapterActivity_UpgradeBtn: {
				upgradeGuide();
				break;
			} case R.id.Fab_LocateMe: {
				onLocateMeClicked();
				break;
			} case R.id.Fab_PinSwitch: {
				MapProvider mapProvider = getMapProvider();
				// Flips marker visibility and shows a grey icon while markers are hidden.
				boolean showMarkers = !mapProvider.areMarkersVisible();
				mFabPinSwitch.setImageResource(showMarkers ? R.drawable.ic_place_black_24dp : R.drawable.ic_place_grey400_24dp);
				mapProvider.showMarkers(showMarkers);
				break;
			} case R.id.Fab_Route: {
				onRouteClicked();
				break;
			} case R.id.Fab_Select:{
				onSelectionToggled();
				break;
			} case R.id.Routing_TransportTypeCycling:
				case R.id.Routing_TransportTypeWalking:
				case R.id.Routing_TransportTypeDriving: {
				// The tag gives the chosen type. updateTransportMethodSelection stores it as the
				// preferred type, and updateRoute redraws with it.
				updateTransportMethodSelection((MapProvider.TransportType) clickedView.getTag());
				updateRoute();
				break;
			} case R.id.MapLocationPreview_LocationContainer:
					try {
						handleMapPreviewAction(mMapPreviewAction);
					} catch (SQLException e) {
						TwLog.w(getClass(), "Could not open Detail screen!", e);
					}
					break;
			case R.id.filters_applied_overlay:
				showPlaceFilterActivity();
				break;
			// Closing the overlay drops the ID restriction, restores the defaults, deletes saved
			// options when they are persisted, reloads, and hides the overlay with animation.
			case R.id.filters_applied_overlay_close: {
				mLocationIds = null;
				final PlaceFilterConfig config = newPlaceFilterConfig();
				setPlaceFilterOptions(mDefaultPlaceFilterOptions);
				if(config.persistChanges) {
					PlaceFilterActivity.deleteSavedOptions(mGuide.getGuideId());
				}
				loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
				updateFilterOptionsAppliedOverlay(true);
				break;
			}
			case R.id.mouse_zoom_in: {
				MapProvider mapProvider = getMapProvider();
				// Mouse buttons step the zoom by one level with animation.
				mapProvider.setZoomLevel(mapProvider.getCurrentZoomLevel() + 1, true);
				break;
			}
			case R.id.mouse_zoom_out: {
				MapProvider mapProvider = getMapProvider();
				mapProvider.setZoomLevel(mapProvider.getCurrentZoomLevel() - 1, true);
				break;
			}
			case R.id.show_in_google_maps: {
				onShowInGoogleMapsClicked();
				break;
			}
			// The take-over button copies a suggestion's name into the search field without
			// submitting it.
			case R.id.takeover_button: {
				PlaceSearchResult result = (PlaceSearchResult) clickedView.getTag();
				mSearchAutoCompleteTextView.setText(result.getName());
				mSearchView.setQuery(result.getName(), false);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Three cases. A highlighted item whose tapped point is not on the drawn route opens
	 * directions when the user is in the guide, otherwise a search. A drawn route opens directions
	 * for it. Anything else opens the current center at the current zoom.
	 */
	private void onShowInGoogleMapsClicked() {
		final FragmentActivity activity = getActivity();
		if(activity == null)
			return;

		AnalyticsManager.getInstance().logExternalMapsLinkClicked("map");

		final MapProvider mapProvider = getMapProvider();
		if(hasHighlightedItem() && mLastTappedLocation != null &&
				(mDisplayedRoute == null || CollectionUtils.find(mDisplayedRoute.allPoints, new Predicate<Location>() {
					@Override public boolean apply(Location location) {
						return location.getLatitude() == mLastTappedLocation.getLatitude() &&
								location.getLongitude() == mLastTappedLocation.getLongitude();
					}}) == null)) {
			// A known POI is passed instead of raw coordinates when its ID resolves.
			if(mLastTappedLocationId > 0 && getPoiForLocationId(mLastTappedLocationId) != null) {
				GuideLocation guideLocation = getPoiForLocationId(mLastTappedLocationId);

				if(LocationManager.getInstance().isUserLocationInGuide(mGuide)) {
					GoogleMapsUniversalLinker.showDirections(guideLocation, activity);
				} else {
					GoogleMapsUniversalLinker.search(guideLocation, activity);
				}
			} else {
				if(LocationManager.getInstance().isUserLocationInGuide(mGuide)) {
					GoogleMapsUniversalLinker.showDirections(mLastTappedLocation, activity);
				} else {
					GoogleMapsUniversalLinker.search(mLastTappedLocation, activity);
				}
			}
		} else {
			if(mDisplayedRoute != null) {
				int locationId = mDisplayedRoute.getEndLocationId();
				final UserSharedPreferences prefs = UserSharedPreferences.get();
				// The first route export shows a one-time waypoint limit warning; its dismiss
				// listener calls this method again, which then skips the warning.
				if(!prefs.isGoogleMapsWayPointLimitWarningShown()) {
					prefs.setGoogleMapsWayPointLimitWarningShown();
					ActivityHelper.lockOrientation(getActivity());
					getDialogManager().showInfo(null,
									getString(GoogleMapsUniversalLinker.isMapsInstalled(activity)
											? R.string.map_google_maps_waypoint_limit_warning_native
											: R.string.map_google_maps_waypoint_limit_warning_web))
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override public void onDismiss(DialogInterface dialog) {
									onShowInGoogleMapsClicked();
									ActivityHelper.unlockOrientation(getActivity());
								}});
				} else if(locationId > 0 && getPoiForLocationId(locationId) != null) {
					GoogleMapsUniversalLinker.showDirections(getPoiForLocationId(locationId),
							mDisplayedRoute.start, mDisplayedRoute.viaPoints, activity);
				} else {
					// A circular trip day route has the same object as start and end, so the
					// closing point is dropped; for example, the points A, B, C, A become A, B, C.
					GoogleMapsUniversalLinker.showDirections(
							(mDisplayedRoute.start == mDisplayedRoute.end) ? mDisplayedRoute.allPoints.subList(0, mDisplayedRoute.allPoints.size() - 1) : mDisplayedRoute.allPoints,
							activity);
				}
			} else {
				GoogleMapsUniversalLinker.showMap(
						mapProvider.getMapCenterLocation(),
						(int) mapProvider.getCurrentZoomLevel(),
						activity);
			}
		}
	}

	/**
	 * Toggles the selection of the highlighted trip item or POI. An unsaved pin is first saved as
	 * a custom pin in the background; the consumer then adds its trip to both the default and the
	 * current trip filters so it stays visible, and selects the new item.
	 */
	private void onSelectionToggled() {
		if(mHighlightedTripItem != null) {
			mSelectionHelper.toggleSelection(new PlaceId(
							mHighlightedTripItem.getType(),
							mHighlightedTripItem.isLocation() ? mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_ID) : 0,
							mHighlightedTripItem.getPlaceListItemId()));
		} else if(mHighlightedPoi != 0) {
			mSelectionHelper.toggleSelection(new PlaceId(PlaceListItemType.GARSAVEX_LOCATION, mHighlightedPoi));
		} else if(mUnsavedPinName != null || mUnsavedAddressPin != null) {
			final PlaceItemPinType type;
			final String name;
			String address = null;

			if(mUnsavedAddressPin != null) {
				type = PlaceItemPinType.HOUSE;
				if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS){
					final SkobblerPlaceSearchResult result = (SkobblerPlaceSearchResult) mUnsavedAddressPin;
					address = result.getAddressBoundary();
				}
				name = mUnsavedAddressPin.getName();
				if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS){
					address = address != null ? name + ", " + address : name;
				} else {
					address = "";
				}
			} else {
				type = PlaceItemPinType.DEFAULT;
				name = mUnsavedPinName;
			}
			final String tripLabelText = address;
			// Starts loading the map thumbnail for the new pin's coordinates while the pin is
			// being saved.
			prepareMapSnapshot(mLastTappedLocation.getLatitude(), mLastTappedLocation.getLongitude());
			Asyncer.doAsync(new Callable<PlaceListToPlaceListItem>() {
				@Override public PlaceListToPlaceListItem call() throws Exception {
					PlaceListToPlaceListItem result = TripPlannerDataHelper.createCustomPin(type, name,
									mLastTappedLocation.getLatitude(), mLastTappedLocation.getLongitude(),
									tripLabelText, null, mGuide,
									UserAccountManager.getInstance().getSignedInUserId(), getApplicationContext(),
									mUnsavedAddressPin != null);
					return result;
				}}, new Consumer<PlaceListToPlaceListItem>() {
				@Override public void consume(PlaceListToPlaceListItem result) {
					// The new trip filter shows the whole trip, with no day restriction.
					Set<TripFilterOption> tripFilterOptions = new HashSet<>(mDefaultPlaceFilterOptions.tripFilterOptions);
					TripFilterOption tripFilterOption = new TripFilterOption(result.getPlaceList().getPlaceListId(), true, Collections.<UUID>emptyList());
					tripFilterOptions.add(tripFilterOption);
					mDefaultPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions)
							.setTripFilterOptions(tripFilterOptions)
							.build();

					Set<TripFilterOption> nonDefaultTripFilterOptions = new HashSet<>(mPlaceFilterOptions.tripFilterOptions);
					nonDefaultTripFilterOptions.add(tripFilterOption);
					mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions)
							.setTripFilterOptions(nonDefaultTripFilterOptions)
							.build();
					mSelectionHelper.toggleSelection(new PlaceId(PlaceListItemType.PIN, 0, result.getPlaceListItem().getPlaceListItemId()));
					mUnsavedAddressPin = null;
					mUnsavedPinName = null;

					// The new item goes into both maps, so the provider can draw it and
					// getHighlightedTrip can find its trip.
					List<PlaceListItem> tripItems = mListItemMap.get(result.getPlaceList());
					if (tripItems == null) {
						tripItems = new ArrayList<>();
					}
					tripItems.add(result.getPlaceListItem());
					mListItemMap.put(result.getPlaceList(), tripItems);

					mItemListMap.put(result.getPlaceListItem(), Collections.singletonList(result.getPlaceList()));
					if (!isViewDestroyed()) {
						getMapProvider().setTrips(mListItemMap);
						getMapProvider().setSelectedTripItem(result.getPlaceListItem());
						updateFilterOptionsAppliedOverlay(true);
					}
				}});
		} else {
			// With nothing highlighted and no unsaved pin, an error toast is shown and the preview
			// is left as it is.
			showGenericErrorToast();
			return;
		}

		// The preview's selected state flips at once, also for a pin whose saving has not finished
		// yet.
		mPreviewAdapter.toggleSelection();
	}

	/**
	 * Handles the user interactions with the POI preview from the bottom of the screen.
	 * @param action action to be executed depending on the type of the POI (see {@link MapFragment.MapPreviewAction})
	 * @throws SQLException any SQL exception thrown while handling the action
	 */
	private void handleMapPreviewAction(MapPreviewAction action) throws SQLException {
		MapPreviewAction effectiveAction = action;

		// When the map was opened from a detail screen and the user has moved to a place other
		// than the preselected one, the tap only closes the preview instead of opening another
		// detail screen.
		final boolean returnToPlaceDetail = mOpenedFromDetail && (
				(mPreselectedLocationId != 0 && mPreselectedLocationId != mHighlightedPoi) ||
						(mPreselectedPlaceListItem != null && !mPreselectedPlaceListItem.equals(mHighlightedTripItem)));

		if(returnToPlaceDetail) {
			effectiveAction = MapPreviewAction.HIDE_PREVIEW;
		}

		switch (effectiveAction) {
		case OPEN_POI_DETAIL:
			// A POI preview whose location has not resolved is just closed.
			if(mPreviewAdapter.getCurrentLocation() == null) {
				hideMapPreview();
				break;
			}

			//check if guide has restricted locations and is on locked mode
			PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
			// A restrictable POI in a restricted guide with locked display mode opens the upgrade
			// dialog instead of the detail screen.
			if (mPreviewAdapter.getCurrentLocation().isPreviewRestrictable()
					&& previewRestrictionManager.isGuideRestricted() && previewRestrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
				upgradeGuide();
			} else {
				// From a detail screen, finishing returns to that screen instead of opening a
				// second one.
				if(mOpenedFromDetail) {
					finish();
				} else {
					Asyncer.doAsync(new OpenPoiAsync(getActivity(), mPreviewAdapter.getCurrentLocation(),
									0, "", mGuide, mCurrentChapter, mAllPois, 0, mSelectionHelper.selectionEnabled));
				}
			}
			break;
		case HIDE_PREVIEW:
			hideMapPreview();
			break;
		case SAVE_CUSTOM_PIN:
		case SAVE_ADDRESS_PIN:
			final PlaceItemPinType type;
			final String name;
			String address = null;

			// Address pins use the HOUSE type. An address result is labelled name plus boundary,
			// such as the name followed by ", " and the boundary, and elnevia results get an empty
			// label. Custom pins use the generated name and a null label.
			if(action == MapPreviewAction.SAVE_ADDRESS_PIN) {
				type = PlaceItemPinType.HOUSE;
				if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS){
					final SkobblerPlaceSearchResult result = (SkobblerPlaceSearchResult) mUnsavedAddressPin;
					address = result.getAddressBoundary();
				}
				name = mUnsavedAddressPin.getName();
				if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS){
					address = address != null ? name + ", " + address : name;
				} else {
					address = "";
				}
			} else {
				type = PlaceItemPinType.DEFAULT;
				name = mUnsavedPinName;
			}

			final String tripLabelText = address;

			Asyncer.doAsync(new Callable<PlaceListToPlaceListItem>() {
				@Override public PlaceListToPlaceListItem call() throws Exception {
					PlaceListToPlaceListItem result = TripPlannerDataHelper.createCustomPin(type, name,
							mLastTappedLocation.getLatitude(), mLastTappedLocation.getLongitude(), tripLabelText, null, mGuide,
							UserAccountManager.getInstance().getSignedInUserId(), getApplicationContext(), mUnsavedAddressPin != null);

					return result;
				}}, new Consumer<PlaceListToPlaceListItem>() {
				@Override public void consume(PlaceListToPlaceListItem result) {
					// Same bookkeeping as onSelectionToggled, but it ends by opening the detail
					// screen of the new pin instead of toggling a selection.
					Set<TripFilterOption> tripFilterOptions = new HashSet<>(mDefaultPlaceFilterOptions.tripFilterOptions);
					TripFilterOption tripFilterOption = new TripFilterOption(result.getPlaceList().getPlaceListId(), true, Collections.<UUID>emptyList());
					tripFilterOptions.add(tripFilterOption);
					mDefaultPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions)
							.setTripFilterOptions(tripFilterOptions)
							.build();

					Set<TripFilterOption> nonDefaultTripFilterOptions = new HashSet<>(mPlaceFilterOptions.tripFilterOptions);
					nonDefaultTripFilterOptions.add(tripFilterOption);
					mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions)
							.setTripFilterOptions(nonDefaultTripFilterOptions)
							.build();
					mUnsavedAddressPin = null;
					mUnsavedPinName = null;

					List<PlaceListItem> tripItems = mListItemMap.get(result.getPlaceList());
					if (tripItems == null) {
						tripItems = new ArrayList<>();
					}
					tripItems.add(result.getPlaceListItem());
					mListItemMap.put(result.getPlaceList(), tripItems);

					mItemListMap.put(result.getPlaceListItem(), Collections.singletonList(result.getPlaceList()));
					if (!isViewDestroyed()) {
						getMapProvider().setTrips(mListItemMap);
						getMapProvider().setSelectedTripItem(result.getPlaceListItem());
						updateFilterOptionsAppliedOverlay(true);
						showPlaceDetailActivity(result.getPlaceList(), Collections.singletonList(result.getPlaceListItem()),
								result.getPlaceListItem());
					}
				}});

			break;
		case OPEN_TRIP_ITEM_DETAIL:
			final PlaceList placeList = getHighlightedTrip();
			// Needs both the highlighted item and its trip; without them the tap does nothing.
			if(mHighlightedTripItem != null && placeList != null) {
				if(mOpenedFromDetail) {
					finish();
				} else {
					showPlaceDetailActivity(placeList, mListItemMap.get(placeList), mHighlightedTripItem);
				}
			}
			break;
		case SHOW_LOCATION_UNAVAILABLE_WARNING:
			getDialogManager().showInfo(getString(R.string.trip_planner_place_unavailable));
			break;
		default:
			break;
		}
	}

	private void prepareMapSnapshot(double latitude, double longitude) {
		// Only warms the image cache for the pin's thumbnail; the loaded drawable is not used
		// here.
		Glide.with(getActivity()).load(PhotoManager.getMapThumbnailPath(getActivity(), latitude, longitude))
				.into(new SimpleTarget<Drawable>() {
					@Override public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
						TwLog.i(getClass(), "Prepared map snapshot for new pin!");
					}});
	}

	/**
	 * Returns the trip of the currently tapped place list item (might be <code>null</code>).
	 */
	private PlaceList getHighlightedTrip() {
		// When the item belongs to several trips, the last one is used. Its ID is then looked up
		// among the keys of mListItemMap, so the result is the trip object from the current load,
		// or null if it is not there.
		List<PlaceList> itemLists = mHighlightedTripItem != null ? mItemListMap.get(mHighlightedTripItem) : null;
		if(itemLists == null) {
			itemLists = Collections.emptyList();
		}
		if(!itemLists.isEmpty()) {
			final UUID tripId = itemLists.get(itemLists.size() - 1).getPlaceListId(); // Use the last trip containing the item.
			return CollectionUtils.find(mListItemMap.keySet(), new Predicate<PlaceList>() {
				@Override public boolean apply(PlaceList placeList) {
					return tripId.equals(placeList.getPlaceListId());
				}});
		} else {
			return null;
		}
	}

	public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
		// The event goes to every subscriber; isFor keeps only the one created for this fragment.
		if(!event.isFor(this)) {
			return;
		}

		mDefaultPlaceFilterOptions = event.defaultOptions;
		// The whitelist is rebuilt only the first time, not after a configuration change, and only
		// when it was passed as an argument. It keeps its location type filter and takes
		// everything else from the defaults.
		if(!isRecreatedAfterConfigChange() && mIsVirtualChapter && mPlaceFilterOptionsWhitelist != null && getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS_WHITELIST)) {
			// Whitelist received for the first time! Override defaults with
			// current whitelist for location type filter.
			mPlaceFilterOptionsWhitelist = new PlaceFilterOptions.Builder()
					.setDistanceFilterOption(event.defaultOptions.distanceFilterOption)
					.setTripFilterOptions(event.defaultOptions.tripFilterOptions)
					.setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions)
					.setLocationTypeFilterOptions(mPlaceFilterOptionsWhitelist.locationTypeFilterOptions)
					.build();
		}

		// If no options are set, saved options are restored (only if path persistence is allowed). Options passed from a
		// virtual chapter keep only their location type filter on top of the defaults. Otherwise the defaults are used.
		mPlaceFilterOptions = (mPlaceFilterOptions == null && newPlaceFilterConfig().persistChanges && event.savedOptions != null) ? event.savedOptions :
						(!isRecreatedAfterConfigChange() && mIsVirtualChapter && mPlaceFilterOptions != null && getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS)) ?
							new PlaceFilterOptions.Builder()
								.setDistanceFilterOption(event.defaultOptions.distanceFilterOption)
								.setTripFilterOptions(event.defaultOptions.tripFilterOptions)
								.setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions)
								.setLocationTypeFilterOptions(mPlaceFilterOptions.locationTypeFilterOptions)
								.build() :
							mPlaceFilterOptions == null ? mDefaultPlaceFilterOptions : mPlaceFilterOptions;

		// From a detail screen, trip filters are emptied unless a trip item is preselected, and
		// facility filters are always emptied.
		if (mOpenedFromDetail) {
			mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions)
					.setTripFilterOptions(mPreselectedPlaceListItem == null ?
									Collections.<TripFilterOption>emptySet() : mPlaceFilterOptions.tripFilterOptions)
					.setFacilityTypeFilterOptions(Collections.emptySet()).build();
		}

		updateFilterOptionsAppliedOverlay(false);
	}

	/**
	 * Callback method for the event posted at the end of a {@link LazyLoadMapDataTask} execution.<br>
	 * The following map data is retrieved from the event: POIs, way points, tracks, facilities and trips.<br>
	 * <br>
	 * All the retrieved data is stored in class fields.
	 * 
	 * @param event
	 *            the event containing the results of the task
	 */
	public void onEventMainThread(MapDataLoadedEvent event) {
		// A result that arrives after cancelLoading cleared the flag is dropped.
		if (!mIsLoadingMapData) {
			return;
		}
		mLazyLoadingIndicator.animate().alpha(0).setDuration(250).setInterpolator(new AccelerateInterpolator()).start();
		mLazyLoadingIndicator.postDelayed(new Runnable() {
			@Override public void run() {
				mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
			}}, 250);
		mIsLoadingMapData = false;
		// Every field is replaced by a copy from the event, so later edits such as saving a pin do
		// not change the event's data.
		mAllPois = event.newAllPoisCopy();
		mWayPoints = event.newWayPointsCopy();
		mTracks = event.newTracksCopy();
		mFacilities = event.newFacilitiesCopy();
		mListItemMap = event.newListItemMapCopy();
		mItemListMap = event.newItemListMapCopy();
		mItemHasLocationMap = event.newItemHasLocationMapCopy();
		mMyPinsTrip = event.getMyPinsTrip();
		dayIdToHomeBase = event.getDayIdToHomeBase();

		// The new load has new item objects, so the highlighted item is swapped for the one with
		// the same ID; if it is gone, the old object stays.
		if (mHighlightedTripItem != null) {
			PlaceListItem equivalentTripItem = CollectionUtils.find(mItemListMap.keySet(), new Predicate<PlaceListItem>() {
				@Override public boolean apply(PlaceListItem item) {
					return item.getPlaceListItemId().equals(mHighlightedTripItem.getPlaceListItemId());
				}});
			if(equivalentTripItem != null) {
				mHighlightedTripItem = equivalentTripItem;
			}
		}

		// Only the first load picks the initial area: the box of all markers, unless it reaches
		// beyond the guide boundaries, in which case the boundaries are used.
		if (!mInitialMapDataShown) {
			// Default case --> all POIs
			final BoundingBox allMarkers = event.newAllMarkersBoundingBoxCopy();
			final BoundingBox boundaries = mBoundaries != null ? mBoundaries.toBoundingBox() : null;
			mInitialMapBoundingBox = (boundaries != null && !allMarkers.containedIn(boundaries)) ?
					boundaries : allMarkers;
		}

		mMapStartReferenceLocation = event.newMapStartReferenceLocationCopy();
		mInitialUserLocationValid = event.isUserLocationValid();
		mIsFullOfflineMapAvailable = event.isFullOfflineMapAvailable();

		// A preselected POI that also appears in a loaded trip is turned into that trip item, so
		// the preview shows it in its trip color.
		if(mPreselectedPlaceListItem == null && mPreselectedLocationId != 0) {
			PlaceListItem item = getItemForPoi(mPreselectedLocationId);
			if(item != null) {
				mPreselectedPlaceListItem = item;
				mPreselectedLocationId = 0;
			}
		}

		if(!isViewDestroyed()) {
			showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
		}
	}

	private boolean hasHighlightedItem() {
		return mHighlightedPoi != 0 || mHighlightedTripItem != null || mHighlightedWaypoint != null || mHighlightedFacility != null;
	}

	private void clearHighlightedItem() {
		mHighlightedPoi = 0;
		mHighlightedTripItem = null;
		mHighlightedFacility = null;
		mHighlightedWaypoint = null;
	}

	private void showMapAfterLoad(BoundingBox boundingBox, Location mapReferenceLocation, boolean isUserLocationValid, boolean isFullOfflineMapAvailable) {
		MapProvider mapProvider = getMapProvider();

		// A full offline map turns off network requests for the map.
		mapProvider.allowNetworkRequests(!isFullOfflineMapAvailable);

		DistanceFilterOption option = mPlaceFilterOptions != null ? mPlaceFilterOptions.distanceFilterOption : null;
		// No distance filter, or one at full range (fraction 1), turns the reach range off with 0;
		// otherwise the range in metres or miles is drawn around the reference location.
		if (option == null || option.fractionOfMax == 1) {
			mapProvider.setReachRange(0);
		} else {
			mapProvider.setReachRange(option.getRangeMeters(DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()), mapReferenceLocation);
		}

		// The highlighted item's preview is shown only on the first load; later loads only refresh
		// the models.
		updateAllMapModels(mapProvider, !mInitialMapDataShown);
		if (mHighlightedTripItem != null && !mHighlightedTripItem.isLocation() && mPreviewAdapter.isShowing() && getHighlightedTrip() != null) {
			updateNonPoiPreviewText(mHighlightedTripItem);
		}

		// A single trip day means exactly one trip filter with exactly one day ID.
		boolean singleDayTrip = mPlaceFilterOptions.tripFilterOptions.size() == 1 &&
						mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.size() == 1;
		// The trip day route is drawn only when allowed, when no route opens to the selection and
		// no route is shown.
		if (mRefreshTripDayRoute && !mRouteToSelectedOnOpen && mDisplayedRoute == null && singleDayTrip) {
			List<PlaceListItem> dayTripItems = CollectionUtils.filter(mItemListMap.keySet(), new Predicate<PlaceListItem>() {
				@Override public boolean apply(PlaceListItem item) {
					return item.hasValidCoordinates();
				}});
			// Items with valid coordinates become distinct locations, and equal neighbours are
			// removed; at least two points are needed for a route.
			List<Location> locations = new ArrayList<>(CollectionUtils.mapUnique(dayTripItems, new Mapper<PlaceListItem, Location>() {
				@Override public Location apply(PlaceListItem item) {
					return item.getAndroidLocation();
				}}));
			removeConsecutiveDuplicates(locations);
			if(locations.size() >= 2) {
				UUID dayId = mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.iterator().next();
				PlaceListItem homeBase = dayIdToHomeBase.get(dayId);
				// The route is circular when the first item equals the day's home base.
				boolean circularTrip = mItemListMap.keySet().iterator().next().equals(homeBase);

				mapProvider.showRoute(locations, UserSharedPreferences.get().getPreferredTransportType(), circularTrip);
				Integer locationId = dayTripItems.get(dayTripItems.size() - 1).getIntData(PlaceListItemDataType.LOCATION_ID);
				// For example, the points A, B, C, D give start A, end D and via points B and C.
				// When circular, the end is A again and the via points are still B, C, D minus the
				// last, that is B and C.
				mDisplayedRoute = new Route(
						locations.get(0),
						circularTrip ? locations.get(0) : locations.get(locations.size() - 1),
						locationId == null ? 0 : locationId,
						locations.size() > 2 ? locations.subList(1, locations.size() - 1) : Collections.<Location>emptyList(),
						UserSharedPreferences.get().getPreferredTransportType(),
						RouteStartingPointType.TRIP_DAY_START_LOCATION);
			}
		}
		// A trip day route is removed once the filters no longer select a single day.
		if(!singleDayTrip && mDisplayedRoute != null && mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION) {
			getMapProvider().dismissCurrentRoute(false);
		}

		// First load only. The camera goes to the user when requested and known, or to a single or
		// highlighted POI, or to the single item of a single trip. Otherwise it shows the area,
		// unless a POI chapter is open.
		if (!mInitialMapDataShown) {
			boolean initialSpanShown = false;
			int zoomLevel = DEFAULT_ZOOM_LEVEL_POI;
			Location location = null;
			if (mCenterOnUserOnOpen) {
				if (isUserLocationValid) {
					zoomLevel = ZOOM_LEVEL_NEAR_ME_NOW;
					// Opening near the user applies the defaults with the distance filter at 0.3
					// of its maximum, and zooms to 16.
					mPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions)
							.setDistanceFilterOption(new DistanceFilterOption(0.3))
							.build();
					updateFilterOptionsAppliedOverlay(false);
					mapProvider.setReachRange(
							mDefaultPlaceFilterOptions.distanceFilterOption.getRangeMeters(
									DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()),
							mapReferenceLocation);
					mapProvider.centerOnLocation(mapReferenceLocation, false);
					location = mapReferenceLocation;
					initialSpanShown = true;
				}
			} else if (mAllPois.size() == 1 ||mHighlightedPoi != 0) {
				GuideLocation guideLocation = mHighlightedPoi != 0 ? getPoiForLocationId(mHighlightedPoi) : mAllPois.get(0);
				location = guideLocation.getAndroidLocation();
				initialSpanShown = true;
			} else if (mAllPois.isEmpty() && mListItemMap.keySet().size() == 1) {
				@SuppressWarnings("unchecked")
				List<PlaceListItem> tripItems = new ArrayList<PlaceListItem>(mItemListMap.keySet());
				if (tripItems.size() == 1) {
					PlaceListItem tripItem = tripItems.get(0);
					if (tripItem.isLocation()) {
					}
					location = tripItem.getAndroidLocation();
					initialSpanShown = true;
				}
			}

			if (initialSpanShown) {
				mapProvider.setZoomLevel(zoomLevel, false);
				mapProvider.centerOnLocation(location, false);
			}

			if ( !initialSpanShown ) {
				if ((mCurrentChapter == null) || (mCurrentChapter.getLocationId() == mCurrentChapter.getGuideId()) || (mCurrentChapter.isPoi() == false)) {
					// A zero center latitude or longitude is treated as no marker data; the map
					// then shows the guide's own location at its type's zoom.
					if (boundingBox.getCenterLatitude() != 0 && boundingBox.getCenterLongitude() != 0) {
						mapProvider.zoomToSpan(boundingBox);
						confirmMarkersVisible();
					} else {
						mapProvider.centerOnLocation(mGuide.getAndroidLocation(), false);
						mapProvider.setZoomLevel(getZoomLevelForLocationType(mGuide), false);
					}
				}
			}

			// When pins can be saved, the long-press tutorial comes first and the consent dialog
			// follows when it is dismissed; otherwise consent is asked directly.
			if(shouldAllowPinSaving()) {
				scheduleDropPinTutorialOverlay();
			} else {
				askForLocationConsentIfNeeded();
			}

			// Rebuilt now so the address search uses the offline flag from this load.
			initPlaceSearch();
			getActivity().supportInvalidateOptionsMenu();
			mInitialMapDataShown = true;
			// Centering on the user happens only once. The posted reload fetches the now visible
			// area, and returning here leaves the waiting dialog for that load to dismiss.
			if(mCenterOnUserOnOpen) {
				mCenterOnUserOnOpen = false;
				if(isUserLocationValid) {
					mContentView.post(new Runnable() {
						@Override
						public void run() {
							if (!isViewDestroyed() && isAdded()) {
								loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
							}
						}
					});
					return;
				}
			}
		}

		dismissWaitingDialog();

		// Opening with a route to the selection waits one second for the preview, then starts
		// routing once.
		if(mRouteToSelectedOnOpen && mPreviewAdapter.isShowing() && hasHighlightedItem()) {
			mRouteToSelectedOnOpen = false;
			mPreviewContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isViewDestroyed() && isAdded()) {
						onRouteClicked();
					}
				}
			}, 1000);
		}
	}

	/**
	 * Removes a location equal to the one just before it. For example, A, A, B, A becomes A, B, A.
	 * The start values of -1 are compared like any coordinate.
	 */
	private void removeConsecutiveDuplicates(List<Location> locations) {
		Iterator<Location> it = locations.iterator();
		double prevLatitude = -1;
		double prevLongitude = -1;
		while(it.hasNext()) {
			Location location = it.next();
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			if(latitude == prevLatitude && longitude == prevLongitude) {
				it.remove();
			}
			prevLatitude = latitude;
			prevLongitude = longitude;
		}
	}

	/**
	 * Shows the drop-pin tutorial one second later, anchored to its view, at most twice in total
	 * and subject to the guide ID condition.
	 */
	private void scheduleDropPinTutorialOverlay() {
		if(!isAdded() || isViewDestroyed()) return;
		mContentView.postDelayed(new Runnable() {
			@Override public void run() {
				if(!isAdded() || isViewDestroyed()) return;
				View anchorView = findViewById(R.id.MapFragment_DropPinTutorialAnchor);
				if(anchorView == null) return;
				Tutorial tutorial = TutorialBuilder.with(TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN)
						.setMessageResId(R.string.tutorial_message_drop_pin)
						.setDismissButtonLabelResId(R.string.dialog_ok)
						.setDismissOnTapAnywhere(true)
						.setTotalMaxDisplayCount(2)
						.addDisplayCondition(new GuideIdTutorialDisplayCondition(mGuide.getGuideId(), 1))
						.build();
				showTutorialOverlay(tutorial, anchorView, MapFragment.this);
			}}, 1000);
	}

	@Override
	public void onShown(Tutorial tutorial) {

	}

	@Override
	public void onDismissed(Tutorial tutorial) {
		// The consent dialog waits until the long-press tutorial is dismissed, so the two never
		// overlap.
		if(TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN.equals(tutorial.getId())) {
			askForLocationConsentIfNeeded();
		}
	}

	private void askForLocationConsentIfNeeded() {
		// Asked only when location consent is missing, and only once, because the preference is
		// set before the dialog shows.
		if (PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.LOCATION)) return;

		UserSharedPreferences userSharedPreferences = UserSharedPreferences.get();
		if(userSharedPreferences.isInitialMapConsentShown()) return;
		userSharedPreferences.setInitialMapConsentShown(true);

		PrivacySettingsActivity.showPermissionConsentDialog(PrivacyConsentType.LOCATION, (AbstractFragmentActivity) getActivity(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Agreeing goes on to the system permission request with the general code.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_GENERAL,
									Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_rationale_location),
									null, MapFragment.this);
				}
			}
		});
	}

	/**
	 * After a trip sync, a running load is replaced; otherwise the waiting dialog shows while the
	 * visible area reloads.
	 */
	public void onEventMainThread(TripSyncSuccessfulEvent event) {
		MapProvider mapProvider = getMapProvider();
		if(!mapProvider.isInitialized() || !mapProvider.isMapViewCreated()) return;
		if(mIsLoadingMapData) {
			cancelLoading();
		} else {
			showWaitingDialog(true);
		}
		loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
	}

	/**
	 * The detail screen pages only through items that have a location, so the requested index
	 * moves down by one for each such item skipped before it. For example, items X without a
	 * location, then Y and Z, with Z requested at index 2, give the list Y, Z and index 1.
	 */
	private void showPlaceDetailActivity(PlaceList placeList, List<PlaceListItem> placeListItems, PlaceListItem placeListItem) {
		List<PlaceDetailItem<?>> itemsWithLocation = new ArrayList<>();
		int currentItemIndex = placeListItems.indexOf(placeListItem);
		int newItemIndex = currentItemIndex;
		for (int j = 0, size = placeListItems.size(); j < size; ++j) {
			PlaceListItem item = placeListItems.get(j);
			Boolean hasLocation;
			switch (item.getType()) {
				case GARSAVEX_LOCATION:
					hasLocation = mItemHasLocationMap.get(item);
					break;
				case PIN:
					hasLocation = Boolean.TRUE;
					break;
				default:
					hasLocation = Boolean.FALSE;
			}
			// A missing entry for a location item counts as no location; pins always count, other
			// types never do.
			if (hasLocation != null && hasLocation.booleanValue()) {
				itemsWithLocation.add(PlaceDetailItem.newItem(item));
			} else if (j < currentItemIndex) {
				// If the item does not have a location, keep track of the index of the requested item.
				--newItemIndex;
			}
		}
		startActivity(PlaceDetailActivity.newPlaceDetailIntent(getActivity(), mGuide, placeList,
						itemsWithLocation, newItemIndex, placeList.getColor(), mOpenLimitedDetail || mSelectionHelper.selectionEnabled));
	}

	/**
	 * Shows the currently displayed route again, using the preferred transport type.
	 */
	private void updateRoute() {
		// Redraws the current route from its start to its end with the now preferred transport
		// type.
		if(mDisplayedRoute == null) {
			showGenericErrorToast();
			return;
		}
		showRoute(mDisplayedRoute.getStart(), mDisplayedRoute.getEnd(),
						mDisplayedRoute.getEndLocationId(), mDisplayedRoute.getStartingPointType());
	}

	/**
	 * Tints the button of the chosen type with the accent color and stores the type as preferred;
	 * the other buttons lose their tint.
	 */
	private void updateTransportMethodSelection(MapProvider.TransportType transportType) {
		for(ImageView transportTypeButton : mTransportTypeButtons) {
			if(transportTypeButton.getTag() == transportType) {
				transportTypeButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.color_accent), PorterDuff.Mode.MULTIPLY);
				DataController.getInstance().getUserSharedPreferences().setPreferredTransportType(transportType);
			} else {
				transportTypeButton.getDrawable().mutate().clearColorFilter();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.PermissionCheckResult result = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		// An invalid result, such as a code this helper did not start, is ignored.
		if(!result.isValid()) {
			return;
		}

		boolean granted = result.isGranted();
		// A grant also records location consent, sends the consents to the server and starts
		// listening for locations before resuming the action.
		if(granted) {
			PrivacyManager.INSTANCE.changeDevicePrivacyConsent(PrivacyConsentType.LOCATION, true, true);
			PrivacyManager.INSTANCE.sendConsentsToServerAsync();

			LocationManager locationManager = LocationManager.getInstance();
			locationManager.addListener(this);
			locationManager.getLastKnownLocation();
			switch(requestCode) {
			case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
				onLocateMeClicked();
				break;
			case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
				onRouteClicked();
				break;
			default:
				break;
			}
		}

		String permissionRequest = "N/A";
		switch(requestCode) {
		case(PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME):
			permissionRequest = "LOCATE_ME";
			break;
		case(PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE):
			permissionRequest = "ROUTE";
			break;
		case(PERMISSION_REQUEST_CODE_LOCATION_GENERAL):
			permissionRequest = "GENERAL";
			break;
		default:
			break;
		}

		// The request is logged unless it was denied with "don't ask again" and no rationale was
		// shown.
		if(granted || result.isPermissionRationaleShown() || !result.isDontAskAgainChecked()) {
			AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "MAP", permissionRequest, granted);
		}
	}

	/**
	 * Goes through location consent, then the permission; each step may return early and come back
	 * through its dialog or onRequestPermissionsResult.
	 */
	private void onLocateMeClicked() {
			if(!PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.LOCATION)) {
				PrivacySettingsActivity.showPermissionConsentDialog(PrivacyConsentType.LOCATION, (AbstractFragmentActivity) getActivity(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME,
															Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_rationale_location),
															null, MapFragment.this);
										}
									}

								});
				return;
			}

			if(!mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME, Manifest.permission.ACCESS_FINE_LOCATION,
							getString(R.string.permission_rationale_location), null, this)) {
				return;
			}

		MapProvider mapProvider = getMapProvider();
		// Providers that cannot follow the user simply move to the position.
		if(!mapProvider.supportsFollowUser()) {
			moveToCurrentPosition(true);
			return;
		}

		// A second press leaves follow mode, hides the compass and turns north up if the provider
		// can rotate.
		if(mIsFollowingUser) {
			mapProvider.enableFollowUser(false);
			mFabLocateMe.setImageResource(R.drawable.ic_my_location_white_24dp);
			mCompass.animate().alpha(0).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
			if(mapProvider.supportsMapRotation()) {
				mapProvider.rotateMapToNorth(true);
			}
			mIsFollowingUser = false;
		} else {
			LocationManager locationManager = LocationManager.getInstance();
			Location center = mapProvider.getMapCenterLocation();
			Location user = locationManager.getLastKnownLocation();
			if(user == null) {
				new LocationRequiredDialog(locationManager, getActivity(), null).checkLocationAvailability(true, false, new Runnable() {
					@Override
					public void run() {
						onLocateMeClicked();
					}});
				return;
			}
			// Follow mode starts only when the map is already centered on the user, within
			// LOCATION_EQUALITY_THRESHOLD degrees; the first press moves there, and a second press
			// starts following.
			double latDiff = Math.abs(center.getLatitude() - user.getLatitude());
			double lngDiff = Math.abs(center.getLongitude() - user.getLongitude());
			if(latDiff <= LOCATION_EQUALITY_THRESHOLD && lngDiff <= LOCATION_EQUALITY_THRESHOLD) {
				mFabLocateMe.setImageResource(R.drawable.ic_compass_white_24dp);
				mCompass.setVisibility(View.VISIBLE);
				mCompass.animate().alpha(1).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
				mapProvider.enableFollowUser(true);
				mIsFollowingUser = true;
			} else {
				moveToCurrentPosition(true);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// POIs from search are added to the map and selected at POI zoom, and the visible area is
		// reloaded a second later, after the camera move. Address and elnevia results get an
		// unsaved pin preview.
		MapSearchListResult result = (MapSearchListResult) parent.getItemAtPosition(position);
		switch(result.getResult().getType()) {
		case POI:
			final GuideLocation tappedLocation = ((TwPoiPlaceSearchResult) result.getResult()).getGuideLocation();
			final MapProvider provider = getMapProvider();
			provider.addPoi(tappedLocation);
			// The search result replaces any highlighted item before the POI is selected.
			clearHighlightedItem();
			provider.setSelectedPoi(tappedLocation.getLocationId());
			provider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
			provider.centerOnLocation(tappedLocation.getAndroidLocation(), true);
			mContentView.postDelayed(new Runnable() {
				@Override public void run() {
					if(!isViewDestroyed() && provider != null) {
						loadMapDataAsync(provider.getCurrentBoundingBox());
					}
				}}, 1000);
			break;
		case ADDRESS:
		case ELNEVIA:
			clearHighlightedItem();
			showMapPreview(result.getResult());
			break;
		default:
			showGenericErrorToast();
			break;
		}
	}

	/**
	 * Keeps the result as an unsaved pin and shows it. The preview's action saves it when pins may
	 * be saved and otherwise only closes the preview.
	 */
	private void showMapPreview(PlaceSearchResult result) {
		final MapProvider mapProvider = getMapProvider();
		mUnsavedAddressPin = result;
		boolean shouldAllowPinSaving = shouldAllowPinSaving();
		mMapPreviewAction = shouldAllowPinSaving ? MapPreviewAction.SAVE_ADDRESS_PIN : MapPreviewAction.HIDE_PREVIEW;
		setLastTappedLocation(result.getLatitude(), result.getLongitude(),
						result.getType() == PlaceSearchResultType.POI ? ((TwPoiPlaceSearchResult) result).getGuideLocation().getLocationId() : 0);

		mapProvider.showPlaceSearchResult(result, getIconForPlaceSearchResult(result));
		mapProvider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
		mapProvider.centerOnLocation(mLastTappedLocation, true);
		hideSoftTouchKeyboard(mSearchView);

		// Details combine into "distance | boundary" when both exist, or the boundary alone; the
		// boundary exists only for address results.
		String details =  getFormattedDistanceFromLastTappedLocation();
		String address = result.getType() == PlaceSearchResultType.ADDRESS ? ((SkobblerPlaceSearchResult) result).getAddressBoundary() : "";
		boolean addressIsSet = !TextUtils.isEmpty(address);
		boolean distanceIsSet = !TextUtils.isEmpty(details);
		if (addressIsSet && distanceIsSet) {
			details += " | " + address;
		} else if (addressIsSet) {
			details = address;
		}

		mPreviewAdapter.setSelected(false);
		mPreviewAdapter.setSelectionModifiable(true);
		mPreviewAdapter.showGeneralPreview(
				result.getName(),
				shouldAllowPinSaving ? getString(R.string.common_tap_to_save) : "",
				details,
				ContextCompat.getColor(getActivity(), R.color.pin_default_unsaved_address_pin),
				shouldAllowPinSaving);
		onMapPreviewShown();
	}

	/**
	 * Stores the chosen provider name. A showing preview is closed before the provider
	 * initializes, or, when it is already initialized, before the map view is displayed again.
	 */
	private void setMapProvider(MapProviderFactory.MapProviderName mapProviderName) {
		MapProviderFactory.setConfiguredMapProviderName(mapProviderName);
		MapProvider mapProvider = getMapProvider();

		if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		}
		if (!mapProvider.isInitialized()) {
			mapProvider.initialize(this);
		} else {
			mIsMapViewCreateStarted = true;
			displayMapOrThrow();
		}
	}

	/**
	 * Gets the currently active map provider.
	 */
	private MapProvider getMapProvider() {
		// The provider comes from the application context, so it outlives this fragment and must
		// be destroyed explicitly.
		return MapProviderFactory.getMapProvider(AppState.getInstance().getApplicationContext());
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning false leaves submit to the default search view handling; suggestions come from
		// the autocomplete field instead.
		return false;
	}

	@Override
	public boolean onQueryTextChange(final String query) {
		// One second after the last change, the trimmed text goes into the autocomplete field,
		// which asks the search adapter for suggestions.
		mSearchFieldDebouncer.debounce(new Runnable() {
			@Override
			public void run() {
				if (!isViewDestroyed() && isAdded()) {
					mSearchAutoCompleteTextView.setText(query.trim());
				}
			}
		});
		return true;
	}

	private void clearSearchViewFocus() {
		// Only hides the soft keyboard for the search view.
		if (mSearchView != null) {
			hideSoftTouchKeyboard(mSearchView);
		}
	}

	private void updateAllMapModels(MapProvider mapProvider, boolean showPreview) {
		// The flag makes tap callbacks triggered by this push unable to hide the preview.
		mUpdatingModels = true;
		boolean showNumbers = mShowItemNumbers;
		mapProvider.setPois(mAllPois, showNumbers);
		mapProvider.setTrips(mListItemMap);
		mapProvider.setWayPoints(mWayPoints);
		mapProvider.setTracks(mTracks);
		mapProvider.setFacilities(mFacilities);

		if(showPreview) {
			showLastTappedLocationPreview(mapProvider);
		}
		mUpdatingModels = false;
	}

	/**
	 * Priority is POI, trip item, way point, facility, then unsaved address pin; the first three
	 * hand off to the provider or to the preview method.
	 */
	private void showLastTappedLocationPreview(MapProvider mapProvider) {
		if(mHighlightedPoi != 0) {
			mapProvider.setSelectedPoi(mHighlightedPoi);
		} else if(mHighlightedTripItem != null) {
			mapProvider.setSelectedTripItem(mHighlightedTripItem);
		} else if(mHighlightedWaypoint != null) {
			showMapPreview(mHighlightedWaypoint);
		} else if(mHighlightedFacility != null) {
			mapProvider.setSelectedFacility(mHighlightedFacility);
		} else if(mUnsavedAddressPin != null) {
			showMapPreview(mUnsavedAddressPin);
			mapProvider.showPlaceSearchResult(mUnsavedAddressPin, getIconForPlaceSearchResult(mUnsavedAddressPin));
		}
	}

	/**
	 * Elnevia results get their own pin icon; every other type uses the custom pin icon.
	 */
	private MapIcon getIconForPlaceSearchResult(PlaceSearchResult result) {
		switch(result.getType()) {
		case ELNEVIA:
			return MapIcon.ELNEVIA_PIN;
		case ADDRESS:
		case POI:
		default:
			return MapIcon.CUSTOM_PIN_5;
		}
	}

	private void logNavigationStarted() {
		AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
		// Logs the kind of target a route is started for, following the same priority as the
		// highlight fields.
		if(mHighlightedPoi != 0) {
			GuideLocation guideLocation = getPoiForLocationId(mHighlightedPoi);
			if(guideLocation != null) {
				analyticsManager.logNavigationToPoiStarted(guideLocation.getLocationTypeLabel());
			}
		} else if(mHighlightedTripItem != null) {
			if(mHighlightedTripItem.isLocation()) {
				analyticsManager.logNavigationToPoiStarted(LocationTypeLabel.fromId(mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
			} else if(mHighlightedTripItem.isCustomPin()) {
				analyticsManager.logNavigationToPinStarted();
			}
		} else if(mHighlightedFacility != null) {
			analyticsManager.logNavigationToFacilityStarted();
		} else if(mUnsavedAddressPin != null) {
			analyticsManager.logNavigationToPinStarted();
		}
	}

	private enum RouteStartingPointType {
		USER_LOCATION,
		OTHER_LOCATION,
		TRIP_DAY_START_LOCATION
	}

	/**
	 * Returns the first loaded trip item that points at this location ID, or null.
	 */
	private PlaceListItem getItemForPoi(int locationId) {
		for(PlaceListItem tripItem : mItemListMap.keySet()) {
			if(tripItem.isLocation() && tripItem.getIntData(PlaceListItemDataType.LOCATION_ID) == locationId) {
				return tripItem;
			}
		}
		return null;
	}

	/**
	 * Checks the loaded POIs first. If the ID is not there, it queries the guides database and
	 * returns null on a database error.
	 */
	public GuideLocation getPoiForLocationId(int locationId) {
		//first, check every poi from current map data if it's the one
		for(GuideLocation poi : mAllPois) {
			if(poi.getLocationId() == locationId) {
				return poi;
			}
		}

		try {
			//if not found,search for it in db
			return DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getGuideLocationDao()
					.getGuideLocationWithId(mGuide, locationId);
		} catch(SQLException e) {
			TwLog.e(getClass(), "Could not load GuideLocation with ID " + locationId, e);
		}
		return null;
	}

	/**
	 * Immutable description of a drawn route, used to redraw it, to export it and to tell trip day
	 * routes apart.
	 */
	private static final class Route {
		private final RouteStartingPointType startingPointType;
		private final Location start;
		private final Location end;
		private final int endLocationId;
		private final List<Location> allPoints;
		private final List<Location> viaPoints;
		private final MapProvider.TransportType transportType;

		public Route(Location start, Location end, int endLocationId, List<Location> viaPoints, MapProvider.TransportType transportType, RouteStartingPointType startingPointType) {
			this.startingPointType = startingPointType;
			this.start = start;
			this.end = end;
			// allPoints is start, then the via points, then end, so its size is the number of via
			// points plus 2.
			List<Location> allPoints = new ArrayList<>(viaPoints.size() + 2);
			allPoints.add(start);
			allPoints.addAll(viaPoints);
			allPoints.add(end);
			this.endLocationId = endLocationId;
			this.allPoints = allPoints;
			this.viaPoints = viaPoints;
			this.transportType = transportType;
		}

		public Location getStart() {
			return this.start;
		}

		public Location getEnd() {
			return this.end;
		}

		public List<Location> getViaPoints() {
			return this.viaPoints;
		}

		public MapProvider.TransportType getTransportType() {
			return this.transportType;
		}

		public int getEndLocationId() {
			return endLocationId;
		}

		public RouteStartingPointType getStartingPointType() {
			return startingPointType;
		}
	}

	@Override
	public void onNetworkStatusChanged(NetworkManagerInterface.Status previous, NetworkManagerInterface.Status current) {
		// Network changes switch the provider's network requests on or off, independent of the
		// offline map flag set at load.
		if(getMapProvider() != null && getMapProvider().isInitialized()) {
			getMapProvider().allowNetworkRequests(NetworkManagerInterface.Status.CONNECTED.equals(current));
		}
	}

	private void setUpMaxZoomLevel() {
		// The current maximum zoom is raised to the provider's absolute maximum.
		getMapProvider().setCurrentMaxZoomLevel(getMapProvider().getAbsoluteMaxZoomLevel());
	}

	/**
	 * Writes the location and its ID together under the fragment's lock; both fields are volatile
	 * for readers on other threads.
	 */
	private synchronized void setLastTappedLocation(Location location, int locationId) {
		mLastTappedLocation = location;
		mLastTappedLocationId = locationId;
	}

	private volatile Location mLastTappedLocation;
	private volatile int mLastTappedLocationId;
	private DistanceFormatter mDistanceFormatter;

	/**
	 * Builds a Location for the coordinates and hides the keyboard before storing it.
	 */
	private void setLastTappedLocation(double latitude, double longitude, int locationId) {
		clearSearchViewFocus();
		Location location = new Location("garsavex");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		setLastTappedLocation(location, locationId);
	}
	/**
	 * With boundaries, a point must lie inside the rectangle between the upper-left and
	 * bottom-right corners. Without them, it must be within 40 km of the guide center, so a point
	 * 35 km away counts as inside.
	 */
	private boolean isLocationInsideBoundaries(double latitude, double longitude) {
		Location currentLocation = new Location("CurrentLocation");
		Location guideLocation = new Location("GuideCenter");

		currentLocation.setLatitude(latitude);
		currentLocation.setLongitude(longitude);

		guideLocation.setLatitude(mGuide.getLatitude());
		guideLocation.setLongitude(mGuide.getLongitude());

		if(mBoundaries != null){
			return latitude >= mBoundaries.getBottomRightLatitude() && latitude <= mBoundaries.getUpperLeftLatitude() && 
							longitude >= mBoundaries.getUpperLeftLongitude() && longitude <= mBoundaries.getBottomRightLongitude();
		}
		// if map boundaries are not available, we allow position up to 40km from the center of the guide.
		return currentLocation.distanceTo(guideLocation) <= 40 * 1000;
	}

	/**
	 * Listener for incoming location updates.
	 * We need this to pass the current location to the map view.
	 */
	@Override
	public void onLocationChanged(Location newLocation) {
		// The provider must be initialized before it can be told about a location.
		MapProvider mapProvider = getMapProvider();
		if(mapProvider == null || !mapProvider.isInitialized()) {
			TwLog.e(getClass(), "MapProvider is null, could not notify of location change!");
			return;
		}

		mapProvider.notifyLocationChanged(newLocation);
		Location routeTarget = mRouteTarget;
		// The route started from the user's location is dismissed once the user is within 20 m of
		// its target.
		if(routeTarget != null && newLocation != null && newLocation.distanceTo(routeTarget) <= ROUTE_TARGET_REACHED_THRESHOLD_METERS) {
			// User has reached route target
			mapProvider.dismissCurrentRoute(false);
		}
	}

	@Override
	public boolean onPoiTapped(int locationId, double latitude, double longitude, float xpos, float ypos) {
		// A pending route start consumes the tap, and false is returned.
		boolean pendingRoute = checkPendingRouteFromMapPoint(latitude, longitude);
		if(pendingRoute) return false;

		setLastTappedLocation(latitude, longitude, locationId);
		int prevHighlightedPoi = mHighlightedPoi;
		mHighlightedPoi = locationId;
		mHighlightedTripItem = null;
		mHighlightedFacility = null;
		mHighlightedWaypoint = null;
		mUnsavedAddressPin = null;
		mMapPreviewAction = MapPreviewAction.OPEN_POI_DETAIL;

		// Tapping the highlighted POI again while its preview shows closes the preview; a tap
		// during a model push always shows it.
		if(!mUpdatingModels && locationId == prevHighlightedPoi && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		} else {
			if(mSelectionHelper.selectionEnabled) {
				PlaceId selection = new PlaceId(PlaceListItemType.GARSAVEX_LOCATION, locationId);
				// In selection mode the preview shows whether the POI is selected. It cannot be
				// unselected when it was preselected in conservative multiple selection mode.
				mPreviewAdapter.setSelected(mSelectionHelper.selected.contains(selection));
				mPreviewAdapter.setSelectionModifiable(!mSelectionHelper.preselected.contains(selection) || mSelectionHelper.selectionMode != SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE);
			}

			showMapPreview(locationId, getResources().getColor(R.color.pin_default_poi));
		}

		return true;
	}

	/**
	 * While a starting point is pending, the tapped coordinates become the route start and the
	 * last tapped location stays its end; the flag is cleared first, so only one tap is used.
	 */
	private boolean checkPendingRouteFromMapPoint(double latitude, double longitude) {
		if(!mPendingShowRouteFromMapPoint) {
			return false;
		}

		mPendingShowRouteFromMapPoint = false;
		Location target = new Location("garsavex");
		target.setLatitude(latitude);
		target.setLongitude(longitude);
		// The user was asked to tap a starting point.
		showRoute(target, mLastTappedLocation, mLastTappedLocationId,
				RouteStartingPointType.OTHER_LOCATION);
		return true;
	}

	@Override public boolean onMapTapped(double latitude, double longitude, float xpos, float ypos) {
		if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;
		clearSearchViewFocus();

		mHighlightedPoi = 0;
		mHighlightedTripItem = null;
		mHighlightedFacility = null;
		mHighlightedWaypoint = null;
		mUnsavedAddressPin = null;

		// A plain map tap clears every highlight and closes the preview when previews are enabled.
		if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		}
		return true;
	}

	@Override
	public void onZoomLevelChanged(float newZoomLevel, BoundingBox currentBoundingBox) {
		// Zooming closes the preview unless a route is shown or a starting point is awaited.
		if(mDisplayedRoute == null && !mPendingShowRouteFromMapPoint && getResources().getBoolean(R.bool.enable_poi_preview_on_map)
				&& mPreviewAdapter.isShowing()) {
			hideMapPreview();
		}
		TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(currentBoundingBox) : 0.0));
		// Reloads only after the first data is shown, and only when the new area overlaps the last
		// loaded area by less than 95%.
		if (!mInitialMapDataShown || (mLastPanBoundingBox != null && mLastPanBoundingBox.overlapRatio(currentBoundingBox) >= BOUNDING_BOX_OVERLAP_THRESHOLD)) {
			return;
		}
		mLastPanBoundingBox = currentBoundingBox;
		loadMapDataAsync(currentBoundingBox);
	}

	@Override
	public void onMapRegionChanged(float newZoomLevel, double newCenterLatitude, double newCenterLongitude) {
		updateDebugOverlay();
	}

	@Override
	public boolean onWayPointTapped(MapWayPoint item, double latitude, double longitude, float x, float y) {
		TwLog.i(getClass(), "onWayPointTapped: " + item);
		if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;
		mHighlightedPoi = 0;
		mHighlightedTripItem = null;
		mHighlightedFacility = null;
		MapWayPoint prevWayPoint = mHighlightedWaypoint;
		mHighlightedWaypoint = item;
		mUnsavedAddressPin = null;

		setLastTappedLocation(latitude, longitude, 0);

		// Tapping the same way point again while its preview shows closes the preview.
		if(!mUpdatingModels && item.equals(prevWayPoint) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		} else {
			showMapPreview(item);
		}

		return true;
	}

	@Override public boolean onFacilityTapped(Facility item, double latitude, double longitude, float xpos, float ypos) {
		TwLog.i(getClass(), "onFacilityTapped: " + item);
		if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;
		// The facility's own coordinates are used as the tapped location, not the tap position.
		setLastTappedLocation(item.getAndroidLocation(), 0);
		mHighlightedPoi = 0;
		mHighlightedTripItem = null;
		Facility prevFacility = mHighlightedFacility;
		mHighlightedFacility = item;
		mHighlightedWaypoint = null;
		mUnsavedAddressPin = null;
		if(!mUpdatingModels && item.equals(prevFacility) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		} else {
			showMapPreview(item);
		}
		return true;
	}

	@Override
	public boolean onTripItemTapped(PlaceListItem tripItem, PlaceList placeList, double latitude, double longitude, float xpos, float ypos) {
		TwLog.i(getClass(), "onTripItemTapped: " + tripItem);

		if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;
		mMapPreviewAction = MapPreviewAction.OPEN_TRIP_ITEM_DETAIL;
		setLastTappedLocation(latitude, longitude, tripItem.isLocation() ? tripItem.getIntData(PlaceListItemDataType.LOCATION_ID) : 0);
		mHighlightedPoi = 0;

		PlaceList currentlyTappedTrip = getHighlightedTrip();
		PlaceListItem prevHighlightedTripItem = mHighlightedTripItem;

		mHighlightedTripItem = tripItem;
		mHighlightedFacility = null;
		mHighlightedWaypoint = null;
		mUnsavedAddressPin = null;

		// The preview closes only when the same item of the same trip is tapped again.
		if(!mUpdatingModels && placeList.equals(currentlyTappedTrip) && mHighlightedTripItem.equals(prevHighlightedTripItem) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		} else {
			showMapPreview(mHighlightedTripItem, placeList);
		}

		return true;
	}

	@Override public boolean onPlaceSearchResultTapped(PlaceSearchResult item, double latitude, double longitude, float xpos, float ypos) {
		if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;
		PlaceSearchResult prevAddressPin = mUnsavedAddressPin;
		mUnsavedAddressPin = item;
		mHighlightedPoi = 0;
		mHighlightedTripItem = null;
		mHighlightedFacility = null;
		mHighlightedWaypoint = null;

		TwLog.i(getClass(), "onPlaceSearchResultTapped: " + item);
		setLastTappedLocation(item.getLatitude(), item.getLongitude(),
				item.getType() == PlaceSearchResultType.POI ? ((TwPoiPlaceSearchResult) item).getGuideLocation().getLocationId() : 0);
		// Tapping the same search result again while its preview shows closes the preview.
		if(!mUpdatingModels && item.equals(prevAddressPin) && mPreviewAdapter.isShowing()) {
			hideMapPreview();
		} else {
			showMapPreview(item);
		}
		return true;
	}

	@Override public boolean onDroppedPinTapped(double latitude, double longitude, float xpos, float ypos) {
		if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;
		mHighlightedPoi = 0;
		mHighlightedTripItem = null;
		mHighlightedFacility = null;
		mHighlightedWaypoint = null;
		mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;
		// The pin preview is shown again unless it is showing for this very pin, at these exact
		// coordinates with a name, in which case it closes.
		if(mUpdatingModels || mUnsavedPinName == null || mLastTappedLocation.getLatitude() != latitude || mLastTappedLocation.getLongitude() != longitude ||
						!mPreviewAdapter.isShowing()) {
			mPreviewAdapter.setSelected(false);
			mPreviewAdapter.showGeneralPreview(mUnsavedPinName, getString(R.string.common_tap_to_save), getFormattedDistanceFromLastTappedLocation(),
					getResources().getColor(R.color.pin_default_unsaved_custom_pin), true);
			onMapPreviewShown();
		} else {
			hideMapPreview();
		}
		return true;
	}

	@Override public void onRouteDismissed(int routeId, boolean routeVisibilityChanged) {
		boolean singleDayTrip = mPlaceFilterOptions.tripFilterOptions.size() == 1 &&
				mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.size() == 1;
		boolean tripDayRouteWasOpen = mDisplayedRoute != null &&
				mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION;
		// The trip day route stays suppressed only when it was visible, its visibility changed and
		// a single day is still filtered; any other dismissal allows the next load to redraw it.
		mRefreshTripDayRoute = !routeVisibilityChanged || !tripDayRouteWasOpen || !singleDayTrip;
		mDisplayedRoute = null;
		mRouteTarget = null;
		// After a trip day route, or when no routing controls are showing, nothing else changes.
		if(tripDayRouteWasOpen || !mPreviewAdapter.isShowingTransportTypes()) {
			return;
		}

		// The routing controls collapse, and after the animation the controls are repositioned
		// above the shorter preview.
		mPreviewAdapter.hideRoutingTransportTypes();
		mPreviewContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isViewDestroyed()) {
					return;
				}

				animateMapControlsTranslationY(-mPreviewContainer.getHeight());
			}
		}, MAP_FRAGMENT_ANIMATION_DURATION);
	}

	@Override public void onRouteShown(int routeId) {
	}

	@Override public void onRouteCalculationFailed() {
		if(isAdded()) {
			// The message depends on whether the user is inside the guide: a calculation failure
			// inside, or too far away outside.
			getDialogManager().showInfo(getString(LocationManager.getInstance().isUserLocationInGuide(mGuide)
							? R.string.error_route_calculation_failed : R.string.error_too_far_away));
		}
	}

	@Override public void onMapLongPressed(double latitude, double longitude, float xpos, float ypos) {
		if(checkPendingRouteFromMapPoint(latitude, longitude)) return;
		clearSearchViewFocus();
		// Long presses drop a pin only when saving pins is allowed at the current zoom.
		if(!shouldAllowPinSaving()) return;
		mHighlightedPoi = 0;
		mHighlightedTripItem = null;
		mHighlightedFacility = null;
		mHighlightedWaypoint = null;
		setLastTappedLocation(latitude, longitude, 0);
		MapProvider mapProvider = getMapProvider();
		mapProvider.dropPin(latitude, longitude);
		mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;
		// The pin's name is the template with number 1 when there is no pins trip yet; otherwise
		// it is the next free name among that trip's items.
		mUnsavedPinName = mMyPinsTrip == null ?
			getString(R.string.trip_planner_new_pin_template, 1) :
			TripPlannerDataHelper.getNextAvailablePinName(SafeMap.get(mListItemMap, mMyPinsTrip, Collections.<PlaceListItem>emptyList()), getActivity());
		String details = getFormattedDistanceFromLastTappedLocation();
		mPreviewAdapter.setSelected(false);
		mPreviewAdapter.setSelectionModifiable(true);
		mPreviewAdapter.showGeneralPreview(mUnsavedPinName, getString(R.string.common_tap_to_save), details,
				getResources().getColor(R.color.pin_default_unsaved_custom_pin), true);
		onMapPreviewShown();
	}

	@Override
	public void onMapPanned(BoundingBox box) {

		clearSearchViewFocus();
		if(mDisplayedRoute == null && !mPendingShowRouteFromMapPoint && getResources().getBoolean(R.bool.enable_poi_preview_on_map)
				&& mPreviewAdapter.isShowing()) {
			hideMapPreview();
		}

		TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(box) : 0.0));
		// Same reload rule as onZoomLevelChanged: after the first data, and only below 95% overlap
		// with the last loaded area.
		if(!mInitialMapDataShown || (mLastPanBoundingBox != null && mLastPanBoundingBox.overlapRatio(box) >= BOUNDING_BOX_OVERLAP_THRESHOLD)) {
			return;
		}
		mLastPanBoundingBox = box;
		loadMapDataAsync(box);
	}

	@Override public void onMapSnapshotRendered(int resId, File snapshotFile) {
	}

	/**
	 * Returns text only for a tapped location whose latitude and longitude are both non-zero and
	 * when the user's location is known; otherwise it returns an empty string.
	 */
	private String getFormattedDistanceFromLastTappedLocation() {
		// Do not add the distance if no valid last tapped location is available.
		double lat = 0;
		double lng = 0;
		if(mLastTappedLocation == null || mLastTappedLocation.getLatitude() == lat
						|| mLastTappedLocation.getLongitude() == lng) {
			return "";
		}

		Location userLocation = LocationManager.getInstance().getLastKnownLocation();
		String details = "";

		if(userLocation != null) {
			float distance = userLocation.distanceTo(mLastTappedLocation);
			details = mDistanceFormatter.format(distance, DistanceUnit.METERS);
		}

		return details;
	}

	/**
	 * What a tap on the bottom preview does; handleMapPreviewAction switches on it.
	 */
	private enum MapPreviewAction {
		/**
		 * The default action for a tapped POI: it opens the POI detail screen.
		 */
		OPEN_POI_DETAIL,
		/**
		 * Hides the preview.
		 */
		HIDE_PREVIEW, 
		/**
		 * Save actions create pins, OPEN_TRIP_ITEM_DETAIL opens the trip's detail pages, and
		 * SHOW_LOCATION_UNAVAILABLE_WARNING explains a trip POI without a location.
		 */
		SAVE_CUSTOM_PIN, SAVE_ADDRESS_PIN, OPEN_TRIP_ITEM_DETAIL, SHOW_LOCATION_UNAVAILABLE_WARNING
	}

	@Override public void onMapProviderInitialized() {
		// Marks the view request as started so onMapViewCreated handles its callback.
		mIsMapViewCreateStarted = true;
		displayMapOrThrow();
	}

	/**
	 * Adds the event listener before displaying, so no early callback is missed. Any failure is
	 * rethrown as IllegalStateException with the guide, chapter and POI count in the message.
	 */
	private void displayMapOrThrow() {
		try {
			MapProvider mapProvider = getMapProvider();
			mapProvider.addMapViewEventListener(this);
			mapProvider.displayMap(mMapContainer, mGuide.getGuideId());
		} catch (Exception exception) {
			StringBuilder message = new StringBuilder("Failed to display map!");
			message.append("\nOpened from POI Detail: ");
			message.append(mOpenedFromDetail);
			message.append("\nLanguage: ");
			message.append(isAdded() ? getLanguage() : "N/A");
			message.append("\nGuide: ");
			if (mGuide == null) {
				message.append(mCurrentChapter != null ? mCurrentChapter.getGuideId() : "N/A");
			} else {
				message.append(mGuide.getName());
				message.append("|");
				message.append(mGuide.getGuideId());
				message.append("|");
				message.append(mGuide.getLanguage());
			}
			message.append("\nParent chapter: ");
			if (mCurrentChapter == null) {
				message.append("N/A");
			} else {
				message.append(mCurrentChapter.getTitle());
				message.append("|");
				message.append(mCurrentChapter.getLocationId());
				message.append("|");
				message.append(mCurrentChapter.getLanguage());
			}
			message.append("\nLocation count: ");
			message.append(mAllPois != null ? mAllPois.size() : "N/A");
			message.append("\n");
			throw new IllegalStateException(message.toString(), exception);
		}
	}

	@Override
	public void onMapViewCreated() {
		// Handles only a view this fragment requested, while it is attached and has a view.
		if (!mIsMapViewCreateStarted || isViewDestroyed() || !isAdded()) {
			return;
		}
		mIsMapViewCreateStarted = false;
		final MapProvider provider = getMapProvider();
		final UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();

		// Remove all markers while the view is loading
		provider.removeAllMapOverlays();
		provider.setZoomLevel(DEFAULT_ZOOM_LEVEL_COUNTRY, false);
		getActivity().supportInvalidateOptionsMenu();

		setUpMaxZoomLevel();
		initPlaceSearch();

		if (provider.supportsMapRotation()) {
			provider.enableManualMapRotation(false);
			provider.rotateMapToNorth(false);
		}

		if (provider.supportsMapScaleIndicator()) {
			provider.enableMapScaleIndicator(true);
			provider.setDistanceUnit(prefs.shouldUseMetricSystem() ? DistanceUnit.KILOMETERS : DistanceUnit.MILES);
		}

		// Three cases: data already shown is pushed again and the saved area restored; no load
		// running starts one; a load still running means its data is shown from the stored fields.
		if(mInitialMapDataShown) {
			// Map data already shown -> use saved bounding box
			updateAllMapModels(provider, false);
			dismissWaitingDialog();
			provider.zoomToSpan(mSavedBoundingBox);
		} else if(!mIsLoadingMapData) {
			final AtomicBoolean useBoundingBox = new AtomicBoolean();
			// A POI chapter other than the guide itself centers on the chapter first, and the load
			// then uses the resulting area. The load is posted so the camera change is applied
			// before the area is read.
			if (mCurrentChapter.isPoi() && mCurrentChapter.getLocationId() != mGuide.getGuideId()) {
				provider.centerOnLocation(mCurrentChapter.getAndroidLocation(), false);
				provider.setZoomLevel(getZoomLevelForLocationType(mCurrentChapter), false);
				useBoundingBox.set(true);
			}
			mMapContainer.post(new Runnable() {
				@Override
				public void run() {
					loadMapDataAsync(useBoundingBox.get() ? provider.getCurrentBoundingBox() : null);
				}
			});
		} else {
			showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back closes the suggestion list first, then the preview, then asks about an unsaved
		// selection, and only then leaves.
		if(mSearchAutoCompleteTextView != null && mSearchAutoCompleteTextView.isPopupShowing()) {
			mSearchAutoCompleteTextView.dismissDropDown();
			return true;
		}
		if(!mPendingShowRouteFromMapPoint && mPreviewAdapter.isShowing()) {
			hideMapPreview();
			return true;
		}
		if(showUnsavedSelectionWarningIfNeeded()) return true;

		destroyMapProviderDelayed();

		return super.onBackPressed();
	}

	/**
	 * Waits 500 ms, destroys the provider only when it is not busy, and then tells onDestroy not
	 * to destroy it again.
	 */
	private void destroyMapProviderDelayed() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				MapProvider provider = getMapProvider();
				if (!provider.isInitializing() && !provider.isCreatingMapView()) {
					getMapProvider().destroy();
				}
				destroyMapProviderInOnDestroy = false;
			}
		}, 500);
	}

	/**
	 * Shows a warning dialog and returns true in case the user has selected items but did not save his selection.
	 * If the user confirms his decision, {@link #finish()} is called.
	 */
	private boolean showUnsavedSelectionWarningIfNeeded() {
		// No warning when nothing is selected or the selection equals the preselection. Otherwise
		// a dialog asks before finishing, and orientation stays locked while it is open.
		if(mSelectionHelper.selected.isEmpty() || mSelectionHelper.selected.equals(mSelectionHelper.preselected)) return false;
		ActivityHelper.lockOrientation(getActivity());
		getDialogManager().showQuestion(null, getString(R.string.dialog_confirm_discard_message), getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
				.setOnClickListener(new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							finish();
						}
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				ActivityHelper.unlockOrientation(getActivity());
			}
		});
		return true;
	}

	@Override
	public boolean onNavigateUp() {
		// Up navigation follows the same leave path as back, without the suggestion and preview
		// checks.
		if(showUnsavedSelectionWarningIfNeeded()) return true;
		destroyMapProviderDelayed();
		return super.onBackPressed();
	}

	/**
	 * Loads the POI preview from the database; on a database error it only logs and shows nothing.
	 */
	private void showMapPreview(int locationId, int tripColor) {
		try {
			mPreviewAdapter.showPreview(locationId, tripColor);
			onMapPreviewShown();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Unable to retrieve POI data for preview!", e);
		}
	}

	private void showMapPreview(MapWayPoint item) {
		String details = getFormattedDistanceFromLastTappedLocation();
		mPreviewAdapter.showGeneralPreview(item.getTitle(), item.getDescription(), details,
				getResources().getColor(R.color.pin_default_way_point), false);
		// Way point previews have no detail screen, so tapping them only closes the preview.
		mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
		onMapPreviewShown();
	}

	/**
	 * Starts routing to the last tapped location: from the <b>current user location</b> if it is inside the guide
	 * boundaries, otherwise from a map point the user is asked to tap.
	 */
	private void onRouteClicked() {
		// Logs first and clears any old route target. Restricted guides in locked mode get the
		// upgrade dialog; otherwise the route starts from the user when they are inside the guide,
		// or else the user is asked to tap a starting point.
		logNavigationStarted();
		mRouteTarget = null;

		//check if guide has restricted locations and is on locked mode
		PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
		if (previewRestrictionManager.isGuideRestricted() && previewRestrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
			upgradeGuide();
		} else {
			Location userLocation = LocationManager.getInstance().getLastKnownLocation();
			if(userLocation != null && isLocationInsideBoundaries(userLocation.getLatitude(),userLocation.getLongitude())) {
				startRoutingFromUserLocation();
			} else {
				startRoutingFromAnyMapPoint();
			}
		}
	}

	private void startRoutingFromAnyMapPoint() {
		// The next tap on the map becomes the route start through checkPendingRouteFromMapPoint.
		mPendingShowRouteFromMapPoint = true;
		mRoutingStartingPointLabel.setText(R.string.map_routing_other_location);
		Toast.makeText(getActivity(), R.string.map_routing_other_location_toast, Toast.LENGTH_LONG).show();
	}

	private void startRoutingFromUserLocation() {
		// The target is stored so that the route is dismissed on arrival.
		mRouteTarget = mLastTappedLocation;
		mRoutingStartingPointLabel.setText(R.string.common_my_location);
		showRouteFromUserLocation(mLastTappedLocation, mLastTappedLocationId);
	}

	/**
	 * The highlighted POI's ID, otherwise the location ID of a location trip item, otherwise 0.
	 */
	private int getHighlightedLocationId() {
		return mHighlightedPoi > 0 ? mHighlightedPoi : mHighlightedTripItem == null || !mHighlightedTripItem.isLocation()
				? 0 : mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_ID);
	}

	/**
	 * Goes through location consent and the permission, then a known user location; each missing
	 * step returns and comes back through its dialog or the permission result.
	 */
	public void showRouteFromUserLocation(final Location end, final int endLocationId) {
		if(!PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.LOCATION)) {
			PrivacySettingsActivity.showPermissionConsentDialog(PrivacyConsentType.LOCATION, (AbstractFragmentActivity) getActivity(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
														Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_rationale_location),
														null, MapFragment.this);
									}
								}

							});
			return;
		}

		if(!mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE, Manifest.permission.ACCESS_FINE_LOCATION,
						getString(R.string.permission_rationale_location), getString(R.string.error_location_unknown), this)) {
			return;
		}

		LocationManager locationManager = LocationManager.getInstance();
		final Location userLocation = locationManager.getLastKnownLocation();
		if(userLocation == null) {
			new LocationRequiredDialog(locationManager, getActivity(), null).checkLocationAvailability(true, false, new Runnable() {
				@Override
				public void run() {
					showRouteFromUserLocation(end, endLocationId);
				}});
			return;
		}
		showRoute(userLocation, end, endLocationId, RouteStartingPointType.USER_LOCATION);
	}

	/**
	 * Draws the route with the preferred transport type, ensures the preview and routing controls
	 * show, and records the route. The camera is adjusted after 500 ms, once the preview animation
	 * has finished.
	 */
	private void showRoute(final Location start, final Location end, int endLocationId, RouteStartingPointType startingPointType) {
		MapProvider.TransportType transportType = DataController.getInstance().getUserSharedPreferences().getPreferredTransportType();
		updateTransportMethodSelection(transportType);
		final MapProvider mapProvider = getMapProvider();
		getMapProvider().showRoute(start, end, transportType);

		if(!mPreviewAdapter.isShowing()) {
			showLastTappedLocationPreview(mapProvider);
		}
		if(!mPreviewAdapter.isShowingTransportTypes()) {
			mPreviewAdapter.showRoutingTransportTypes();
			mPreviewContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isViewDestroyed()) {
						return;
					}

					animateMapControlsTranslationY(-mPreviewContainer.getHeight());
				}
			}, MAP_FRAGMENT_ANIMATION_DURATION);
		}
		mPreviewContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isViewDestroyed()) return;
				MapProvider mapProvider = getMapProvider();
				// Centers on the point with the larger screen y and zooms out until the point with
				// the smaller y fits; in follow mode it centers on the start and fits the end. The
				// visible area is then reloaded.
				Point startPosition = mapProvider.getScreenPointForLocation(start);
				Point endPosition = mapProvider.getScreenPointForLocation(end);
				Location lowerLocation = startPosition.y < endPosition.y ? start : end;
				Location upperLocation = lowerLocation == start ? end : start;
				mapProvider.centerOnLocation(mIsFollowingUser ? start : upperLocation, false);
				mapProvider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, false);
				mapProvider.zoomOutToFitLocation(mIsFollowingUser ? end : lowerLocation, false);
				loadMapDataAsync(mapProvider.getCurrentBoundingBox());
			}
		}, MAP_FRAGMENT_ANIMATION_DURATION);

		// The route is stored at once, even though the camera moves later.
		mDisplayedRoute = new Route(start, end, endLocationId, Collections.<Location> emptyList(), transportType, startingPointType);
	}

	private void showMapPreview(Facility facility) {
		String details = getFormattedDistanceFromLastTappedLocation();
		int color = getResources().getColor(R.color.pin_default_facility);

		// Without a description, the facility type's name becomes the title and the facility name
		// the subtitle.
		if(TextUtils.isEmpty(facility.getFacilityDescription())){
			mPreviewAdapter.showGeneralPreview(facility.getFacilityType(getLanguage()).getName(),
					facility.getFacilityName(), details, color, false);
		} else {
			mPreviewAdapter.showGeneralPreview(facility.getFacilityName(), facility.getFacilityDescription(), details, color, false);
		}
		mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
		onMapPreviewShown();
	}

	/**
	 * Shows the full POI preview only for location items whose location is available. An
	 * unavailable POI gets a warning preview, and pins show name, note and address.
	 */
	private void showMapPreview(PlaceListItem tripItem, PlaceList garsaVexPlace) {
		int tripColor = garsaVexPlace.getColor();
		boolean isLocation = tripItem.isLocation();
		Boolean hasLocation = mItemHasLocationMap.get(tripItem);
		boolean isLocationAvailable = isLocation && hasLocation != null && hasLocation;

		// Same selection rules as onPoiTapped, keyed by item type, location ID and item ID.
		if(mSelectionHelper.selectionEnabled) {
			PlaceId selection = new PlaceId(
					tripItem.getType(),
					isLocation ? tripItem.getIntData(PlaceListItemDataType.LOCATION_ID) : 0,
					tripItem.getPlaceListItemId());
			mPreviewAdapter.setSelected(mSelectionHelper.selected.contains(selection));
			mPreviewAdapter.setSelectionModifiable(!mSelectionHelper.preselected.contains(selection) || mSelectionHelper.selectionMode != SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE);
		}

		if(isLocation && isLocationAvailable) {
			showMapPreview(tripItem.getIntData(PlaceListItemDataType.LOCATION_ID), tripColor);
		} else {
			String title = tripItem.getStringData(PlaceListItemDataType.NAME);
			String details = getFormattedDistanceFromLastTappedLocation();

			if(isLocation) {
				mMapPreviewAction = MapPreviewAction.SHOW_LOCATION_UNAVAILABLE_WARNING;
				mPreviewAdapter.showGeneralPreview(title,
						getString(R.string.trip_planner_place_unavailable), details, tripColor, false);
				onMapPreviewShown();
			} else {
				String note = tripItem.getStringData(PlaceListItemDataType.NOTES);
				String address = tripItem.getStringData(PlaceListItemDataType.ADDRESS);
				boolean addressAvailable = !TextUtils.isEmpty(address);
				boolean distanceAvailable = !TextUtils.isEmpty(details);
				// The address often starts with the item's name; that prefix is removed. For
				// example, the title "Cafe" and the address "Cafe, Main St 1" give "Main St 1".
				if(addressAvailable && address.startsWith(title + ", ")) {
					address = address.substring(title.length() + 2);
				}

				if (addressAvailable && distanceAvailable) {
					details = details + " | " + address;
				} else if (addressAvailable) {
					details = address;
				}

				mPreviewAdapter.showGeneralPreview(title, note, details, tripColor, false);
				onMapPreviewShown();
			}
		}
	}

	/**
	 * Refreshes a pin preview after a load with the same text rules as showMapPreview for trip
	 * items, using the highlighted trip's color.
	 */
	private void updateNonPoiPreviewText(PlaceListItem tripItem) {
		String title = tripItem.getStringData(PlaceListItemDataType.NAME);
		String details = getFormattedDistanceFromLastTappedLocation();

		String note = tripItem.getStringData(PlaceListItemDataType.NOTES);
		String address = tripItem.getStringData(PlaceListItemDataType.ADDRESS);
		boolean addressAvailable = !TextUtils.isEmpty(address);
		boolean distanceAvailable = !TextUtils.isEmpty(details);
		if(addressAvailable && address.startsWith(title + ", ")) {
			address = address.substring(title.length() + 2);
		}

		if (addressAvailable && distanceAvailable) {
			details = details + " | " + address;
		} else if (addressAvailable) {
			details = address;
		}
		mPreviewAdapter.updateText(getHighlightedTrip().getColor(), title, note, details);
	}

	private boolean shouldAllowPinSaving() {
		// Pins may be saved only when the trip planner is enabled, the map was not opened from a
		// detail screen, and markers are visible at the current zoom.
		return getResources().getBoolean(R.bool.enable_trip_planner) && !mOpenedFromDetail && getMapProvider().isCurrentZoomLevelWithinMarkerVisibilityThreshold();
	}

	private void onMapPreviewShown() {
		if (mMapPreviewAction == null) {
			mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
		}
		// Waits for the next layout so that the preview's measured height is known before lifting
		// the controls above it.
		mPreviewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mPreviewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				animateMapControlsTranslationY(-mPreviewContainer.getMeasuredHeight());
				return true;
			}
		});
		// Ads pause or slide away while a preview covers their space.
		if (!mNativeAdsEnabled) {
			mAdPresenter.stopAdRotation();
		} else {
			animateNativeAdHidden(mNativeAdContainer);
		}
	}

	private void hideMapPreview() {
		// Lowers the controls, hides the preview and brings ads back.
		animateMapControlsTranslationY(0);
		mPreviewAdapter.hidePreview();
		if (!mNativeAdsEnabled) {
			mAdPresenter.startAdRotation();
		} else {
			animateNativeAdShown(mNativeAdContainer);
			startNativeAdRotation();
		}
	}

	protected void animateNativeAdShown(ViewGroup adContainer) {

		// Purchased guides have no native ad, so nothing moves.
		if(GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			return;
		}

		int height = adContainer.getMeasuredHeight();
		// Lifts the controls by the ad's height and slides the ad in from below.
		animateMapControlsTranslationY(-height);
		adContainer.setTranslationY(height);
		adContainer.animate().translationY(0).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
	}

	protected void animateNativeAdHidden(ViewGroup adContainer) {

		if(GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			return;
		}

		adContainer.animate().translationY(adContainer.getMeasuredHeight()).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
	}

	/**
	 * Every move of the controls container animates over 500 ms.
	 */
	private void animateMapControlsTranslationY(int value) {
		mMapControlsContainer.animate().translationY(value).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.map_layout;
	}

	private class MagneticFieldListener implements SensorEventListener {
		/**
		 * The compass and the map heading change only when the heading moves by more than 5
		 * degrees.
		 */
		private static final int INVALIDATE_DEGREE_THRESHOLD = 5;
		private float mRotation = 0.0f;
		private GeomagneticField mGeomagneticField = null;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The declination field is built once, from the first known location, and is reused
			// afterwards.
			if(mGeomagneticField == null) {
				Location location = LocationManager.getInstance().getLastKnownLocation();
				if (location != null) {
					mGeomagneticField = new GeomagneticField(
							(float) location.getLatitude(),
							(float) location.getLongitude(),
							(float) location.getAltitude(),
							System.currentTimeMillis());
				}
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				final float[] magneticFieldValues = event.values;

				float[] r = new float[9];
				float[] orientation = new float[3];
				// With an accelerometer reading, the rotation matrix comes from both sensors.
				// Without one, the matrix array is remapped without any sensor data in it.
				if (mAccelerometerValues != null) {
					SensorManager.getRotationMatrix(r, null,
							mAccelerometerValues, magneticFieldValues);
				} else {
					SensorManager.remapCoordinateSystem(r,
							SensorManager.AXIS_X, SensorManager.AXIS_Y, r);
				}

				SensorManager.getOrientation(r, orientation);

				// Azimuth in degrees. It is adjusted for display rotation and smoothed before
				// declination is added, so the smoother only ever sees magnetic headings.
				float newRotation = (float) Math.toDegrees(orientation[0]);
				newRotation = compensateDisplayRotation(newRotation);
				newRotation = (float) mSmoother.average(newRotation);
				if (mGeomagneticField != null) {
					newRotation += mGeomagneticField.getDeclination();
				}
				// For example, a heading change from 40 to 43 degrees is ignored, while 40 to 47
				// updates the compass and the provider.
				boolean invalidate = Math.abs(mRotation - newRotation) > INVALIDATE_DEGREE_THRESHOLD;

				if(invalidate) {
					mRotation = newRotation;
					// The compass image turns opposite to the heading so that it keeps pointing
					// north.
					mCompass.setRotation(-mRotation);
					MapProvider provider = getMapProvider();
					if(provider.isInitialized()) {
						provider.notifyHeadingChanged(mRotation);
					}
				}
			}
		}

		/**
		 * Adds the display rotation to the azimuth and wraps the result into the range from -180
		 * to 180. For example, 170 degrees at ROTATION_90 gives 260, which wraps to -100.
		 */
		private float compensateDisplayRotation(float rotation) {
			int rotationDegrees = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			switch(rotationDegrees) {
			default:
			case Surface.ROTATION_0:
				break;
			case Surface.ROTATION_90:
				rotation = rotation + 90;
				break;
			case Surface.ROTATION_180:
				rotation = -rotation;
				break;
			case Surface.ROTATION_270:
				rotation = rotation - 90;
				break;
			}

			if(rotation > 180) {
				rotation = rotation - 360;
			} else if(rotation < -180) {
				rotation = rotation + 360;
			} // normalize rotation value to range [-180, + 180]

			return rotation;
		}
	}

	private class AccelerometerListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Stores only the latest values, which the magnetic field listener reads.
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				mAccelerometerValues = event.values;
		}
	}

	/**
	 * Banner ad presenter that moves the map controls with the ad and uses the fragment's 500 ms
	 * animation duration.
	 */
	private class MapFragmentAdPresenter extends BannerAdRotationPresenter {

		public MapFragmentAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter, ViewGroup adContainer, long adRotationInterval) {
			super(activity, guide, adContainer, true, false, adRotationInterval);
		}

		@Override
		protected boolean animateAdShown(ViewGroup adContainer) {
			// Lifts the map controls by the ad's height before sliding the ad in from below.
			int height = adContainer.getMeasuredHeight();
			animateMapControlsTranslationY(-height);
			adContainer.setTranslationY(height);
			adContainer.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();
			return true;
		}

		@Override
		protected boolean animateAdHidden(ViewGroup adContainer) {
			// Slides the ad down by its height; the controls are not moved back here.
			adContainer.animate().translationY(adContainer.getMeasuredHeight()).setDuration(getShowAdAnimationDuration()).start();
			return true;
		}

		@Override protected void resetViewChanges() {
		}

		@Override
		protected int getHideAdAnimationDuration() {
			return MAP_FRAGMENT_ANIMATION_DURATION;
		}

		@Override
		protected int getShowAdAnimationDuration() {
			return MAP_FRAGMENT_ANIMATION_DURATION;
		}
	}
}
