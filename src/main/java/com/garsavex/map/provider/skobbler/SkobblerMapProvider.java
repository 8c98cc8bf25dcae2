/*
 * Runs the app's map on the Skobbler SDK. It sets up the SDK with resource folders in internal
 * storage and on the chosen storage. It shows the map surface in a container and draws POIs,
 * facilities, way points, trip items, tracks, a route label and a pedestrian reach area on it.
 * Each marker is a TwAnnotation whose integer ID falls into a numeric range, and getAnnotationType
 * reads that range back to drive decoration, selection and tap handling. Marker sets live in
 * mCurrentVisibleItems and mPreviousVisibleItems, and updateVisibleItems diffs them to add and
 * delete annotations on the surface. Drawing needs mMapView, which is assigned only in
 * onSurfaceCreated.
 */
package com.garsavex.map.provider.skobbler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitSettings;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.SKStorageManager;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapInternationalizationSettings;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapScaleView;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKMapViewStyle;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.realreach.SKRealReachListener;
import com.skobbler.ngx.map.realreach.SKRealReachSettings;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteInfo;
import com.skobbler.ngx.routing.SKRouteJsonAnswer;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.routing.SKRouteSettings;
import com.skobbler.ngx.routing.SKViaPoint;
import com.skobbler.ngx.util.SKLogging;
import com.skobbler.ngx.versioning.SKVersioningManager;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.DurationFormatter;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.SkobblerMapBlueprint;
import com.garsavex.network.api.SkobblerMapBlueprintRequest;
import com.garsavex.network.api.SkobblerMapBlueprintResponse;
import com.garsavex.network.api.SkobblerMapComponentRequest;
import com.garsavex.network.api.SkobblerMapComponentResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.skobbler.ngx.map.SKAnimationSettings.ANIMATION_NONE;

/**
 * Besides the MapProvider contract, this class is its own listener for surface gestures and region
 * changes, SDK initialization, reach display and route calculation. The SDK calls back into it
 * through the methods near the end of the class.
 */
public class SkobblerMapProvider extends MapProvider implements SKMapSurfaceListener, SKMapsInitializationListener, SKRealReachListener, SKRouteListener {

    /**
     * Milliseconds that dropPin waits after starting the pin-drop animation before it marks the
     * new pin as selected.
     */
    private static final long DROP_PIN_BRING_TO_FRONT_DELAY = 500L;
    /**
     * Markers are given this value through setMininumZoomLevel, so they are hidden below zoom 4.
     * getMinimumZoomLevelForMarkerVisibility returns it, and
     * isCurrentZoomLevelWithinMarkerVisibilityThreshold compares against the same literal 4.
     */
    private static final int MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY = 4;
    /**
     * Default fit padding. zoomToFitCurrentItems and the single-argument zoomToFitBoundingBox
     * treat it as dp. zoomToFit(Location...) passes it as raw pixels, because that path calls
     * zoomToFitBoundingBox with isPaddingDp false.
     */
    private static final int ZOOM_TO_FIT_PADDING_X = 32;
    private static final int ZOOM_TO_FIT_PADDING_Y = 32;
    /**
     * onActionZoom shows the reach area at or above this zoom and clears it below.
     */
    public static final int MINIMUM_ZOOM_LEVEL_REAL_REACH = 14;
    /**
     * Offsets handed to setScaleViewPosition in onDisplayMap when the scale bar is placed.
     */
    public static final int MAP_SCALE_VIEW_PADDING_X = 16;
    public static final int MAP_SCALE_VIEW_PADDING_Y = 16;

    /**
     * Fixed IDs for the single unsaved dropped pin and the single unsaved address pin. Both lie
     * above OFFSET_ID_CUSTOM_PIN, so getAnnotationType must test them before the range checks.
     * Adding a new pin with the same ID replaces the old one on the surface.
     */
    private static final int ANNOTATION_ID_UNSAVED_DROPPED_PIN = 1001500001;
    private static final int ANNOTATION_ID_UNSAVED_ADDRESS_PIN = 1001500002;
    /**
     * The route label annotation and its view get this offset plus the SDK route ID, so route 3
     * becomes 2000000003.
     */
    private static final int OFFSET_ID_ROUTE_ANNOTATION = 2000000000;
    /**
     * ID ranges checked by getAnnotationType. POIs keep their raw location IDs below 1000000000.
     * Way point i becomes 1000000000 + i. Facility 7 becomes 1000500007. Custom pins count up from
     * 1001000001.
     */
    private static final int OFFSET_ID_WAY_POINT = 1000000000;
    private static final int OFFSET_ID_CUSTOM_PIN = 1001000000;
    private static final int OFFSET_ID_FACILITY = 1000500000;


    /**
     * Delay in milliseconds used by every deferred selection, bring-to-front and refresher update,
     * so they run after the surface has applied the preceding annotation change.
     */
    private static final long ANNOTATION_STATE_CHANGE_DELAY = 125;


    /**
     * Assigned on the UI thread in onSurfaceCreated and set to null in onDestroy. Every delayed
     * runnable checks it again before touching the surface.
     */
    private SKMapSurfaceView mMapView;
    /**
     * Inflated from the layout in onDisplayMap. It supplies the surface view, the scale view and
     * the pause and resume hooks.
     */
    private SKMapViewHolder mSkMapViewHolder;

    /**
     * Keyed by the same caching ID as mIconIdToPoiIconViewMap: the icon ordinal, or the annotation
     * ID for way points. The value is the intrinsic width of the main drawable, measured once per
     * key.
     */
    private Map<Integer, Integer> mDrawableIdToIconSizeMap;
    /**
     * Annotation ID to trip item, filled by showPinFromTrip and showPoiFromTrip. Tap handling
     * reads it to report trip-item taps, and getAnnotationIdFromTripItem searches it in reverse.
     */
    private Map<Integer, PlaceListItem> mIdToTripItemsMap;
    /**
     * Absolute storage directory to the path ID the SDK returned for it, so each directory is
     * registered with SKStorageManager only once. onDestroy clears it.
     */
    private Map<String, Integer> storagePaths = new HashMap<>();
    /**
     * Caching ID to an inflated pin view, shared by annotations that use the same icon.
     * decorateAnnotation leaves out views tinted with a trip color unless they are highlighted.
     */
    private Map<Integer, View> mIconIdToPoiIconViewMap;
    /**
     * Track polylines keyed by their index in the last setTracks list. showMarkers(true) re-adds
     * them after overlays were cleared.
     */
    private Map<Integer, SKPolyline> mTrackIdToLineMap;
    /**
     * Icon width in pixels to the anchor offset (0, width / 2), so annotations with equal icon
     * sizes share one SKScreenPoint.
     */
    private Map<Integer, SKScreenPoint> mIconSizeToPoiOffsetMap;
    /**
     * Keeps a trip pin's annotation ID stable across setTrips calls. The same pin UUID maps to the
     * same custom-pin ID, so set membership and selection by ID still match.
     */
    private Map<UUID, Integer> mPinUuidToAnnotationId;
    /**
     * POI annotation ID to the icon it was decorated with. getIconForAnnotation uses it to redraw
     * a POI unhighlighted when it loses selection.
     */
    private Map<Integer, MapIcon> mPoiIdToIconMap;
    /**
     * Way point annotation ID to its model. Decoration reads it for the background color, and tap
     * handling reads it to pass the way point to the listener.
     */
    private Map<Integer, MapWayPoint> mIdToWayPointMap;
    /**
     * Trip item annotation ID to the trip's color. decorateAnnotation tints with this color
     * whenever the item is not highlighted.
     */
    private Map<Integer, Integer> mTripItemsToTripColorMap;
    private Map<Integer, PlaceList> mTripsMap;

    /**
     * The annotations meant to be on the map. Equality is by unique ID, and insertion order is
     * kept, so updateVisibleItems can bring the first item to the front when nothing is selected.
     */
    private LinkedHashSet<TwAnnotation> mCurrentVisibleItems;
    /**
     * A snapshot of mCurrentVisibleItems taken just before a change. updateVisibleItems diffs the
     * two sets to decide what to delete and what to add.
     */
    private LinkedHashSet<TwAnnotation> mPreviousVisibleItems;
    /**
     * Annotations from setPois, setFacilities, setWayPoints and non-trip showPoiOnMap calls.
     * setTrips removes items from here once they belong to a trip.
     */
    private LinkedHashSet<TwAnnotation> mNonTripItems;
    /**
     * Annotations created from trip items. setTrips compares the old and new contents to drop
     * items that are no longer in any trip.
     */
    private LinkedHashSet<TwAnnotation> mTripItems;

    private SKMapScaleView mMapScaleView;
    /**
     * The highlighted annotation, or null. Only updateSelectedItem assigns it, and it redecorates
     * both the old and the new item when it does.
     */
    private TwAnnotation mSelectedItem;
    /**
     * A placeholder annotation with a fixed ID. It is added when the surface is created and after
     * overlays are cleared. Deferred runnables update it after changes and use its ID as a
     * harmless bring-to-front target when there is no selection or route label.
     */
    private TwAnnotation mRefresher;
    /**
     * Settings of the reach area last requested, or null when the range is zero or less.
     * onActionZoom reuses them to redraw the area after zooming back in.
     */
    private SKRealReachSettings mLastRealReachSettings;
    /**
     * The place search result behind the unsaved address pin and the icon it was drawn with. They
     * are kept so a tap can be reported with the result and a deselect can redraw the pin.
     */
    private PlaceSearchResult mCurrentSearchItem;
    private MapIcon mCurrentSearchItemIcon;
    /**
     * Inflated route label view. It is replaced on each completed route calculation and removed
     * from the container before a new one is made.
     */
    private View mRouteTimeLabel;


    /**
     * Facilities with valid coordinates from the last setFacilities call.
     * getFacilityFromAnnotation searches it after removing the ID offset.
     */
    private List<Facility> mFacilities;

    private SKAnnotation mRouteTimeAnnotation;

    /**
     * Invalidates the map view if one exists. allowNetworkRequests posts it to the UI thread.
     */
    private Runnable mRefreshMapViewRunnable;

    /**
     * Wall-clock start of the last route request, used only to log how long the calculation took.
     */
    private long routeCalculationStart;

    /**
     * When false, annotations are still tracked in the sets but are not added to the surface.
     * showMarkers toggles this flag.
     */
    private boolean mAreMarkersVisible;
    /**
     * True from the call to initializeSKMaps until onLibraryInitialized. While it is set,
     * onDestroy skips SDK teardown and leaves it to the initialization callback.
     */
    private boolean mSkMapsInitializing;
    private boolean mPaused;
    /**
     * Counter for new custom-pin IDs. It is incremented before use, so the first pin gets
     * OFFSET_ID_CUSTOM_PIN + 1.
     */
    private int mLastCustomPinId;
    /**
     * Running bounds of every coordinate passed to updateMinMaxCoordinates. zoomToFitCurrentItems
     * turns them into the box to fit, and resetMinMaxCoordinates sets them back to extremes.
     */
    private double mMinLatitude;
    private double mMaxLatitude;
    private double mMinLongitude;
    private double mMaxLongitude;

    /**
     * SDK ID of the route on screen. Zero means no route, which dismissCurrentRoute uses to decide
     * whether to notify the listener.
     */
    private int mDisplayedRouteId;
    /**
     * Reach distance in meters. Zero or less turns the reach display off.
     */
    private double mRealReachRange;
    /**
     * Written by the region-change callbacks and read through isAnimating. It is volatile so
     * readers on other threads see the latest value.
     */
    private volatile boolean mAnimating;

    /**
     * Fixed center for the reach area. When null, the area follows mCurrentUserLocation and is
     * redrawn on location updates.
     */
    private Location mRealReachReference;
    private Location mCurrentUserLocation;
    /**
     * Created in onDisplayMap and used to build the distance and duration text of the route label.
     */
    private DurationFormatter durationFormatter;
    private DistanceFormatter distanceFormatter;

    public SkobblerMapProvider(Context applicationContext) {
        super(applicationContext);
        // The refresher annotation and the invalidate runnable are built once here. They outlive
        // map redisplays and are not reset in onInitialize.
        mRefresher = new TwAnnotation(2000000101);
        mRefreshMapViewRunnable = new RefreshMapView();
    }

    /**
     * Folder layout under each root is SKMaps/MapResources/Maps/v1/<version>/{package,cache,meta},
     * with textures under Maps/v1/textures/v1. The names below must match the layout the SDK
     * writes, because moveMapFiles and getMoveableFilesSizeBytes rebuild these paths by hand.
     */
    public static final String DIRECTORY_NAME_V1 = "v1";
    private static final String DIRECTORY_NAME_TEXTURES = "textures";
    private static final String DIRECTORY_NAME_PACKAGE = "package";
    public static final String DIRECTORY_NAME_CACHE = "cache";
    public static final String DIRECTORY_NAME_SKMAPS = "SKMaps";
    public static final String DIRECTORY_NAME_MAP_RESOURCES = "MapResources";
    public static final String DIRECTORY_NAME_PREINSTALLED_MAPS = "PreinstalledMaps";
    public static final String DIRECTORY_NAME_TEMPORARY = "Temporary";
    public static final String DIRECTORY_NAME_LOGS = "Logs";
    public static final String DIRECTORY_NAME_MAPS = "Maps";
    public static final String DIRECTORY_NAME_META = "meta";
    public static final String DIRECTORY_NAME_MAP_DAY_STYLE = "daystyle/";
    private static final String FILE_NAME_MAP_DAY_STYLE = "daystyle.json";
    /**
     * Substrings searched for in downloaded component file names to pick the progress status for
     * each download in onDownloadOfflineMap.
     */
    private static final String MAP_COMPONENT_IDENTIFIER_OVERVIEW = "overview";
    private static final String MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE = "skm";
    private static final String MAP_COMPONENT_IDENTIFIER_TEXTURES = "txg";
    private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1 = "ngi";
    private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2 = "ngi.dat";

    public static final int TRACK_POLY_LINE_SIZE = 10;

    private File mRootDirInternal;
    private File mRootDirTarget;
    private File mMapResourcesDirectoryInternal;
    private File mMapResourcesDirectoryTarget;
    private File mTemporaryDirectory;
    private File mLogsDirectory;

    @Override
    public File getPreferredStorageDirectory() {
        return getPreferredStorageDirectoryStatic();
    }

    /**
     * Falls back to the default external files folder when no path is stored, or when the stored
     * folder is missing, unreadable or unwritable. Callers therefore get a usable folder even
     * after the user's storage has gone away.
     */
    public static File getActualStorageDirectory() {
        File preferredStorageDirectoryStatic = getPreferredStorageDirectoryStatic();
        if (preferredStorageDirectoryStatic == null || !preferredStorageDirectoryStatic.exists() || !preferredStorageDirectoryStatic.canRead() || !preferredStorageDirectoryStatic.canWrite()) {
            return StorageManager.getInstance().getDefaultExternalFilesDir();
        } else {
            return preferredStorageDirectoryStatic;
        }
    }

    @Nullable
    private static File getPreferredStorageDirectoryStatic() {
        String mapStoragePath = UserSharedPreferences.get().getMapStoragePath();
        // An empty stored path means no choice has been made and gives null.
        return !mapStoragePath.isEmpty() ? new File(mapStoragePath) : null;
    }

    @Override
    public void onLibraryInitialized(boolean isSuccessful) {
        // Cleared before the destroyed check so that the onDestroy call below does not return
        // early again. If the provider was destroyed during initialization, that call finishes the
        // SDK teardown that was skipped then.
        mSkMapsInitializing = false;
        if (isDestroyed()) {
            onDestroy();
            return;
        }

        if (isSuccessful) {
            // The SDK starts with its configured maps path. Here the actual storage folder is
            // registered, reusing its ID if known, and made current. A refusal is only logged, and
            // the provider is still marked initialized.
            final int pathId = addStoragePathIfNeeded(getActualStorageDirectory());
            //alert SKMaps of changed storage path
            if (!new SKStorageManager().changeStoragePath(pathId)) {
                TwLog.w(getClass(), "Could not switch storage to new path with ID: " + pathId);
            }
            setInitialized();
        }
    }

    @Override
    protected MapProviderFactory.MapProviderName getProviderName() {
        return MapProviderFactory.MapProviderName.SKOBBLER;
    }

    /**
     * Derives every folder field from the internal files folder and from
     * getActualStorageDirectory, then creates the ones that are missing. Existing folders are
     * kept. Any folder that cannot be created throws IllegalStateException. It runs on initialize,
     * after a storage move and after all map data is deleted, so the fields always follow the
     * current storage preference.
     */
    private void createDirectories() {
        mRootDirInternal = new File(getInternalFilesDirectory(), DIRECTORY_NAME_SKMAPS);
        mRootDirTarget = new File(getActualStorageDirectory(), DIRECTORY_NAME_SKMAPS);
        mMapResourcesDirectoryInternal = new File(mRootDirInternal, DIRECTORY_NAME_MAP_RESOURCES);
        mMapResourcesDirectoryTarget = new File(mRootDirTarget, DIRECTORY_NAME_MAP_RESOURCES);
        mTemporaryDirectory = new File(mRootDirTarget, DIRECTORY_NAME_TEMPORARY);
        mLogsDirectory = new File(mRootDirInternal, DIRECTORY_NAME_LOGS);
        if (!mMapResourcesDirectoryInternal.exists() && !mMapResourcesDirectoryInternal.mkdirs()) {
            throw new IllegalStateException("Could not create internal map resources directory!");
        }
        if (!mMapResourcesDirectoryTarget.exists() && !mMapResourcesDirectoryTarget.mkdirs()) {
            throw new IllegalStateException("Could not create target map resources directory! " +
                    "Directory path: " + mMapResourcesDirectoryTarget + ". Parent exists = " + mRootDirTarget.exists() + ", canRead = " + mRootDirTarget.canRead() + ", canWrite = " + mRootDirTarget.canWrite());
        }
        if (!mTemporaryDirectory.exists() && !mTemporaryDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create temporary directory!");
        }
        if (!mLogsDirectory.exists() && !mLogsDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create logs directory directory!");
        }
    }


    @Override
    protected void onInitialize() {
        mAreMarkersVisible = true;
        mPaused = true;
        mNonTripItems = new LinkedHashSet<>();
        mTripItems = new LinkedHashSet<>();
        mTrackIdToLineMap = new HashMap<>();
        mIdToWayPointMap = new HashMap<>();
        mPoiIdToIconMap = new HashMap<>();
        mCurrentVisibleItems = new LinkedHashSet<>();
        mPreviousVisibleItems = new LinkedHashSet<>();
        //maps drawable ids to icon size
        mDrawableIdToIconSizeMap = new HashMap<>();
        //keeps track of all POIs pin icon views
        mIconIdToPoiIconViewMap = new HashMap<>();
        mIconSizeToPoiOffsetMap = new HashMap<>();
        mPinUuidToAnnotationId = new HashMap<>();
        mFacilities = new ArrayList<>();
        mTripsMap = new HashMap<>();
        mIdToTripItemsMap = new HashMap<>();
        mTripItemsToTripColorMap = new HashMap<>();

        createDirectories();
        final UserSharedPreferences userSharedPreferences = UserSharedPreferences.get();
        boolean reinitializeSDK = userSharedPreferences.shouldReloadSkobblerMapResources();
        if (SKMaps.getInstance().isSKMapsInitialized() && !reinitializeSDK) {
            SKLogging.enableLogs(true);
            setInitialized();
        } else {
            // A requested reload empties both resource folders before initialization, so the SDK
            // sets up its resources again. The preference is then updated so the reload is
            // recorded.
            if (reinitializeSDK) {
                StorageHelper.purgeDirectory(mMapResourcesDirectoryInternal);
                StorageHelper.purgeDirectory(mMapResourcesDirectoryTarget);
                userSharedPreferences.setSkobblerMapResourcesReloaded(true);
            }
            final SKMaps skMaps = SKMaps.getInstance();
            skMaps.setApiKey(getApplicationContext().getString(R.string.skmaps_api_key));
            SKMapViewStyle lightTheme = new SKMapViewStyle(
                    mMapResourcesDirectoryInternal.getPath() + File.separator + DIRECTORY_NAME_MAP_DAY_STYLE, FILE_NAME_MAP_DAY_STYLE);
            SKMapsInitSettings settings = new SKMapsInitSettings();
            //set the MapResources folder path
            settings.setMapResourcesPath(mMapResourcesDirectoryInternal.getAbsolutePath() + File.separator);
            //set the path of PreinstalledMaps folder
            settings.setPreinstalledMapsPath(mMapResourcesDirectoryInternal.getAbsolutePath() + File.separator + DIRECTORY_NAME_PREINSTALLED_MAPS + File.separator);
            //set the path of Maps folder
            settings.setMapsPath(mMapResourcesDirectoryTarget.getAbsolutePath() + File.separator + DIRECTORY_NAME_MAPS + File.separator);
            //set the current map view style
            settings.setCurrentMapViewStyle(lightTheme);
            //set the core dump folder path
            settings.setCoreDumpPath(mLogsDirectory.getPath());
            //enable console logs
            SKLogging.enableLogs(true);
            // Set before the call because the SDK reports back asynchronously, and a destroy in
            // between must not tear the SDK down mid-initialization.
            mSkMapsInitializing = true;
            skMaps.initializeSKMaps(AppState.getInstance(), this, settings);
        }
    }

    /**
     * Returns the entry in SKMaps/MapResources/Maps/v1 that sorts last under a US collator. Names compare as text.
     * When the directory is missing or empty, the skobbler_max_version string is returned.
     */
    public static String getActiveMapVersion() {
        final File mapVersionV1 = new File(getActualStorageDirectory().getAbsolutePath() + File.separator + DIRECTORY_NAME_SKMAPS + File.separator + DIRECTORY_NAME_MAP_RESOURCES + File.separator + DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator);
        if (!mapVersionV1.exists()) {
            return AppState.getInstance().getString(R.string.skobbler_max_version);
        }
        final List<String> mapVersions = Arrays.asList(mapVersionV1.list());
        // A US collator compares names as text, so "100" sorts before "99".
        Collections.sort(mapVersions, Collator.getInstance(Locale.US));
        return !mapVersions.isEmpty() ? mapVersions.get(mapVersions.size() - 1) : AppState.getInstance().getString(R.string.skobbler_max_version);
    }

    @Override
    protected synchronized void setInitialized() {
        super.setInitialized();
        SKPackage[] installedPackages = SKPackageManager.getInstance().getInstalledPackages();
        if (installedPackages != null) {
            for (SKPackage skp : installedPackages) {
                TwLog.v(getClass(), "Existing offline package: " + skp.getName());
            }
        }
    }

    @Override
    public boolean moveMapFiles(final File destination) {
        initializeIfNeeded();
        final String mapsVersion = getActiveMapVersion();
        final File mapsVersionDirectory = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1);
        final File mapsTargetLang = new File(mapsVersionDirectory, mapsVersion);
        // These listings are taken before the storage path changes, because createDirectories
        // later points mMapResourcesDirectoryTarget at the new root. listFiles gives null for a
        // missing folder, and the code below handles that case.
        final File[] oldCacheFiles = new File(mapsTargetLang, DIRECTORY_NAME_CACHE).listFiles();
        final File[] oldMetaFiles = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + mapsVersion + File.separator + DIRECTORY_NAME_META).listFiles();

        //save new path
        final UserSharedPreferences userSharedPreferences = UserSharedPreferences.get();
        // Stored before createDirectories because that method reads the folder through
        // getActualStorageDirectory, which reads this preference.
        userSharedPreferences.setMapStoragePath(destination.getAbsolutePath());

        //init new directory structure
        createDirectories();

        boolean error = false;

        //copy meta maps to new storage
        final File newMetaDirectory = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + mapsVersion + File.separator + DIRECTORY_NAME_META);
        if (oldMetaFiles != null) {
            for (File oldMetaFile : oldMetaFiles) {
                try {
                    StorageHelper.copyFile(oldMetaFile, new File(newMetaDirectory, oldMetaFile.getName()));
                } catch (IOException e) {
                    TwLog.e(getClass(), "Failed to copy meta file to new path: " + oldMetaFile);
                    error = true;
                    // On the first failed meta copy, the whole new meta folder is deleted and the
                    // loop stops. The error flag then skips the package move as well.
                    if (!StorageHelper.deleteFileOrDir(newMetaDirectory)) {
                        TwLog.e(getClass(), "Could not delete meta files in new path after incomplete copy!");
                    }
                    break;
                }
            }
        }

        //move map files to new path
        File[] oldPackageFiles = new File(mapsTargetLang, DIRECTORY_NAME_PACKAGE).listFiles();
        File[] oldTextureFiles = new File(mapsVersionDirectory, DIRECTORY_NAME_TEXTURES + File.separator + DIRECTORY_NAME_V1).listFiles();
        List<File> allMapFiles;
        // Joins whichever of the package and texture listings exist, so missing folders just
        // contribute nothing.
        if (oldPackageFiles != null && oldTextureFiles != null) {
            allMapFiles = CollectionUtils.join(oldPackageFiles, oldTextureFiles);
        } else if (oldPackageFiles != null) {
            allMapFiles = new ArrayList<>(Arrays.asList(oldPackageFiles));
        } else if (oldTextureFiles != null) {
            allMapFiles = new ArrayList<>(Arrays.asList(oldTextureFiles));
        } else {
            allMapFiles = new ArrayList<>();
        }

        // Groups files by the name before the first dot, so "123.skm" and "123.txg" land together
        // under "123". Folders and names without a dot get the empty key and are skipped below.
        final Map<String, List<File>> oldMapFilesGrouped = CollectionUtils.groupBy(allMapFiles, new KeySelector<File, String>() {
            @Override
            public String apply(File file) {
                final String fileName = file.getName();
                final int indexOfDot = fileName.indexOf(".");
                return !file.isDirectory() && indexOfDot != -1 ? fileName.substring(0, indexOfDot) : "";
            }
        });

        final SKPackageManager skPackageManager = SKPackageManager.getInstance();
        if (!error) {
            for (Map.Entry<String, List<File>> fileGroup : oldMapFilesGrouped.entrySet()) {
                if (fileGroup.getKey().isEmpty()) {
                    TwLog.w(getClass(), "Invalid Skobbler map package files found during move:\n" + StringUtils.join(fileGroup.getValue(), '\n'));
                    continue;
                }
                //copy all files to temporary directory
                for (File oldFile : fileGroup.getValue()) {
                    // A failed copy sets the error flag and stops copying this group.
                    try {
                        StorageHelper.copyFile(oldFile, new File(mTemporaryDirectory, oldFile.getName()));
                    } catch (IOException e) {
                        TwLog.e(getClass(), "Failed to copy map file: " + oldFile + ". Aborting partial copy.", e);
                        error = true;
                        break;
                    }
                }
                //uninstall package so we can delete its map files from the old destination
                if (!skPackageManager.deleteOfflinePackage(fileGroup.getKey())) {
                    TwLog.w(getClass(), "Failed to uninstall map packages in old destination: " + fileGroup.getKey());
                }
                //delete old files from old destination
                for (File oldFile : fileGroup.getValue()) {
                    if (oldFile.exists()) {
                        if (!oldFile.delete()) {
                            TwLog.w(getClass(), "Failed to delete map file in old destination: " + fileGroup.getKey());
                        }
                    }
                }
            }
        }

        // Clearing the entries makes the app treat every map as absent, so the user can download
        // again. A database failure here is only logged.
        if (error) {
            try {
                //mark all maps as not downloaded
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().deleteAll();
            } catch (Exception e) {
                TwLog.e(getClass(), "Failed to mark all maps as not downloaded after moving them to a new location failed!");
            }
        }

        // Package names for reinstalling are taken up to the last dot, e.g. "123.skm" gives "123".
        // Folders and dotless names map to the empty string, which the install loop skips. The set
        // collapses duplicates, so each package is installed once.
        final Set<String> mapPackagesToInstall = CollectionUtils.mapUniqueNotNull(allMapFiles, new Mapper<File, String>() {
            @Override
            public String apply(File file) {
                final String fileName = file.getName();
                final int lastIndexOfDot = fileName.lastIndexOf(".");
                return !file.isDirectory() && lastIndexOfDot != -1 ? fileName.substring(0, lastIndexOfDot) : "";
            }
        });

        //list all files we want to delete later
        List<File> oldFilesToDelete = new ArrayList<>();
        if (oldMetaFiles != null) {
            oldFilesToDelete.addAll(Arrays.asList(oldMetaFiles));
        }
        if (oldCacheFiles != null) {
            oldFilesToDelete.addAll(Arrays.asList(oldCacheFiles));
        }

        //signal SKMaps we changed the storage path
        boolean success;
        final int pathId = addStoragePathIfNeeded(destination);
        // The move counts as successful exactly when the SDK accepts the new path ID.
        if (!(success = new SKStorageManager().changeStoragePath(pathId))) {
            TwLog.e(getClass(), "Failed to change SKMaps storage path, SKStorageManager returned false for changeStoragePath with ID " + pathId);
        } else {
            //mark the path as persistent and valid target destination
            userSharedPreferences.setMapStoragePath(destination.getAbsolutePath());
            if (!error) {
                for (String mapName : mapPackagesToInstall) {
                    if (mapName.isEmpty()) {
                        continue;
                    }
                    // Installs from the temporary folder, where the copies were made. The returned
                    // status is only logged.
                    int installStatus = skPackageManager.addOfflinePackage(mTemporaryDirectory.getAbsolutePath(), mapName);
                    TwLog.i(getClass(), "Installing map package " + mapName + " at new storage location, status: " + installStatus);
                }
            }
        }
        //add  temporary map files to old files and delete them
        oldFilesToDelete.addAll(Arrays.asList(mTemporaryDirectory.listFiles()));
        for (File filesToDelete : oldFilesToDelete) {
            if (filesToDelete.exists()) {
                if (!filesToDelete.delete()) {
                    TwLog.e(getClass(), "Could not delete old file: " + filesToDelete);
                }
            }
        }
        return success;
    }

    /**
     * Adds a storage path for SKMaps if it has no existing ID.
     *
     * @param potentialStorageDir the storage path.
     * @return the SKMaps ID.
     */
    private int addStoragePathIfNeeded(File potentialStorageDir) {
        // The cache key is the plain root folder, while the SDK is given its
        // SKMaps/MapResources/Maps subfolder.
        String absolutePath = potentialStorageDir.getAbsolutePath();
        Integer id = storagePaths.get(absolutePath);
        if (id == null) {
            id = new SKStorageManager().addStoragePath(new File(absolutePath, DIRECTORY_NAME_SKMAPS + File.separator + DIRECTORY_NAME_MAP_RESOURCES + File.separator + DIRECTORY_NAME_MAPS)
                    .getAbsolutePath());
            storagePaths.put(absolutePath, id);
        }
        return id;
    }

    @Override
    protected void onDisplayMap(ViewGroup mapContainer, int mapDisplayOptions) {
        mapContainer.removeAllViews();
        durationFormatter = DurationFormatter.getDefault(getApplicationContext());
        // Both formatters are read later by onRouteCalculationCompleted, so a route label can only
        // be built after the map has been displayed.
        distanceFormatter = DecorationHelper.getDefaultDistanceFormatter();

        final LayoutInflater inflater = LayoutInflater.from(mapContainer.getContext());
        inflater.inflate(R.layout.skobbler_map, mapContainer, true);

        mSkMapViewHolder = (SKMapViewHolder) getMapContainer().findViewById(R.id.MapActivity_SkobblerMapView);
        mSkMapViewHolder.setMapSurfaceListener(this);

        mMapScaleView = mSkMapViewHolder.getScaleView();
        mSkMapViewHolder.setScaleViewEnabled(false);

        // The holder is resumed right away so the surface starts rendering, independent of the
        // provider's mPaused flag.
        mSkMapViewHolder.onResume();

        final int firstLevelTextColor = ContextCompat.getColor(getApplicationContext(), R.color.FirstLevelText);
        final int foregroundTextColor = ContextCompat.getColor(getApplicationContext(), R.color.ForegroundText);

        final int x = MAP_SCALE_VIEW_PADDING_X;
        final int y = MAP_SCALE_VIEW_PADDING_Y;
        final int horizontalAlignment = 9;
        final int verticalAlignment = 12;

        // Kilometers are set first. enableMapScaleIndicator and onSetDistanceUnit switch to the
        // user's unit later.
        mMapScaleView.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS);
        mMapScaleView.setDarkerColor(firstLevelTextColor);
        mMapScaleView.setLighterColor(foregroundTextColor);
        mMapScaleView.setTextColor(firstLevelTextColor);
        mMapScaleView.setFadeOutEnabled(false);
        mSkMapViewHolder.setScaleViewPosition(x, y, horizontalAlignment, verticalAlignment);
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            removeAllMapOverlays();
            mMapView = null;
        }
        mRouteTimeLabel = null;
        mRouteTimeAnnotation = null;
        mNonTripItems = null;
        mCurrentVisibleItems = null;
        mTrackIdToLineMap = null;
        mIdToWayPointMap = null;
        mPoiIdToIconMap = null;
        mPreviousVisibleItems = null;
        mDrawableIdToIconSizeMap = null;
        mIconIdToPoiIconViewMap = null;
        mIconSizeToPoiOffsetMap = null;
        mFacilities = null;
        mTripsMap = null;
        mIdToTripItemsMap = null;
        mTripItemsToTripColorMap = null;
        mPinUuidToAnnotationId = null;

        if (mSkMapsInitializing) {
            return;
        }
        //destroy SKMaps
        try {
            final SKMaps skMaps = SKMaps.getInstance();
            skMaps.destroySKMaps();
            skMaps.finalizeLibrary();
        } catch (NoSuchMethodError e) {
            TwLog.w(getClass(), "Skobbler SDK could not find a native method!", e);
        }
        // Cleared after teardown so storage folders are registered again with the next SDK
        // instance.
        storagePaths.clear();
    }

    @Override
    public void onPause() {
        if (mSkMapViewHolder != null) {
            mSkMapViewHolder.onPause();
        }
        mPaused = true;
    }

    @Override
    public void onResume() {
        if (mSkMapViewHolder != null) {
            mSkMapViewHolder.onResume();
        }
        mPaused = false;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public boolean isAnimating() {
        return mAnimating;
    }

    @Override
    public void setPois(List<GuideLocation> pois, boolean resetZoom) {
        LinkedHashSet<TwAnnotation> previousPoiItems = new LinkedHashSet<>(CollectionUtils.filter(mCurrentVisibleItems, new Predicate<TwAnnotation>() {
            @Override
            public boolean apply(TwAnnotation twAnnotation) {
                return getAnnotationType(twAnnotation) == AnnotationType.POI && !mTripItems.contains(twAnnotation);
            }
        }));
        LinkedHashSet<TwAnnotation> newPoiItems = new LinkedHashSet<>();

        for (GuideLocation poi : pois) {
            if (poi.hasValidCoordinates()) {
                final int id = poi.getLocationId();
                TwAnnotation mapPoi = new TwAnnotation(id);
                mapPoi.setLocation(new SKCoordinate(poi.getLatitude(), poi.getLongitude()));
                mapPoi.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
                final MapIcon targetDrawable = MapIcon.getForLocationType(poi.getLocationTypeLabel());
                // Keeps the highlight on a POI that is selected while the list is rebuilt.
                final boolean isHighlighted = mSelectedItem != null && id == mSelectedItem.getUniqueID();
                decorateAnnotation(targetDrawable, mapPoi, isHighlighted);
                mPoiIdToIconMap.put(mapPoi.getUniqueID(), targetDrawable);
                mNonTripItems.add(mapPoi);
                // Bounds only grow here. They shrink only through resetMinMaxCoordinates.
                updateMinMaxCoordinates(mapPoi.getLocation());
                newPoiItems.add(mapPoi);
            } else {
                TwLog.i(getClass(), "Skipping location " + poi + " with invalid coordinates");
                continue;
            }
        }

        mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);
        mCurrentVisibleItems.removeAll(previousPoiItems);
        mCurrentVisibleItems.addAll(newPoiItems);

        updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
    }

    @Nullable
    private TwAnnotation showPoiOnMap(@NonNull GuideLocation poi, boolean isFromTrip) {
        if (poi.hasValidCoordinates()) {
            final int poiId = poi.getLocationId();
            TwAnnotation mapPoi = new TwAnnotation(poiId);
            mapPoi.setLocation(new SKCoordinate(poi.getLatitude(), poi.getLongitude()));
            mapPoi.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
            final MapIcon targetDrawable = MapIcon.getForLocationType(poi.getLocationTypeLabel());
            final boolean highlight = mSelectedItem != null && mSelectedItem.getUniqueID() == poiId;
            decorateAnnotation(targetDrawable, mapPoi, highlight);
            mPoiIdToIconMap.put(mapPoi.getUniqueID(), targetDrawable);
            if (!isFromTrip) {
                mNonTripItems.add(mapPoi);
            }
            updateMinMaxCoordinates(mapPoi.getLocation());

            mCurrentVisibleItems.add(mapPoi);
            if (mAreMarkersVisible) {
                mMapView.addAnnotation(mapPoi, ANIMATION_NONE);
            }
            return mapPoi;
        } else {
            TwLog.i(getClass(), "Skipping location " + poi + " with invalid coordinates");
            return null;
        }
    }

    /**
     * Extreme starting values make the first coordinate become both minimum and maximum. Until one
     * arrives, the box is inverted.
     */
    private void resetMinMaxCoordinates() {
        mMinLatitude = Double.MAX_VALUE;
        mMaxLatitude = -Double.MAX_VALUE;
        mMinLongitude = Double.MAX_VALUE;
        mMaxLongitude = -Double.MAX_VALUE;
    }

    @Override
    public void setFacilities(final List<Facility> facilities) {
        LinkedHashSet<TwAnnotation> previousFacilityItems = new LinkedHashSet<>(CollectionUtils.filter(mCurrentVisibleItems, new Predicate<TwAnnotation>() {
            @Override
            public boolean apply(TwAnnotation twAnnotation) {
                return getAnnotationType(twAnnotation) == AnnotationType.FACILITY;
            }
        }));
        LinkedHashSet<TwAnnotation> newFacilityItems = new LinkedHashSet<>();

        mFacilities.clear();

        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.get(i);
            if (facility.hasValidCoordinates()) {
                int id = facility.getId() + OFFSET_ID_FACILITY;
                TwAnnotation annotation = new TwAnnotation(id);
                annotation.setLocation(new SKCoordinate(facility.getLatitude(), facility.getLongitude()));
                decorateAnnotation(MapIcon.getForFacilityType(facility.getFacilityType(LanguageManager.getInstance().getAppLanguage())), annotation, mSelectedItem != null && id == mSelectedItem.getUniqueID());
                annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
                updateMinMaxCoordinates(annotation.getLocation());
                newFacilityItems.add(annotation);
                if (mAreMarkersVisible) {
                    mMapView.addAnnotation(annotation, ANIMATION_NONE);
                }
                mFacilities.add(facility);
                mNonTripItems.add(annotation);
            } else {
                TwLog.i(getClass(), "Skipping facility " + facility + " with invalid coordinates");
                continue;
            }
        }
        mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);
        mCurrentVisibleItems.removeAll(previousFacilityItems);
        mCurrentVisibleItems.addAll(newFacilityItems);
        updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
    }

    @Override
    public void setReachRange(double rangeMeters) {
        // Without a center the reach area follows the user's location.
        setReachRange(rangeMeters, null);
    }

    @Override
    public void setReachRange(double rangeMeters, @Nullable Location center) {
        mRealReachReference = center;
        mRealReachRange = rangeMeters;
        updateRealReachDisplay();
    }

    /**
     * A range of zero or less clears the area and forgets the settings. Otherwise a walking-mode
     * area in meters is drawn around the fixed reference, or around the last user location when
     * there is none. That location must already be known in that case. For example, 1500 gives a
     * 1500 m pedestrian reach.
     */
    private void updateRealReachDisplay() {
        if (mRealReachRange <= 0) {
            mLastRealReachSettings = null;
            mMapView.clearRealReachDisplay();
            return;
        }
        mLastRealReachSettings = new SKRealReachSettings();
        SKCoordinate center = mRealReachReference != null ? new SKCoordinate(mRealReachReference.getLatitude(), mRealReachReference.getLongitude()) :
                new SKCoordinate(mCurrentUserLocation.getLatitude(), mCurrentUserLocation.getLongitude());
        mLastRealReachSettings.setLocation(center);
        mLastRealReachSettings.setMeasurementUnit(SKRealReachSettings.SKRealReachMeasurementUnit.METER);
        mLastRealReachSettings.setRange((float) mRealReachRange);
        mLastRealReachSettings.setTransportMode(SKRealReachSettings.SKRealReachVehicleType.PEDESTRIAN);

        mMapView.displayRealReachWithSettings(mLastRealReachSettings);
    }

    /**
     * Reads the kind back from the ID range, testing the two fixed unsaved IDs first and then the
     * thresholds from highest to lowest. For example, 1000500007 is below the custom-pin offset
     * but not below the facility offset, so it is FACILITY, and 42 is POI.
     */
    private AnnotationType getAnnotationType(SKAnnotation pin) {
        int annotationId = pin.getUniqueID();
        AnnotationType type;
        if (annotationId == ANNOTATION_ID_UNSAVED_ADDRESS_PIN) {
            type = AnnotationType.UNSAVED_ADDRESS_PIN;
        } else if (annotationId == ANNOTATION_ID_UNSAVED_DROPPED_PIN) {
            type = AnnotationType.UNSAVED_DROPPED_PIN;
        } else if (annotationId >= OFFSET_ID_CUSTOM_PIN) {
            type = AnnotationType.CUSTOM_PIN;
        } else if (annotationId >= OFFSET_ID_FACILITY) {
            type = AnnotationType.FACILITY;
        } else if (annotationId >= OFFSET_ID_WAY_POINT) {
            type = AnnotationType.WAY_POINT;
        } else {
            type = AnnotationType.POI;
        }
        return type;
    }

    private void updateMinMaxCoordinates(SKCoordinate coordinate) {
        double latitude = coordinate.getLatitude();
        double longitude = coordinate.getLongitude();
        mMinLatitude = Math.min(mMinLatitude, latitude);
        mMaxLatitude = Math.max(mMaxLatitude, latitude);
        mMinLongitude = Math.min(mMinLongitude, longitude);
        mMaxLongitude = Math.max(mMaxLongitude, longitude);
    }

    @Override
    public void setWayPoints(List<MapWayPoint> wayPoints) {
        mIdToWayPointMap.clear();
        for (int i = 0; i < wayPoints.size(); i++) {
            MapWayPoint wayPoint = wayPoints.get(i);
            int id = i + OFFSET_ID_WAY_POINT;
            TwLog.d(getClass(), "SkobblerMapProvider, generating  waypoint id: " + id);
            TwAnnotation mapPoi = new TwAnnotation(id);
            mapPoi.getLocation().setLatitude(wayPoint.getLatitude());
            mapPoi.getLocation().setLongitude(wayPoint.getLongitude());
            mapPoi.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
            mNonTripItems.add(mapPoi);
            mIdToWayPointMap.put(id, wayPoint);
            updateMinMaxCoordinates(mapPoi.getLocation());
            decorateAnnotation(MapIcon.WAY_POINT, mapPoi, false);
            if (mAreMarkersVisible) {
                mMapView.addAnnotation(mapPoi, ANIMATION_NONE);
            }
        }
    }

    @Override
    public void setTracks(List<MapTrack> tracks) {
        int trackId = 0;
        for (MapTrack track : tracks) {
            final SKPolyline skPolyline = new SKPolyline();
            final List<SKCoordinate> nodes = new ArrayList<>();
            for (MapPoint point : track.getPoints()) {
                nodes.add(pointToCoordinate(point));
            }
            skPolyline.setNodes(nodes);
            int trackColor = track.getTrackColor();
            float alpha = (float) Color.alpha(trackColor) / 255;
            final float[] color = {(float) Color.red(trackColor) / 255, (float) Color.green(trackColor) / 255,
                    (float) Color.blue(trackColor) / 255, alpha};
            skPolyline.setColor(color);
            skPolyline.setOutlineColor(color);
            skPolyline.setLineSize(TRACK_POLY_LINE_SIZE);
            skPolyline.setIdentifier(trackId);
            mMapView.addPolyline(skPolyline);
            mTrackIdToLineMap.put(trackId, skPolyline);
            trackId++;
        }
    }

    private SKCoordinate pointToCoordinate(MapPoint point) {
        return new SKCoordinate(point.getLatitude(), point.getLongitude());
    }

    private SKCoordinate locationToCoordinate(Location location) {
        return new SKCoordinate(location.getLatitude(), location.getLongitude());
    }

    @Override
    public boolean setSelectedFacility(final Facility newlySelectedFacility) {
        // Only a facility in mFacilities can be selected; its ID plus OFFSET_ID_FACILITY is its
        // annotation ID.
        final int index = mFacilities.indexOf(newlySelectedFacility);
        // selectAnnotation still has to find the annotation among the visible items or as the
        // current selection.
        return index >= 0 && selectAnnotation(newlySelectedFacility.getId() + OFFSET_ID_FACILITY);
    }

    @Override
    public boolean setSelectedPoi(int poiId) {
        return poiId >= 0 && selectAnnotation(poiId);
    }

    @Override
    public boolean setSelectedTripItem(PlaceListItem item) {
        final Integer annotationId = getAnnotationIdFromTripItem(item);
        if (annotationId != null) {
            selectAnnotation(annotationId);
            return true;
        }
        return false;
    }

    /**
     * Selecting the item that is already selected runs the tap path again, which notifies the
     * listener again. Otherwise the visible items are searched by ID. Selection goes through
     * onAnnotationSelected, so the listener decides whether the item latches.
     */
    private boolean selectAnnotation(final int annotationId) {
        if (mSelectedItem != null && mSelectedItem.getUniqueID() == annotationId) {
            onAnnotationSelected(mSelectedItem);
            return true;
        } else {
            for (TwAnnotation item : mCurrentVisibleItems) {
                if (item.getUniqueID() == annotationId) {
                    onAnnotationSelected(item);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void zoomOutToFitLocation(final Location locationToInclude, boolean animated) {
        SKCoordinate coordinate = new SKCoordinate(locationToInclude.getLatitude(), locationToInclude.getLongitude());
        float zoomLevel = getCurrentZoomLevel();

        final SKCoordinateRegion region = new SKCoordinateRegion(mMapView.getMapCenter(), getCurrentZoomLevel());
        SKBoundingBox boundingBox = mMapView.getBoundingBoxForRegion(region);
        while (!isCoordinateInsideBoundingBox(coordinate, boundingBox)) {
            zoomLevel -= 0.2f;
            region.setZoomLevel(zoomLevel);
            boundingBox = mMapView.getBoundingBoxForRegion(region);
        }
        float zoomLevelMargin = 0.5f;
        float finalZoomLevel = zoomLevel - zoomLevelMargin;
        setZoomLevel(finalZoomLevel, animated);
    }

    @Override
    public void showRoute(Location start, Location destination, TransportType transportType) {
        showRoute(Arrays.asList(start, destination), transportType, false);
    }

    @Override
    public void showRoute(List<Location> locations, TransportType transportType, boolean computeReturnRoute) {
        List<Location> mutableLocations = new ArrayList<>(locations);
        SKRouteManager routeManager = SKRouteManager.getInstance();
        routeManager.setRouteListener(this);
        // The old route and cached routes are cleared first, so only the new calculation is shown.
        routeManager.clearCurrentRoute();
        routeManager.clearAllRoutesFromCache();
        SKRouteSettings route = new SKRouteSettings();

        Location start = mutableLocations.remove(0);
        Location destination;
        if (computeReturnRoute) {
            destination = start;
        } else {
            destination = mutableLocations.remove(mutableLocations.size() - 1);
        }

        route.setDestinationCoordinate(new SKCoordinate(destination.getLatitude(), destination.getLongitude()));
        route.setStartCoordinate(new SKCoordinate(start.getLatitude(), start.getLongitude()));
        if (!mutableLocations.isEmpty()) {
            final List<SKViaPoint> viaPoints = new ArrayList<>();
            final int size = mutableLocations.size();
            for (int i = 0; i < size; i++) {
                viaPoints.add(new SKViaPoint(i + 1, locationToCoordinate(mutableLocations.get(i))));
            }
            route.setViaPoints(viaPoints);
        }
        // Transport types that getRouteMode does not list give a null mode.
        route.setRouteMode(getRouteMode(transportType));
        route.setMaximumReturnedRoutes(1);
        TwLog.i(getClass(), "Route calculation started...");
        routeCalculationStart = System.currentTimeMillis();
        routeManager.calculateRoute(route);
    }

    @Override
    public void dismissCurrentRoute(boolean manually) {
        SKRouteManager.getInstance().clearCurrentRoute();
        if (mMapView != null && mRouteTimeAnnotation != null) {
            mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
        }
        mRouteTimeAnnotation = null;
        if (mDisplayedRouteId == 0) {
            return;
        }
        final int dismissedRouteId = mDisplayedRouteId;
        mDisplayedRouteId = 0;
        notifyListenerRouteDismissed(dismissedRouteId, manually);
    }

    @Override
    public void setTrips(Map<PlaceList, List<PlaceListItem>> tripsItemsMap) {
        if (tripsItemsMap == null) {
            tripsItemsMap = Collections.emptyMap();
        }
        LinkedHashSet<TwAnnotation> previousTripItems = new LinkedHashSet<>(mTripItems);
        Set<PlaceList> trips = tripsItemsMap.keySet();
        LinkedHashSet<TwAnnotation> newTripItems = new LinkedHashSet<>();
        for (PlaceList trip : trips) {
            List<PlaceListItem> tripItems = tripsItemsMap.get(trip);

            for (final PlaceListItem tripItem : tripItems) {
                TwAnnotation item = addTripItem(tripItem, trip);
                if (item != null) {
                    newTripItems.add(item);
                    // Membership is by ID, so a trip POI matches the plain POI with the same
                    // location ID.
                    if (mNonTripItems.contains(item)) {
                        mNonTripItems.remove(item);
                        mMapView.updateAnnotation(item);
                    }
                }
            }
        }
        // Items from the previous trip set that were not rebuilt this time.
        LinkedHashSet<TwAnnotation> oldTripItems = new LinkedHashSet<>(previousTripItems);
        oldTripItems.removeAll(newTripItems);
        mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);
        for (TwAnnotation twAnnotation : oldTripItems) {
            int uniqueID = twAnnotation.getUniqueID();
            mTripItems.remove(twAnnotation);
            mIdToTripItemsMap.remove(uniqueID);
            mTripItemsToTripColorMap.remove(uniqueID);
            mTripsMap.remove(uniqueID);
            // Compared by identity with the selection, so only the exact selected instance is kept
            // on the map.
            if (twAnnotation != mSelectedItem) {
                mCurrentVisibleItems.remove(twAnnotation);
            }
        }
        mCurrentVisibleItems.addAll(newTripItems);
        updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
    }

    /**
     * Trip items that are neither locations nor pins give null, and setTrips skips them.
     */
    private TwAnnotation addTripItem(PlaceListItem tripItem, PlaceList tripList) {
        TwAnnotation annotation;
        switch (tripItem.getType()) {
            case GARSAVEX_LOCATION:
                annotation = showPoiFromTrip(tripItem, tripList);
                break;
            case PIN:
                annotation = showPinFromTrip(tripItem, tripList);
                break;
            default:
                annotation = null;
        }
        return annotation;
    }


    @Override
    public void addPoi(GuideLocation poi) {
        // Passing true keeps the POI out of mNonTripItems, but it is still added to the visible
        // set and directly to the surface.
        showPoiOnMap(poi, true);
    }

    @Override
    public void dropPin(double latitude, double longitude) {
        updateSelectedItem(null);
        mMapView.deleteAnnotation(ANNOTATION_ID_UNSAVED_DROPPED_PIN);
        final TwAnnotation unsavedPin = new TwAnnotation(ANNOTATION_ID_UNSAVED_DROPPED_PIN);
        final MapIcon icon = MapIcon.CUSTOM_PIN_0;
        unsavedPin.setLocation(new SKCoordinate(latitude, longitude));
        decorateAnnotation(icon, unsavedPin, true);
        mMapView.addAnnotation(unsavedPin, SKAnimationSettings.ANIMATION_PIN_DROP);
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && mMapView != null) {
                    updateSelectedItem(unsavedPin);
                }
            }
        }, DROP_PIN_BRING_TO_FRONT_DELAY);
    }

    @Override
    public void clearHighlightedItem() {
        updateSelectedItem(null);
    }

    @Override
    public void updateVisiblePois() {
        onMapRegionChanged(mMapView.getCurrentMapRegion());
    }

    /**
     * The pin keeps the ID stored for its UUID, or takes the next counter value, so the first new
     * pin gets 1001000001. The trip color is recorded before decorating because decorateAnnotation
     * reads it for the tint. Each set entry is removed before being added, because add keeps an
     * equal old element and the new instance with fresh decoration must replace it.
     */
    private TwAnnotation showPinFromTrip(@NonNull PlaceListItem item, @NonNull PlaceList trip) {
        final UUID uuid = item.getPlaceListItemId();
        Integer annotationId = mPinUuidToAnnotationId.get(item.getPlaceListItemId());
        if (annotationId == null) {
            annotationId = ++mLastCustomPinId + OFFSET_ID_CUSTOM_PIN;
            mPinUuidToAnnotationId.put(uuid, annotationId);
        }

        TwLog.d(getClass(), "SkobblerMapProvider, generating pin id: " + annotationId);
        TwAnnotation mapPoi = new TwAnnotation(annotationId);
        mTripItemsToTripColorMap.remove(annotationId);
        mTripItemsToTripColorMap.put(annotationId, trip.getColor());

        mapPoi.getLocation().setLatitude(item.getDoubleData(PlaceListItemDataType.LATITUDE));
        mapPoi.getLocation().setLongitude(item.getDoubleData(PlaceListItemDataType.LONGITUDE));
        mapPoi.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
        updateMinMaxCoordinates(mapPoi.getLocation());

        final boolean isSelected = mSelectedItem != null && mSelectedItem.getUniqueID() == annotationId;
        decorateAnnotation(getMapIconForCustomPin(item), mapPoi, isSelected);

        if (mAreMarkersVisible) {
            mMapView.addAnnotation(mapPoi, ANIMATION_NONE);
        }
        mTripsMap.remove(annotationId);
        mTripsMap.put(annotationId, trip);
        mIdToTripItemsMap.remove(annotationId);
        mIdToTripItemsMap.put(annotationId, item);
        mTripItems.remove(mapPoi);
        mTripItems.add(mapPoi);
        mCurrentVisibleItems.remove(mapPoi);
        mCurrentVisibleItems.add(mapPoi);
        return mapPoi;
    }

    private MapIcon getMapIconForCustomPin(@NonNull PlaceListItem item) {
        final Integer pinTypeId = item.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
        // A pin without a stored type ID uses pin type 0.
        return MapIcon.getForCustomPin(PlaceItemPinType.getById(pinTypeId == null ? 0 : pinTypeId));
    }

    @Nullable
    private TwAnnotation showPoiFromTrip(@NonNull PlaceListItem item, @NonNull PlaceList trip) {
        final int locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
        GuideLocation loc = new GuideLocation(item.getStringData(PlaceListItemDataType.NAME), locationId, item.getIntData(PlaceListItemDataType.GUIDE_ID), LanguageManager.getInstance().getAppLanguage(),
                item.getDoubleData(PlaceListItemDataType.LATITUDE).floatValue(), item.getDoubleData(PlaceListItemDataType.LONGITUDE).floatValue());
        if (loc.hasValidCoordinates()) {
            loc.setCategorySubId(item.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID));
            loc.setLocationId(item.getIntData(PlaceListItemDataType.LOCATION_ID));
            mTripItemsToTripColorMap.remove(locationId);
            mTripItemsToTripColorMap.put(locationId, trip.getColor());
            mTripsMap.remove(locationId);
            mTripsMap.put(locationId, trip);
            mIdToTripItemsMap.remove(locationId);
            mIdToTripItemsMap.put(locationId, item);
            TwAnnotation annotation = showPoiOnMap(loc, true);
            mTripItems.add(annotation);
            return annotation;
        }
        return null;
    }

    /**
     * Maps each transport type to the SDK mode of the same name, except CAR_EFFICIENT, which maps
     * to EFFICIENT. Any other value gives null.
     */
    private SKRouteSettings.SKRouteMode getRouteMode(TransportType transportType) {
        SKRouteSettings.SKRouteMode routeMode;
        switch (transportType) {
            case CAR_SHORTEST:
                routeMode = SKRouteSettings.SKRouteMode.CAR_SHORTEST;
                break;
            case CAR_FASTEST:
                routeMode = SKRouteSettings.SKRouteMode.CAR_FASTEST;
                break;
            case CAR_EFFICIENT:
                routeMode = SKRouteSettings.SKRouteMode.EFFICIENT;
                break;
            case PEDESTRIAN:
                routeMode = SKRouteSettings.SKRouteMode.PEDESTRIAN;
                break;
            case BICYCLE_FASTEST:
                routeMode = SKRouteSettings.SKRouteMode.BICYCLE_FASTEST;
                break;
            case BICYCLE_SHORTEST:
                routeMode = SKRouteSettings.SKRouteMode.BICYCLE_SHORTEST;
                break;
            case BICYCLE_QUIETEST:
                routeMode = SKRouteSettings.SKRouteMode.BICYCLE_QUIETEST;
                break;
            default:
                routeMode = null;
                break;
        }
        return routeMode;
    }

    /**
     * Strict comparisons mean a point lying exactly on an edge counts as outside.
     */
    private boolean isCoordinateInsideBoundingBox(SKCoordinate coordinate, SKBoundingBox boundingBox) {
        SKCoordinate southEastCorner = boundingBox.getBottomRight();
        SKCoordinate northWestCorner = boundingBox.getTopLeft();

        double south = southEastCorner.getLatitude();
        double north = northWestCorner.getLatitude();

        double west = northWestCorner.getLongitude();
        double east = southEastCorner.getLongitude();
        return south < coordinate.getLatitude() && north > coordinate.getLatitude() && west < coordinate.getLongitude() && east > coordinate.getLongitude();
    }


    @SuppressLint("InflateParams")
    private void decorateAnnotation(MapIcon icon, @NonNull SKAnnotation annotation, boolean isHighlighted) {
        if (getResources() == null) {
            TwLog.w(getClass(), "Resources are null, aborting decoration!");
            return;
        }

        if (icon == null) {
            TwLog.e(getClass(), "Invalid drawable annotation icon aborting decoration!");
            return;
        }

        final Integer annotationId = annotation.getUniqueID();
        // Two POIs with the same icon share one key, while two way points with the same icon get
        // separate keys.
        final int cachingId = icon == MapIcon.WAY_POINT ? annotationId : icon.ordinal();
        SKAnnotationView annotationView = new SKAnnotationView();
        View poiIconView = mIconIdToPoiIconViewMap.get(cachingId);
        Integer drawableSize = mDrawableIdToIconSizeMap.get(cachingId);
        SKScreenPoint offset = null;
        if (drawableSize != null) {
            offset = mIconSizeToPoiOffsetMap.get(drawableSize);
        }
        Integer tripColor = mTripItemsToTripColorMap.get(annotationId);
        if (poiIconView == null || (tripColor != null && !isHighlighted)) { //if the pin is part of a trip and we're not selected, don't put it in the cache
            final LayoutInflater inflater = getInflater();
            poiIconView = inflater.inflate(R.layout.map_poi_icon, null);

            ImageView backgroundShape = (ImageView) poiIconView.findViewById(R.id.map_pin_icon_background_shape);
            ImageView mainShape = (ImageView) poiIconView.findViewById(R.id.map_pin_icon_main_shape);

            backgroundShape.setImageResource(icon.getBackgroundShapeResId());
            mainShape.setImageResource(icon.getIconResId());
            // The width is measured once per caching key, and later inflations reuse the stored
            // size.
            if (drawableSize == null) {
                drawableSize = mainShape.getDrawable().getIntrinsicWidth();
                mDrawableIdToIconSizeMap.put(cachingId, drawableSize);
            }

            if (tripColor == null || isHighlighted) {
                mIconIdToPoiIconViewMap.put(cachingId, poiIconView);
            }
        }

        final int targetBackgroundColor;

        // An unhighlighted way point takes its own color, looked up by icon name. Every other
        // case, including a highlighted way point, uses the shared normal or highlight background.
        if (getAnnotationType(annotation) == AnnotationType.WAY_POINT && !isHighlighted) {
            targetBackgroundColor = ContextCompat.getColor(getApplicationContext(), getBackgroundColorResIdWayPoint(annotation));
        } else {
            targetBackgroundColor = ContextCompat.getColor(getApplicationContext(), MapIcon.getBackgroundColorResId(isHighlighted));
        }

        final int targetMainTintColor;
        // The trip color wins only when the item is not highlighted, so a selected trip item looks
        // like any other selected marker.
        if (!isHighlighted && tripColor != null) {
            targetMainTintColor = tripColor;
        } else {
            targetMainTintColor = ContextCompat.getColor(getApplicationContext(), icon.getDefaultIconColorResId(isHighlighted));
        }

        updateAnnotationTint(targetBackgroundColor, targetMainTintColor, poiIconView);
        // The reuse identifier includes both colors, so views with different tints never share an
        // identifier.
        annotationView.setReuseIdentifierWithId(icon.name() + ":" + targetMainTintColor + ":" + targetBackgroundColor);

        // An icon 48 px wide gets the offset (0, 24), cached for every icon of that width.
        if (offset == null && drawableSize != null) {
            offset = new SKScreenPoint(0, drawableSize / 2);
            mIconSizeToPoiOffsetMap.put(drawableSize, offset);
        }
        annotationView.setView(poiIconView);
        annotation.setAnnotationView(annotationView);
        annotation.setOffset(offset);
    }



    /**
     * Returns way_point_default when the way point is unknown or its icon name matches no color
     * resource.
     */
    private int getBackgroundColorResIdWayPoint(SKAnnotation annotation) {
        final MapWayPoint mapWayPoint = mIdToWayPointMap.get(annotation.getUniqueID());
        return mapWayPoint == null ? R.color.way_point_default : ViewHelper.getColorIdByName(getResources(), mapWayPoint.getIconName(), R.color.way_point_default);
    }

    /**
     * A color of -1, which is also the int value of opaque white, clears the filter instead of
     * applying one.
     */
    private void updateAnnotationTint(int backgroundColor, int mainColor, View poiIconView) {
        TwLog.d(getClass(), "currentColors " + backgroundColor + "; main tint: " + mainColor);
        ImageView backgroundShape = (ImageView) poiIconView.findViewById(R.id.map_pin_icon_background_shape);
        ImageView mainShape = (ImageView) poiIconView.findViewById(R.id.map_pin_icon_main_shape);
        if (backgroundColor == -1) {
            backgroundShape.setColorFilter(null);
        } else {
            backgroundShape.setColorFilter(backgroundColor);
        }
        if (mainColor == -1) {
            mainShape.setColorFilter(null);
        } else {
            mainShape.setColorFilter(mainColor);
        }
    }

    @Override
    public void showPlaceSearchResult(PlaceSearchResult result, MapIcon drawable) {
        mCurrentSearchItem = result;
        mCurrentSearchItemIcon = drawable;
        updateSelectedItem(null);
        mMapView.deleteAnnotation(ANNOTATION_ID_UNSAVED_ADDRESS_PIN);
        final TwAnnotation unsavedAddressPin = new TwAnnotation(ANNOTATION_ID_UNSAVED_ADDRESS_PIN);
        unsavedAddressPin.setLocation(new SKCoordinate(result.getLatitude(), result.getLongitude()));
        decorateAnnotation(drawable, unsavedAddressPin, true);
        mMapView.addAnnotation(unsavedAddressPin, ANIMATION_NONE);
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && mMapView != null) {
                    updateSelectedItem(unsavedAddressPin);
                }
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
    }


    @Override
    public void removeAllMapOverlays() {
        resetMinMaxCoordinates();
        for (SKAnnotation visibleItem : mCurrentVisibleItems) {
            mMapView.deleteAnnotation(visibleItem.getUniqueID());
        }
        mMapView.deleteAllAnnotationsAndCustomPOIs();
        mMapView.clearAllOverlays();
        mMapView.clearRealReachDisplay();
        dismissCurrentRoute(false);
        mMapView.addAnnotation(mRefresher, ANIMATION_NONE);
    }

    @Override
    public void notifyLocationChanged(Location userLocation) {
        mCurrentUserLocation = userLocation;
        if (mMapView != null) {
            if (mSelectedItem == null && mRealReachReference == null) {
                updateRealReachDisplay();
            }
            SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(new SKCoordinate(userLocation.getLatitude(), userLocation.getLongitude())));
        }
    }

    @Override
    public void centerOnLocation(Location location, boolean animate) {
        centerOnLocation(location.getLatitude(), location.getLongitude(), animate);
    }

    @Override
    public void centerOnLocation(double latitude, double longitude, boolean animate) {
        final SKCoordinate center = new SKCoordinate(latitude, longitude);
        if (animate) {
            mMapView.animateToLocation(center, 1000);
        } else {
            mMapView.animateToLocation(center, 0);
        }
    }

    @Override
    public void notifyHeadingChanged(double heading) {
        if (mMapView != null) {
            mMapView.reportNewHeading(heading);
        }
    }

    @Override
    public void setZoomLevel(float zoom, boolean animated) {
        if (animated) {
            mMapView.setZoomSmooth(zoom, 1000);
        } else {
            mMapView.setZoom(zoom);
        }
    }

    @Override
    public void setZoomLevel(float zoom, int animateMs) {
        if (animateMs >= 0) {
            mMapView.setZoomSmooth(zoom, animateMs);
        } else {
            setZoomLevel(zoom, false);
        }
    }

    @Override
    public void zoomToSpan(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        final SKBoundingBox skBoundingBox = new SKBoundingBox(new SKCoordinate(maxLatitude, minLongitude), new SKCoordinate(minLatitude, maxLongitude));
        zoomToFitBoundingBox(skBoundingBox);
    }

    @Override
    public void zoomToSpan(BoundingBox boundingBox) {
        zoomToFitBoundingBox(boundingBoxToSkBoundingBox(boundingBox));
    }

    @Override
    public void zoomToSpan(Location swCorner, Location neCorner) {
        // Top-left combines the north-east latitude with the south-west longitude, and
        // bottom-right the reverse.
        zoomToFitBoundingBox(new SKBoundingBox(new SKCoordinate(neCorner.getLatitude(), swCorner.getLongitude()), new SKCoordinate(swCorner.getLatitude(), neCorner.getLongitude())));
    }

    @Override
    public void zoomToFitCurrentItems() {
        final SKBoundingBox skBoundingBox = new SKBoundingBox(new SKCoordinate(mMaxLatitude, mMinLongitude), new SKCoordinate(mMinLatitude, mMaxLongitude));
        TwLog.d(getClass(), "Max lat=" + mMaxLatitude + "\nMin lng=" + mMinLongitude + "\nMin lat=" + mMinLatitude + "\nMax lng=" + mMaxLongitude);
        zoomToFitBoundingBox(skBoundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
    }

    @Override
    public void zoomToFit(Location... locations) {
        zoomToFit(ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, locations);
    }

    @Override
    public void zoomToFit(int paddingX, int paddingY, Location... locations) {
        double minLatitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        for (Location location : locations) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            minLatitude = Math.min(minLatitude, lat);
            maxLatitude = Math.max(maxLatitude, lat);
            minLongitude = Math.min(minLongitude, lng);
            maxLongitude = Math.max(maxLongitude, lng);
        }

        zoomToFitBoundingBox(new SKBoundingBox(new SKCoordinate(maxLatitude, minLongitude), new SKCoordinate(minLatitude, maxLongitude)), paddingX, paddingY, false);
    }

    @Override
    public BoundingBox getCurrentBoundingBox() {
        // The SDK box of the current region is converted into the app's BoundingBox.
        return skBoundingBoxToBoundingBox(mMapView.getBoundingBoxForRegion(mMapView.getCurrentMapRegion()));
    }

    private SKBoundingBox boundingBoxToSkBoundingBox(BoundingBox boundingBox) {
        return new SKBoundingBox(new SKCoordinate(boundingBox.getMaximumLatitude(), boundingBox.getMinimumLongitude()),
                new SKCoordinate(boundingBox.getMinimumLatitude(), boundingBox.getMaximumLongitude()));
    }

    private BoundingBox skBoundingBoxToBoundingBox(SKBoundingBox skBoundingBox) {
        SKCoordinate min = skBoundingBox.getBottomRight();
        SKCoordinate max = skBoundingBox.getTopLeft();
        // Passes south, north, west and east, in that order, taken from the bottom-right and
        // top-left corners.
        return new BoundingBox(min.getLatitude(), max.getLatitude(), max.getLongitude(), min.getLongitude());
    }

    private SKCoordinate locationToSkCoordinate(Location location) {
        return new SKCoordinate(location.getLatitude(), location.getLongitude());
    }

    private void zoomToFitBoundingBox(SKBoundingBox skBoundingBox) {
        zoomToFitBoundingBox(skBoundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
    }

    /**
     * Converts dp to pixels with the display metrics when asked, so 32 dp at density 2 becomes 64
     * px, with the fraction cut off. The last two arguments of fitBoundingBox are passed as 0.
     */
    private void zoomToFitBoundingBox(SKBoundingBox skBoundingBox, int paddingX, int paddingY, boolean isPaddingDp) {
        int paddingXPx;
        int paddingYPx;
        if (isPaddingDp) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            paddingXPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingX, metrics);
            paddingYPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingY, metrics);
        } else {
            paddingXPx = paddingX;
            paddingYPx = paddingY;
        }
        mMapView.fitBoundingBox(skBoundingBox, paddingXPx, paddingYPx, 0, 0);
    }

    @Override
    public float getAbsoluteMinimumZoomLevel() {
        // The zoom range offered to callers is fixed at 1 to 19.
        return 1;
    }

    @Override
    public float getAbsoluteMaxZoomLevel() {
        return 19;
    }

    @Override
    public float getCurrentMaxZoomLevel() {
        // setCurrentMaxZoomLevel ignores its argument, so the current maximum stays at the
        // absolute maximum.
        return getAbsoluteMaxZoomLevel();
    }

    @Override
    public void setCurrentMaxZoomLevel(float maxZoomLevel) {
    }

    @Override
    public boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold() {
        return mMapView.getZoomLevel() >= 4;
    }

    @Override
    public float getCurrentZoomLevel() {
        return mMapView.getZoomLevel();
    }

    @Override
    public float getMinimumZoomLevelForMarkerVisibility() {
        return MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY;
    }

    @Override
    public long getMoveableFilesSizeBytes() {
        final File mapsTargetVersion = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1);
        final File mapsTargetLang = new File(mapsTargetVersion, getActiveMapVersion());
        final File oldTexturesDirectory = new File(mapsTargetVersion, DIRECTORY_NAME_TEXTURES);

        final long texturesSize = StorageHelper.getSizeBytesRecursive(oldTexturesDirectory);
        final long metaSize = StorageHelper.getSizeBytesRecursive(new File(mapsTargetLang, DIRECTORY_NAME_META));
        final long packageSize = StorageHelper.getSizeBytesRecursive(new File(mapsTargetLang, DIRECTORY_NAME_PACKAGE));
        return texturesSize + metaSize + packageSize;
    }

    @Override
    public void showMarkers(boolean showMarkers) {
        if (showMarkers) {
            final Collection<SKPolyline> polyLines = mTrackIdToLineMap.values();
            for (SKPolyline line : polyLines) {
                mMapView.addPolyline(line);
            }
            if (!mAreMarkersVisible) {
                for (SKAnnotation visibleItem : mCurrentVisibleItems) {
                    mMapView.addAnnotation(visibleItem, ANIMATION_NONE);
                }
            }
        } else {
            mMapView.deleteAllAnnotationsAndCustomPOIs();
            mMapView.clearAllOverlays();
            //keep the selected item and the route label on the map
            if (mSelectedItem != null) {
                mMapView.addAnnotation(mSelectedItem, ANIMATION_NONE);
            }
            if (mRouteTimeAnnotation != null) {
                mMapView.addAnnotation(mRouteTimeAnnotation, ANIMATION_NONE);
            }
        }
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && mMapView != null) {
                    mMapView.bringToFrontAnnotationWithID(mSelectedItem != null ? mSelectedItem.getUniqueID() : mRefresher.getUniqueID());
                    mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation != null ? mRouteTimeAnnotation.getUniqueID() : mRefresher.getUniqueID());
                }
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
        mAreMarkersVisible = showMarkers;
    }

    @Override
    public boolean areMarkersVisible() {
        return mAreMarkersVisible;
    }

    @Override
    public Point getScreenPointForLocation(Location location) {
        return getScreenPointForLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public Point getScreenPointForLocation(double latitude, double longitude) {
        Point point = new Point();
        SKCoordinate coordinate = new SKCoordinate(latitude, longitude);
        SKScreenPoint skScreenPoint = mMapView.coordinateToPoint(coordinate);
        point.x = (int) skScreenPoint.getX();
        point.y = (int) skScreenPoint.getY();
        return point;
    }

    @Override
    public Point getMapCenterScreenPoint() {
        return getScreenPointForLocation(getMapCenterLocation());
    }

    @Override
    public Location getMapCenterLocation() {
        // The provider name given to Location is only a label.
        Location location = new Location("Center Location");
        SKCoordinate coordinate = mMapView.getMapCenter();
        location.setLatitude(coordinate.getLatitude());
        location.setLongitude(coordinate.getLongitude());
        return location;
    }

    @Override
    public void allowNetworkRequests(boolean allowed) {
        TwLog.d(getClass(), "allowNetworkRequests(), will refresh map view, thread: " + Thread.currentThread());
        SKMaps.getInstance().setConnectivityMode(allowed ? (byte) 1 : (byte) 2);
        runOnUiThread(mRefreshMapViewRunnable);
    }

    @Override
    public void enableManualMapRotation(boolean enabled) {
        mMapView.getMapSettings().setMapRotationEnabled(enabled);
    }

    @Override
    public boolean supportsMapRotation() {
        return true;
    }

    @Override
    public void rotateMapToNorth(boolean smooth) {
        if (smooth) {
            mMapView.animateToBearing(0f, true, 1000);
        } else {
            mMapView.animateToBearing(0f, false, 0);
        }
    }

    @Override
    public void rotateMapByAngle(float angle, boolean isAnimated) {
        if (isAnimated) {
            mMapView.animateToBearing(angle, true, 1000);
        } else {
            mMapView.animateToBearing(angle, false, 0);
        }
    }

    @Override
    public void enableFollowUser(boolean isEnabled) {
        SKMapSettings mapSettings = mMapView.getMapSettings();
        mapSettings.setMapPanningEnabled(!isEnabled);
        mapSettings.setHeadingMode(isEnabled ? SKMapSettings.SKHeadingMode.ROTATING_MAP : SKMapSettings.SKHeadingMode.NONE);
        mapSettings.setZoomWithAnchorEnabled(isEnabled);
        final Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
        //report a new position to start the heading
        if (lastKnownLocation != null) {
            mMapView.setPositionAsCurrent(new SKCoordinate(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 1.0F, false);
        }
    }

    @Override
    public boolean supportsFollowUser() {
        return true;
    }

    @Override
    public boolean supportsMapScaleIndicator() {
        return true;
    }

    @Override
    public void enableMapScaleIndicator(boolean isEnabled) {
        if (isEnabled) {
            mSkMapViewHolder.setScaleViewEnabled(true);
            mMapScaleView.setVisibility(View.VISIBLE);
            mMapScaleView.invalidate();
            mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(getDistanceUnit()));
        } else {
            mSkMapViewHolder.setScaleViewEnabled(false);
            mMapScaleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSetDistanceUnit(final DistanceUnit newDistanceUnit) {
        mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(newDistanceUnit));
    }

    /**
     * Anything other than miles, including future units, falls back to kilometers.
     */
    private final SKMaps.SKDistanceUnitType distanceUnitToSKDistanceUnitType(final DistanceUnit distanceUnit) {
        final SKMaps.SKDistanceUnitType distanceUnitType;
        switch (distanceUnit) {
            case KILOMETERS:
                distanceUnitType = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
                break;
            case MILES:
                distanceUnitType = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET;
                break;
            default:
                distanceUnitType = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
                break;
        }
        return distanceUnitType;
    }

    @Override
    public boolean onDownloadOfflineMap(Guide guide, Handler mapInstallStatusHandler) {
        UserSharedPreferences prefs = UserSharedPreferences.get();
        SkobblerMapBlueprintRequest skobblerMapBlueprintRequest = new SkobblerMapBlueprintRequest(getApplicationContext(), LanguageManager.getInstance().getAppLanguage(), guide.getPendingMapEntry().getLocationId());
        skobblerMapBlueprintRequest.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.SKOBBLER.id);
        skobblerMapBlueprintRequest.addQueryParams("map_version", getString(R.string.skobbler_max_version));
        SkobblerMapBlueprintResponse response = getNetworkManager().execute(skobblerMapBlueprintRequest);
        boolean success = false;
        if (response != null && response.isApiStatusOK()) {
            SkobblerMapBlueprint mapBlueprint = response.getMapBlueprint();
            List<String> mapFileUrls = mapBlueprint.getMapFileUrls();
            // Meta archives are keyed by their version string, so a guide that shares a meta
            // version with an installed map skips this download.
            if (prefs.isSkobblerMetaDownloaded(mapBlueprint.getMetaVersionString())) {
                success = true; //no need to re-download it!
            } else {
                SkobblerMapComponentRequest skobblerMapComponentRequest;
                try {
                    skobblerMapComponentRequest = new SkobblerMapComponentRequest(mapBlueprint.getMetaUrl());
                } catch (MalformedURLException e) {
                    throw new IllegalStateException("Could not create meta request!", e);
                }
                SkobblerMapComponentResponse mapResponse = getNetworkManager().execute(skobblerMapComponentRequest);
                if (mapResponse != null && !mapResponse.requestFailed()) {
                    File metaDirectory = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + mapBlueprint.getMetaVersionString() + File.separator + DIRECTORY_NAME_META);
                    try {
                        if (!metaDirectory.exists() && !metaDirectory.mkdirs()) {
                            throw new IllegalStateException("Could not create meta directory!");
                        }
                        // The renamer returns each name unchanged but throws once the install is
                        // cancelled. The IllegalStateException handler below reports that as a
                        // cancellation.
                        StorageHelper.tarExtract(mapResponse.getStream(), metaDirectory, mapResponse.getContentLength(), mapInstallStatusHandler, 35, guide, new StorageHelper.FileRenamer() {
                            @Override
                            public String doRename(String name) throws IllegalStateException {
                                if (isMapInstallCancelled()) {
                                    throw new IllegalStateException("Map install cancelled!");
                                }
                                return name;
                            }
                        });
                        // The meta version is recorded only after a complete extraction, so an
                        // interrupted one is fetched again next time.
                        prefs.setSkobblerMetaDownloaded(mapBlueprint.getMetaVersionString(), true);
                        success = true;
                    } catch (IllegalStateException e) {
                        TwLog.e(getClass(), "Meta download cancelled", e);
                        StorageHelper.sendProgressMessage(mapInstallStatusHandler, 24, 100, 100, guide);
                        success = false;
                    } catch (Exception e) {
                        TwLog.e(getClass(), "Meta download failed", e);
                        StorageHelper.sendProgressMessage(mapInstallStatusHandler, 13, 100, 100, guide);
                        success = false;
                    }
                } else {
                    success = true; //not sure what to do in this case...or if this is even possible...
                }
            }
            if (success) {
                // Tells the handler how many components follow. handleMessage is called directly,
                // so it runs on this thread instead of being queued.
                Message msg = mapInstallStatusHandler.obtainMessage(43);
                msg.arg1 = mapFileUrls.size();
                mapInstallStatusHandler.handleMessage(msg);
                nextUrl:
                for (String url : mapFileUrls) {
                    int status;
                    int lastIndexOfSlash = url.lastIndexOf("/");
                    // The name keeps the leading slash, so ".../123.skm" gives "/123.skm", which
                    // the contains checks below work on.
                    String fileName = url.substring(lastIndexOfSlash, url.length());
                    // The "ngi.dat" test must come before "ngi", because any name containing the
                    // first also contains the second.
                    if (fileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2)) {
                        status = 40;
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1)) {
                        status = 39;
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_OVERVIEW)) {
                        // City guides always download the overview map. Other guides download it
                        // only when every map entry of the guide belongs to the guide's own
                        // location. A failed query leaves the list empty, which counts as a single
                        // location.
                        if (guide.getCategorySubId() != LocationTypeLabel.CITY.id) {
                            //handle overview map download for non-city guides
                            List<LocationMapEntry> entries = new ArrayList<>();
                            try {
                                entries = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuideMapEntries(guide.getLocationId());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            boolean singleLocation = true;
                            for (LocationMapEntry entry : entries) {
                                if (entry.getLocationId() != guide.getLocationId()) {
                                    singleLocation = false;
                                    break;
                                }
                            }
                            if (singleLocation) {
                                //single dominant location in guide
                                status = 36;
                            } else {
                                continue nextUrl; //skip the overview map when the guide has map entries of other locations
                            }
                        } else {
                            status = 36;
                        }
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE)) {
                        status = 37;
                    } else if (fileName.contains(MAP_COMPONENT_IDENTIFIER_TEXTURES)) {
                        status = 38;
                    } else {
                        status = 0;
                    }
                    SkobblerMapComponentRequest componentRequest;
                    try {
                        componentRequest = new SkobblerMapComponentRequest(url);
                    } catch (MalformedURLException e) {
                        throw new IllegalStateException("Could not create component request!", e);
                    }
                    SkobblerMapComponentResponse componentResponse = getNetworkManager().execute(componentRequest);
                    // A failed or missing component response stops the whole download without a
                    // progress message.
                    if (componentResponse == null || componentResponse.requestFailed()) {
                        return false;
                    }
                    try {
                        // The kill switch throws IllegalStateException on cancellation, which is
                        // reported separately from write errors.
                        StorageHelper.writeInputStreamToFile(componentResponse.getStream(), new File(mTemporaryDirectory, fileName), componentResponse.getContentLength(), mapInstallStatusHandler, status, guide, new SkobblerMapComponentDownloadKillSwitch());
                    } catch (IOException e) {
                        TwLog.e(getClass(), "Failed saving map component to disk", e);
                        StorageHelper.sendProgressMessage(mapInstallStatusHandler, 13, 100, 100, guide);
                        return false;
                    } catch (IllegalStateException e) {
                        TwLog.e(getClass(), "Map install cancelled", e);
                        StorageHelper.sendProgressMessage(mapInstallStatusHandler, 24, 100, 100, guide);
                        return false;
                    }
                }
            }
        } else {
            TwLog.d(getClass(), "Null response!");
        }
        return success;
    }

    @Override
    public boolean onInstallOfflineMap(Guide guide) {
        if (isMapInstallCancelled()) {
            return false;
        }
        int status = 0;
        final String[] fileNames = mTemporaryDirectory.list();
        final HashSet<String> mapPackages = new HashSet<>();
        final SKPackageManager skPackageManager = SKPackageManager.getInstance();
        for (String fileName : fileNames) {
            if (isMapInstallCancelled()) {
                return false;
            }
            mapPackages.add(fileName.substring(0, fileName.lastIndexOf(".")));
        }
        final String version = getString(R.string.skobbler_max_version);
        // The target version resource must parse as an int to be compared with the SDK's local
        // version.
        final int backendString = Integer.valueOf(version);
        final SKVersioningManager skVersioningManager = SKVersioningManager.getInstance();
        int localSKMapsString = skVersioningManager.getLocalMapVersion();
        TwLog.i(getClass(), "Installing new map of version " + version + " while Skobbler SDK local version is " + localSKMapsString);
        if (backendString > localSKMapsString) {
            if (!skVersioningManager.updateMapsVersion(backendString)) {
                TwLog.e(getClass(), "Could not update Skobbler SDK version to the app's target version!");
                CrashLogger.getInstance().logException(new IllegalStateException("Could not update Skobbler SDK version to the app's target version!"));
                return false;
            }
        }
        for (String mapPackage : mapPackages) {
            if (isMapInstallCancelled()) {
                return false;
            }
            status = skPackageManager.addOfflinePackage(mTemporaryDirectory.getPath(), mapPackage);
        }
        TwLog.v(getClass(), "Status: " + status);
        final LocationMapEntry pendingEntry = guide.getPendingMapEntry();
        pendingEntry.setVersion(version);
        final long timeStamp = System.currentTimeMillis();
        // The stored time is shifted by the default zone offset at that instant, so under UTC+2 it
        // is 7,200,000 ms earlier than the current time.
        pendingEntry.setLastUpdated(timeStamp - TimeZone.getDefault().getOffset(timeStamp));
        try {
            DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().create(pendingEntry);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected boolean onRemoveOfflineMap(Guide guide, Handler mapInstallStatusHandler) {
        final int locationId = guide.getPendingMapEntry().getLocationId();
        final SKPackageManager skPackageManager = SKPackageManager.getInstance();
        boolean deletionSuccess = skPackageManager.deleteOfflinePackage(String.valueOf(locationId));
        if (deletionSuccess) {
            try {
                DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().deleteById(locationId);
            } catch (SQLException e) {
                TwLog.e(getClass(), "Failed to delete map entry!", e);
                deletionSuccess = false;
            }
        }
        if (!deletionSuccess) {
            return false;
        }
        if (guide.getCategorySubId() != LocationTypeLabel.CITY.id && locationId != guide.getLocationId()) { //uninstalling large guide map, maybe last secondary location
            List<LocationMapEntry> entries = new ArrayList<>();
            try {
                entries = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuideMapEntries(guide.getGuideId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            boolean singleLocation = true;
            for (LocationMapEntry entry : entries) {
                if (entry.getLocationId() != guide.getLocationId()) {
                    singleLocation = false;
                    break;
                }
            }
            if (singleLocation) { //was the last secondary location, remove the overview map package as well
                final String overviewMapId = String.valueOf(guide.getLocationId()) + "-" + MAP_COMPONENT_IDENTIFIER_OVERVIEW;
                final SKPackage skPackage = CollectionUtils.find(Arrays.asList(skPackageManager.getInstalledPackages()), new Predicate<SKPackage>() {
                    @Override
                    public boolean apply(SKPackage skPackage) {
                        return skPackage.getName().equals(overviewMapId);
                    }
                });
                if (skPackage != null && !skPackageManager.deleteOfflinePackage(overviewMapId)) { //overview removal failed
                    return false;
                }
            } else { //not the last secondary location...keep overview package
                return true;
            }
        }
        return true;
    }

    @Override
    protected void onDeleteAllMapData() {
        StorageHelper.purgeDirectory(mRootDirInternal);
        StorageHelper.purgeDirectory(mRootDirTarget);
        createDirectories();
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder mapViewHolder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                mMapView = mSkMapViewHolder.getMapSurfaceView();

                if (mMapView == null) {
                    CrashLogger.getInstance().logException(new IllegalStateException("MapView from the holder returned as null! Listeners: " + getListeners()));
                    return;
                }

                mMapView.setRealReachListener(SkobblerMapProvider.this);
                mMapView.addAnnotation(mRefresher, ANIMATION_NONE);
                getMapContainer().findViewById(R.id.MapActivity_SkobblerMapBackground).setVisibility(View.GONE);
                final SKMapSettings skMapSettings = mMapView.getMapSettings();
                //enable various map POI and other settings
                skMapSettings.setCityPoisShown(true);
                skMapSettings.setGeneratedPoisShown(true);
                skMapSettings.setImportantPoisShown(true);
                //displays the current position
                skMapSettings.setCurrentPositionShown(true);
                //position indicator and map rotation modes
                skMapSettings.setHeadingMode(SKMapSettings.SKHeadingMode.NONE);
                skMapSettings.setZoomWithAnchorEnabled(false);
                //set the orientation indicator type
                skMapSettings.setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType.CUSTOM_IMAGE);
                //create a map internationalization settings object
                final SKMapInternationalizationSettings i18nSettings = new SKMapInternationalizationSettings();
                //set the primary language of the map
                i18nSettings.setPrimaryLanguage(getSkLanguage());
                //set the fallback language of the map
                i18nSettings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
                //display both labels
                i18nSettings.setShowBothLabels(true);
                // Labels may fall back to transliteration when no translation exists.
                i18nSettings.setBackupTranslit(true);
                //set the primary label option to be the local label
                i18nSettings.setFirstLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
                //set the secondary label option to be the INTL label
                i18nSettings.setSecondLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);
                //set the map internationalization settings on the map
                skMapSettings.setMapInternationalizationSettings(i18nSettings);
                final Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
                //report a new position to start the heading
                if (lastKnownLocation != null) {
                    SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(new SKCoordinate(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())));
                }
                setMapViewCreated(true);
            }
        });
    }

    /**
     * Synchronized on the provider as well as volatile, matching the other synchronized state
     * setters.
     */
    private synchronized void setAnimating(boolean animating) {
        this.mAnimating = animating;
    }

    /**
     * German, French, Italian and Spanish map to their SDK languages, and every other app language
     * falls back to English.
     */
    private SKMaps.SKLanguage getSkLanguage() {
        SKMaps.SKLanguage language;
        switch (LanguageManager.getInstance().getAppLanguage()) {
            case de:
                language = SKMaps.SKLanguage.LANGUAGE_DE;
                break;
            case fr:
                language = SKMaps.SKLanguage.LANGUAGE_FR;
                break;
            case it:
                language = SKMaps.SKLanguage.LANGUAGE_IT;
                break;
            case es:
                language = SKMaps.SKLanguage.LANGUAGE_ES;
                break;
            default:
                language = SKMaps.SKLanguage.LANGUAGE_EN;
                break;
        }
        return language;
    }

    @Override
    public void onActionPan() {
        if (mMapView == null) {
            return;
        }
        runOnUiThread(new NotifyScrollEvent(getCurrentBoundingBox()));
    }

    @Override
    public void onActionZoom() {
        if (mMapView == null) {
            return;
        }
        runOnUiThread(new NotifyZoomEvent(mMapView.getZoomLevel(), getCurrentBoundingBox()));

        if (mLastRealReachSettings != null) { //if a real reach has been requested
            SKBoundingBox previousRealReachRegion = mMapView.getRealReachBoundingBox(); //the bounding box in which the real reach region currently lies, may be null
            SKCoordinate southWest = previousRealReachRegion != null ? previousRealReachRegion.getBottomRight() : null; //only attempt to get bottom right if bounding box is not null
            SKCoordinate northEast = previousRealReachRegion != null ? previousRealReachRegion.getTopLeft() : null; //only attempt to get top left if bounding box is not null
            boolean realReachIsPresent = !(southWest == null || northEast == null) && (southWest.getLatitude() != northEast.getLatitude() || southWest.getLongitude() != northEast.getLongitude()); //real reach exists if SW and NE are not null and are not on the same coordinate
            float currentZoomLevel = mMapView.getZoomLevel();
            if (currentZoomLevel >= MINIMUM_ZOOM_LEVEL_REAL_REACH && !realReachIsPresent) {
                mMapView.displayRealReachWithSettings(mLastRealReachSettings);
            } else if (currentZoomLevel < MINIMUM_ZOOM_LEVEL_REAL_REACH && realReachIsPresent) {
                mMapView.clearRealReachDisplay();
            }
        }
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
        setAnimating(true);
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        // Together with the start callback, this keeps isAnimating true only while the SDK reports
        // a region change in progress.
        setAnimating(false);
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
        notifyListenerMapRegionChanged(skCoordinateRegion.getZoomLevel(), skCoordinateRegion.getCenter().getLatitude(), skCoordinateRegion.getCenter().getLongitude());
    }

    /**
     * Object, custom POI, action-down, action-up, map POI and cluster selections have empty
     * bodies, so those SDK events do nothing here.
     */
    @Override
    public void onObjectSelected(int i) {

    }

    @Override
    public void onInternetConnectionNeeded() {

    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {

    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skPOICluster) {

    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint) {
        SKCoordinate tappedLocation = mMapView.pointToCoordinate(skScreenPoint);
        if (notifyListenerMapTapped(tappedLocation.getLatitude(), tappedLocation.getLongitude(), skScreenPoint.getX(), skScreenPoint.getY())) {
            updateSelectedItem(null);
        }
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {
        SKCoordinate tappedLocation = mMapView.pointToCoordinate(skScreenPoint);
        notifyListenerMapLongPressed(tappedLocation.getLatitude(), tappedLocation.getLongitude(), skScreenPoint.getX(), skScreenPoint.getY());
    }

    @Override
    public void onAnnotationSelected(final SKAnnotation skAnnotation) {
        // The cast needs every annotation on the surface to be a TwAnnotation, which holds for all
        // annotations this class adds.
        final TwAnnotation annotation = (TwAnnotation) skAnnotation;
        final int annotationId = skAnnotation.getUniqueID();
        SKScreenPoint markerPosition = mMapView.coordinateToPoint(skAnnotation.getLocation());
        if (annotationId == ANNOTATION_ID_UNSAVED_ADDRESS_PIN && mCurrentSearchItem != null) {
            notifyListenerOsmSearchItemTapped(mCurrentSearchItem, mCurrentSearchItem.getLatitude(), mCurrentSearchItem.getLongitude(), markerPosition.getX(), markerPosition.getY());
            return;
        } else if (annotationId == ANNOTATION_ID_UNSAVED_DROPPED_PIN) {
            notifyListenerDroppedPinTapped(skAnnotation.getLocation().getLatitude(), skAnnotation.getLocation().getLongitude(), markerPosition.getX(), markerPosition.getY());
            return;
        }

        if (mRouteTimeAnnotation != null && mRouteTimeAnnotation == skAnnotation) {
            dismissCurrentRoute(true);
            return;
        }

        boolean shouldLatch;

        final AnnotationType annotationType = getAnnotationType(skAnnotation);
        switch (annotationType) {
            case POI:
                if (!mCurrentVisibleItems.contains(skAnnotation)) {
                    mCurrentVisibleItems.add(annotation);
                    mMapView.addAnnotation(skAnnotation, ANIMATION_NONE);
                }
                // A POI that belongs to a trip shares its location ID with the trip item, so it is
                // reported as a trip-item tap with its trip.
                final PlaceListItem linkedTripItem = mIdToTripItemsMap.get(skAnnotation.getUniqueID());
                shouldLatch = linkedTripItem != null ?
                        notifyListenerTripItemTapped(linkedTripItem, getTripFromAnnotation(skAnnotation), skAnnotation.getLocation().getLatitude(), skAnnotation.getLocation().getLongitude(), markerPosition.getX(), markerPosition.getY()) :
                        notifyListenerPoiTapped(annotationId, skAnnotation.getLocation().getLatitude(), skAnnotation.getLocation().getLongitude(), markerPosition.getX(), markerPosition.getY());
                break;
            case WAY_POINT:
                shouldLatch = notifyListenerWayPointTapped(mIdToWayPointMap.get(annotationId), skAnnotation.getLocation().getLatitude(), skAnnotation.getLocation().getLongitude(),
                        markerPosition.getX(), markerPosition.getY());
                break;
            case FACILITY:
                if (!mCurrentVisibleItems.contains(skAnnotation)) {
                    mCurrentVisibleItems.add(annotation);
                    mMapView.addAnnotation(skAnnotation, ANIMATION_NONE);
                }
                shouldLatch = notifyListenerFacilityTapped(getFacilityFromAnnotation(skAnnotation), skAnnotation.getLocation().getLatitude(), skAnnotation.getLocation().getLongitude(),
                        markerPosition.getX(), markerPosition.getY());
                break;
            case CUSTOM_PIN:
                shouldLatch = notifyListenerTripItemTapped(getTripItemFromAnnotation(skAnnotation), getTripFromAnnotation(skAnnotation), skAnnotation.getLocation().getLatitude(),
                        skAnnotation.getLocation().getLongitude(), markerPosition.getX(), markerPosition.getY());
                break;
            default:
                // Kinds without a listener callback latch without asking.
                shouldLatch = true;
                break;
        }
        if (shouldLatch) {
            mMapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && mMapView != null) {
                        updateSelectedItem(skAnnotation);
                    }
                }
            }, ANNOTATION_STATE_CHANGE_DELAY);
        }
    }

    /**
     * Removes the offset and searches mFacilities linearly. If no facility matches, it logs a
     * warning and returns null.
     */
    private Facility getFacilityFromAnnotation(SKAnnotation annotation) {
        int id = annotation.getUniqueID() - OFFSET_ID_FACILITY;
        for (Facility facility : mFacilities) {
            if (id == facility.getId()) {
                return facility;
            }
        }
        TwLog.w(getClass(), "Could not find Facility with ID: " + id);
        return null;
    }

    private PlaceListItem getTripItemFromAnnotation(SKAnnotation annotation) {
        return mIdToTripItemsMap.get(annotation.getUniqueID());
    }

    private PlaceList getTripFromAnnotation(SKAnnotation annotation) {
        return mTripsMap.get(annotation.getUniqueID());
    }

    /**
     * Searches by equals and returns the first matching ID, or null if the item was never shown as
     * a trip annotation.
     */
    private Integer getAnnotationIdFromTripItem(final PlaceListItem tripItem) {
        for (Map.Entry<Integer, PlaceListItem> idToTripItemEntry : mIdToTripItemsMap.entrySet()) {
            if (idToTripItemEntry.getValue().equals(tripItem)) {
                return idToTripItemEntry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {

    }

    @Override
    public void onGLInitializationError(String s) {
        TwLog.e(getClass(), "onGLInitializationError: " + s);
    }

    /**
     * Screenshot, internationalisation, image rendering, position, reach completion, double tap,
     * compass and rotation callbacks are accepted and ignored.
     */
    @Override
    public void onScreenshotReady(Bitmap bmp) {

    }

    @Override
    public void onInternationalisationCalled(int i) {

    }

    @Override
    public void onBoundingBoxImageRendered(int i) {

    }

    @Override
    public void onCurrentPositionSelected() {
        //Do nothing
    }

    @Override
    public void onRealReachCalculationCompleted(final SKBoundingBox skCoordinateRegion) {
    }

    @Override
    public void onDoubleTap(final SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onCompassSelected() {
        //Do nothing
    }

    @Override
    public void onRotateMap() {

    }

    @Override
    public void onRouteCalculationCompleted(SKRouteInfo skRouteInfo) {
        TwLog.i(getClass(), "Client-side route calculation completed in " + (System.currentTimeMillis() - routeCalculationStart) + "ms");
        if (isDestroyed()) {
            return;
        }
        final int previousId = mDisplayedRouteId;
        mDisplayedRouteId = skRouteInfo.getRouteID();
        if (mRouteTimeAnnotation != null) {
            mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
            mRouteTimeAnnotation = null;
        }
        if (mRouteTimeLabel != null) {
            getMapContainer().removeView(mRouteTimeLabel);
        }
        final List<SKCoordinate> routeCoordinates = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(mDisplayedRouteId);
        if (!(routeCoordinates == null || routeCoordinates.isEmpty())) {
            mRouteTimeLabel = getInflater().inflate(R.layout.route_time_label, getMapContainer(), false /* attachToRoot */);
            mRouteTimeLabel.setId(mDisplayedRouteId + OFFSET_ID_ROUTE_ANNOTATION);
            mRouteTimeAnnotation = new TwAnnotation(mDisplayedRouteId + OFFSET_ID_ROUTE_ANNOTATION);
            // Any leftover annotation with the new label ID is removed before the label is added.
            mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
            final TextView routeTimeTextView = (TextView) mRouteTimeLabel.findViewById(R.id.RouteTimeLabel);
            routeTimeTextView.setText(distanceFormatter.format(skRouteInfo.getDistance(), DistanceUnit.METERS) + " | " + durationFormatter.format(skRouteInfo.getEstimatedTime(), TimeUnit.SECONDS));
            SKCoordinate targetCoordinate = null;
            final int coordinatesCount = routeCoordinates.size();
            final float[] results = new float[1];
            // A two-point route puts the label on its first point.
            if (coordinatesCount == 2) {
                targetCoordinate = routeCoordinates.get(0);
            } else {
                // Walks the segments, adding up Location.distanceBetween, until half the reported
                // route length is reached. It then takes whichever end of that segment is nearer
                // the halfway point, with an exact hit taking the far end. With half = 500 and
                // segments of 300, 150 and 200 m, the total reaches 650 at the third segment, and
                // since 500 - 450 = 50 is not greater than 650 - 500 = 150, the point at 450 m is
                // chosen.
                final float totalDistance = skRouteInfo.getDistance() / 2;
                float accumulatedDistance = 0;
                // lat, lng pair of the 1st target coordinate
                double latitudeFirst;
                double longitudeFirst;
                // lat, lng pair of the 2nd target coordinate
                double latitudeSecond;
                double longitudeSecond;
                for (int i = 0; i < coordinatesCount; i = i + 1) {
                    // if there is no 2nd coordinate, save map calculations
                    if (i + 1 == coordinatesCount) {
                        break;
                    }

                    // lat, lng of the first target coordinate
                    final SKCoordinate firstCoordinate = routeCoordinates.get(i);
                    latitudeFirst = firstCoordinate.getLatitude();
                    longitudeFirst = firstCoordinate.getLongitude();
                    // lat, lng of the 2nd target coordinate
                    final SKCoordinate secondCoordinate = routeCoordinates.get(i + 1);
                    latitudeSecond = secondCoordinate.getLatitude();
                    longitudeSecond = secondCoordinate.getLongitude();
                    Location.distanceBetween(latitudeFirst, longitudeFirst, latitudeSecond, longitudeSecond, results);
                    final float previousDistance = accumulatedDistance;
                    accumulatedDistance += results[0];
                    if (accumulatedDistance < totalDistance) {
                        continue;
                    }
                    if (accumulatedDistance == totalDistance || totalDistance - previousDistance > accumulatedDistance - totalDistance) {
                        targetCoordinate = secondCoordinate;
                    } else {
                        targetCoordinate = firstCoordinate;
                    }
                    break;
                }
            }
            SKAnnotationView annotationView = new SKAnnotationView();
            annotationView.setView(mRouteTimeLabel);
            mRouteTimeAnnotation.setLocation(targetCoordinate);
            mRouteTimeAnnotation.setAnnotationView(annotationView);
            mMapView.addAnnotation(mRouteTimeAnnotation, ANIMATION_NONE);
            // The label is brought to front after the delay so later annotations do not cover it.
            mMapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMapView != null && !isDestroyed() && mRouteTimeAnnotation != null) {
                        mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation.getUniqueID());
                    }
                }
            }, ANNOTATION_STATE_CHANGE_DELAY);
            notifyListenerRouteShown(mDisplayedRouteId);
        } else {
            CrashLogger.getInstance().logException(new IllegalStateException("No route coordinates available for route with ID: " + mDisplayedRouteId + ". Previous route ID: " + previousId));
        }
    }

    @Override
    public void onAllRoutesCompleted() {
        TwLog.w(getClass(), "All routes completed.");
    }

    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer) {
        TwLog.i(getClass(), "Server-side route calculation completed.");
    }

    @Override
    public void onOnlineRouteComputationHanging(int code) {
        TwLog.i(getClass(), "Server-side routing hanging.");
    }

    @Override
    public void onRouteCalculationFailed(SKRoutingErrorCode errorCode) {
        TwLog.w(getClass(), "Route calculation failed!");
        notifyListenerRouteCalculationFailed();
    }

    /**
     * Does nothing when the same instance is selected again. An old selection of a persisted kind
     * is redrawn unhighlighted and raised; an unsaved pin is deleted from the map, so deselecting
     * a dropped pin removes it. The new item is redrawn highlighted and raised. If no icon can be
     * found, drawing is skipped but the selection is still stored. The refresher is updated after
     * the delay.
     */
    private void updateSelectedItem(SKAnnotation newlySelectedItem) {
        if (mSelectedItem == newlySelectedItem) {
            return;
        }
        if (mSelectedItem != null) {
            if (getAnnotationType(mSelectedItem).isPersisted()) {
                final MapIcon item = getIconForAnnotation(mSelectedItem);
                if (item != null) {
                    decorateAnnotation(item, mSelectedItem, false);
                    mMapView.updateAnnotation(mSelectedItem);
                    mMapView.bringToFrontAnnotationWithID(mSelectedItem.getUniqueID());
                }
            } else {
                mMapView.deleteAnnotation(mSelectedItem.getUniqueID());
            }
        }
        if (newlySelectedItem != null) {
            final MapIcon item = getIconForAnnotation(newlySelectedItem);
            if (item != null) {
                decorateAnnotation(item, newlySelectedItem, true);
                mMapView.updateAnnotation(newlySelectedItem);
                mMapView.bringToFrontAnnotationWithID(newlySelectedItem.getUniqueID());
            }
        }
        mSelectedItem = (TwAnnotation) newlySelectedItem;
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && mMapView != null) {
                    mMapView.updateAnnotation(mRefresher);
                }
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
    }

    /**
     * POIs fall back to the default icon. A facility or custom pin whose model cannot be found
     * gives null. The address pin reuses the icon from showPlaceSearchResult.
     */
    private MapIcon getIconForAnnotation(SKAnnotation annotation) {
        MapIcon targetDrawable = null;
        final AnnotationType annotationType = getAnnotationType(annotation);
        switch (annotationType) {
            case POI:
                targetDrawable = mPoiIdToIconMap.get(annotation.getUniqueID());
                targetDrawable = targetDrawable == null ? MapIcon.DEFAULT : targetDrawable;
                break;
            case WAY_POINT:
                targetDrawable = MapIcon.WAY_POINT;
                break;
            case FACILITY:
                final Facility facility = getFacilityFromAnnotation(annotation);
                if (facility != null) {
                    targetDrawable = MapIcon.getForFacilityType(facility.getFacilityType(LanguageManager.getInstance().getAppLanguage()));
                }
                break;
            case CUSTOM_PIN:
                PlaceListItem tripItem = getTripItemFromAnnotation(annotation);
                if (tripItem != null) {
                    targetDrawable = getMapIconForCustomPin(tripItem);
                }
                break;
            case UNSAVED_DROPPED_PIN:
                targetDrawable = MapIcon.CUSTOM_PIN_0;
                break;
            case UNSAVED_ADDRESS_PIN:
                targetDrawable = mCurrentSearchItemIcon;
                break;
            default:
                break;
        }
        return targetDrawable;
    }

    /**
     * With markers visible, the surface deletes items only in the old set and adds items only in
     * the new one, so old {A, B} and new {B, C} delete A and add C. With markers hidden, every old
     * item is deleted and nothing is added. The selection is never deleted here. After the delay,
     * the route label is raised, or else the selection or first visible item, and the refresher is
     * updated.
     */
    private void updateVisibleItems(Set<TwAnnotation> currentItems, Set<TwAnnotation> previousItems) {
        LinkedHashSet<TwAnnotation> itemsToRemove = new LinkedHashSet<>(previousItems);
        LinkedHashSet<TwAnnotation> itemsToAdd;
        if (mAreMarkersVisible) {
            itemsToRemove.removeAll(currentItems);
            itemsToAdd = new LinkedHashSet<>(currentItems);
            itemsToAdd.removeAll(previousItems);
        } else {
            itemsToAdd = new LinkedHashSet<>();
        }
        for (SKAnnotation item : itemsToRemove) {
            // Equality is by ID, so the selection survives even when the old set holds a different
            // instance with its ID.
            if (!item.equals(mSelectedItem)) {
                mMapView.deleteAnnotation(item.getUniqueID());
            }
        }
        for (SKAnnotation item : itemsToAdd) {
            mMapView.addAnnotation(item, ANIMATION_NONE);
        }
        mMapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && mMapView != null) {
                    TwAnnotation frontItem;
                    if (mSelectedItem != null) {
                        frontItem = mSelectedItem;
                    } else if (mCurrentVisibleItems != null && !mCurrentVisibleItems.isEmpty()) {
                        frontItem = mCurrentVisibleItems.iterator().next();
                    } else {
                        frontItem = null;
                    }
                    if (mRouteTimeAnnotation != null) {
                        mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation.getUniqueID());
                    } else if (frontItem != null && mAreMarkersVisible) {
                        mMapView.bringToFrontAnnotationWithID(frontItem.getUniqueID());
                    }
                    mMapView.updateAnnotation(mRefresher);
                }
            }
        }, ANNOTATION_STATE_CHANGE_DELAY);
    }

    /**
     * isPersisted returns false only for the two unsaved pins, which updateSelectedItem deletes on
     * deselection instead of redrawing.
     */
    private enum AnnotationType {
        POI, WAY_POINT, FACILITY, CUSTOM_PIN, UNSAVED_DROPPED_PIN, UNSAVED_ADDRESS_PIN;

        public boolean isPersisted() {
            switch (this) {
                case POI:
                case WAY_POINT:
                case FACILITY:
                case CUSTOM_PIN:
                    return true;
                case UNSAVED_DROPPED_PIN:
                case UNSAVED_ADDRESS_PIN:
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * Download kill switch tied to the provider's install-cancelled flag. killIfRequired throws
     * IllegalStateException, which onDownloadOfflineMap treats as a cancellation.
     */
    private class SkobblerMapComponentDownloadKillSwitch implements StorageHelper.TaskKillSwitch {

        @Override
        public synchronized boolean shouldKill() {
            return isMapInstallCancelled();
        }

        @Override
        public synchronized void killIfRequired() throws IllegalStateException {
            if (isMapInstallCancelled()) {
                throw new IllegalStateException(getExceptionMessage());
            }
        }

        @Override
        public String getExceptionMessage() {
            return "Map component download cancelled!";
        }
    }

    private class RefreshMapView implements Runnable {
        @Override
        public void run() {
            // The map view is checked because the runnable may run after onDestroy has dropped the
            // surface.
            if (mMapView != null) {
                mMapView.invalidate();
            }
        }
    }

    /**
     * Equality and hash code depend only on the unique ID, so sets, contains and removeAll treat
     * two instances with the same ID as one marker. The class check means a plain SKAnnotation
     * never equals one of these.
     */
    private final static class TwAnnotation extends SKAnnotation {

        public TwAnnotation(int i) {
            super(i);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TwAnnotation that = (TwAnnotation) o;

            return getUniqueID() == that.getUniqueID();
        }

        @Override
        public int hashCode() {
            return getUniqueID();
        }
    }

    private class NotifyScrollEvent implements Runnable {

        /**
         * The box is captured when the pan happens, and listeners receive it later on the UI
         * thread.
         */
        private final BoundingBox boundingBox;

        private NotifyScrollEvent(BoundingBox boundingBox) {
            this.boundingBox = boundingBox;
        }

        @Override
        public void run() {
            notifyListenerMapPanned(boundingBox);
        }
    }

    private class NotifyZoomEvent implements Runnable {
        final float zoomLevel;
        final BoundingBox boundingBox;

        public NotifyZoomEvent(float zoomLevel, BoundingBox boundingBox) {
            this.zoomLevel = zoomLevel;
            this.boundingBox = boundingBox;
        }

        @Override
        public void run() {
            // A zoom event that arrives after the surface is gone is dropped instead of being
            // delivered.
            if (mMapView != null) {
                notifyListenerZoomLevelChanged(zoomLevel, boundingBox);
            }
        }
    }

}
