/*
 * Loads, on a background thread, everything the map screen needs and posts it as one
 * MapDataLoadedEvent on the default EventBus. The data is ranked guide POIs capped at
 * MAX_LOCATION_COUNT, GPS tracks and waypoints parsed from facts, the signed-in user's trip lists
 * with their items, and nearby facilities. run() calls the loaders in a fixed order. The POI,
 * track, waypoint and trip loaders widen the shared mAllMarkersBoundingBox through
 * updateBoundingBoxNoRefresh, and run() recomputes its spans only once, at the end. A volatile
 * cancel flag is polled between and inside steps; once it is set, run() returns without posting
 * and calls cleanUp(). Non-null filter options narrow which location types, trips, days and
 * facility types are loaded.
 */
package com.garsavex.map;

import android.location.Location;
import android.util.SparseArray;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DestinationVotesComparator;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.PairTransform;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.filtering.FacilityTypeFilterOption;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.location.LocationManager;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroupLabel;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

/**
 * Runnable that loads and prepares all the data (POIs, <b>MapTracks</b> and <b>MapWayPoints</b>) and posts it to the
 * EventBus in a {@link MapDataLoadedEvent} once it is prepared.
 */
public class LazyLoadMapDataTask implements Runnable {

    /**
     * Sentinel for the marker bounding box: every edge starts at plus or minus Double.MAX_VALUE,
     * so the first Math.min/Math.max in updateBoundingBoxNoRefresh replaces each edge with the
     * first point's coordinate. run() compares the final box against this value to detect that no
     * point was ever added.
     */
    private static final BoundingBox CALCULATION_BOUNDING_BOX = new BoundingBox(Double.MAX_VALUE, -Double.MAX_VALUE,
                                                                                Double.MAX_VALUE, -Double.MAX_VALUE);

    /**
     * Upper bound on POIs returned by loadAllGuidePois, and on facilities returned by
     * loadMapFacilities. A selected location or facility takes one of these slots, leaving 34 for
     * the rest.
     */
    private static final int MAX_LOCATION_COUNT = 35;

    private ServerSideChapter mParentChapter;
    private ServerSideChapter mCurrentChapter;
    /**
     * When non-empty, POIs are loaded only for these ids (plus the selected one), and the
     * type-group ranking and vote sort are skipped.
     */
    private List<Integer> mLocationIds;
    /**
     * A value above zero makes loadAllGuidePois fetch this location first, so it always occupies a
     * slot.
     */
    private int mSelectedLocationId;
    /**
     * A value above zero makes loadMapFacilities fetch this facility first and load its type even
     * if the filter excludes it.
     */
    private int mSelectedFacilityId;
    private Guide mGuide;
    private LocationManager mLocationManager;
    private boolean mOpenedFromDetail;
    /**
     * Together with isTopLevelGuide(), selects the guide-wide track query in
     * loadFactsForGPSDataExtraction.
     */
    private boolean mShowAllTracksOnTopLevel;
    private boolean mShowParentTracksOnDetail;
    /**
     * May be null. When set, it is passed to every POI and facility query and its center becomes
     * the facility distance origin.
     */
    private BoundingBox mTargetBoundingBox;
    /**
     * Facility types whose minZoomLevel is above this value are excluded from the facility query.
     */
    private float mTargetZoomLevel;
    private final boolean mLoadFacilities;
    /**
     * Trip list to the items kept from it, in mapping order. It gets an entry for every list that
     * passes the trip filter, even when no item survives.
     */
    private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
    /**
     * Inverse of mListItemMap: each kept item maps to every list it appeared in.
     */
    private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
    /**
     * Maps a day separator's mapping id to the item that the separator names as its home base.
     */
    private LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;
    /**
     * Filled only for location-type items: whether a category mapping exists for the item's
     * location id.
     */
    private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
    /**
     * Set whenever a My Pins list is seen, even if the trip filter then skips that list.
     */
    private PlaceList mMyPinsTrip;
    /**
     * When the map was opened from a detail page and this is non-null, only the trip item with
     * this id is kept.
     */
    private final UUID selectedItemId;
    /**
     * Volatile so that a cancel() call from another thread is seen by the loading thread without
     * synchronization.
     */
    private volatile boolean mCancelled;
    private BoundingBox mAllMarkersBoundingBox;
    /**
     * Null means no filtering at all. When non-null, an empty location-type list yields no POIs
     * and an empty trip list yields no trip items.
     */
    private final PlaceFilterOptions mFilterOptions;


    /**
     * Only stores the arguments; all loading happens in run(), so the task can be built on one
     * thread and run on another.
     */
    public LazyLoadMapDataTask(final Guide guide, final ServerSideChapter parent, final ServerSideChapter current,
                        final List<Integer> locationIds, final int locationId, final int facilityId, final UUID itemId,
                        final LocationManager locationManager, final boolean openedFromDetail, final boolean showAllTracksOnTop,
                        final boolean showParentTracksOnDetail, final BoundingBox targetBoundingBox, final float targetZoom,
                        final PlaceFilterOptions filterOptions, final boolean loadFacilities) {
        this.mGuide = guide;
        this.mParentChapter = parent;
        this.mCurrentChapter = current;
        this.mLocationIds = locationIds;
        this.mSelectedLocationId = locationId;
        this.mSelectedFacilityId = facilityId;
        this.selectedItemId = itemId;
        this.mLocationManager = locationManager;
        this.mOpenedFromDetail = openedFromDetail;
        this.mShowAllTracksOnTopLevel = showAllTracksOnTop;
        this.mShowParentTracksOnDetail = showParentTracksOnDetail;
        this.mTargetBoundingBox = targetBoundingBox;
        this.mTargetZoomLevel = targetZoom;
        this.mFilterOptions = filterOptions;
        this.mLoadFacilities = loadFacilities;

        // Copied because updateBoundingBoxNoRefresh mutates the box in place. Mutating the shared
        // static sentinel would break the equality check in run() for every later task.
        this.mAllMarkersBoundingBox = new BoundingBox(CALCULATION_BOUNDING_BOX);
    }

    @Override
    public void run() {

        // Runs before the timed loading so that PreviewRestrictionManager holds this guide's
        // restrictions while the POIs and facilities are loaded.
        loadGuideRestrictions();
        TimedLogger logger = new TimedLogger(getClass());
        logger.message("Started loading map data...").message("Checking if offline map is available...");
        boolean hasFullOfflineMap = hasFullOfflineMap(mGuide);
        logger.progress("Checked offline map available: " + hasFullOfflineMap)
              .message("Loading all POIs...");

        List<GuideLocation> mapPois;

        // An SQLException here falls back to an empty POI list, and loading continues with tracks
        // and trips.
        try {
            mapPois = loadMapPois();
            logger.progress("Loaded " + mapPois.size() + " POIs");

            if (isCancelled()) {
                cleanUp();
                return;
            }
        } catch (SQLException e) {
            mapPois = new ArrayList<GuideLocation>();
            TwLog.e(getClass(), "Could not read POIs from the database!");
            e.printStackTrace();
        }

        // Repeated outside the try so that a cancel during the exception path is also caught
        // before tracks are loaded.
        if (isCancelled()) {
            cleanUp();
            return;
        }

        logger.message("Loading MapTracks...");

        List<MapTrack> mapTracks;
        List<MapWayPoint> mapWayPoints;

        // A JSONException from either extractor discards both tracks and waypoints, even if the
        // tracks parsed successfully.
        try {
            List<Fact> gpsFacts = loadFactsForGPSDataExtraction();

            if (isCancelled()) {
                cleanUp();
                return;
            }

            mapTracks = extractMapTracks(gpsFacts);
            if (isCancelled()) {
                cleanUp();
                return;
            }

            logger.progress("Loaded " + mapTracks.size() + " tracks").message("Loading MapWayPoints...");

            mapWayPoints = extractMapWayPoints(gpsFacts);
            logger.progress("Loaded " + mapWayPoints.size() + " MapWayPoints");
        } catch (JSONException e) {
            mapTracks = new ArrayList<MapTrack>();
            mapWayPoints = new ArrayList<MapWayPoint>();
            TwLog.w(getClass(), "Could not load map tracks and waypoints!", e);
        }

        if (isCancelled()) {
            cleanUp();
            return;
        }
        logger.message("Loading trip planner data...");
        // A failure here is only logged; the trip maps keep whatever state they reached and are
        // posted as they are.
        try {
            loadTripPlannerData();
            logger.progress("Loaded trip planner data for " + mListItemMap.keySet().size() + " trips");
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not load Trip Planner data!");
        }

        if (isCancelled()) {
            cleanUp();
            return;
        }

        logger.message("Loading facilities...");

        final List<Facility> mapFacilities = loadMapFacilities();
        logger.progress("Loaded " + mapFacilities.size() + " facilities");

        if (isCancelled()) {
            cleanUp();
            return;
        }

        // The box still equals the sentinel when no POI, track point, waypoint or trip item
        // widened it. It is then replaced by a default BoundingBox rather than posted with
        // infinite-looking edges.
        if (mAllMarkersBoundingBox.equals(CALCULATION_BOUNDING_BOX)) {
            mAllMarkersBoundingBox = new BoundingBox();
        } else {
            // Every earlier update skipped the refresh, so spans and center are computed here
            // exactly once, after all points are in.
            mAllMarkersBoundingBox.refreshSpansAndCenter();
        }

        // The event carries the user's last known location when the user is inside the guide area,
        // and the guide's own location otherwise.
        final boolean isUserLocationInGuide = mLocationManager.isUserLocationInGuide(mGuide);
        logger.total("Loaded all map data");
        EventBus.getDefault()
                .post(new MapDataLoadedEvent(mapPois, mapWayPoints, mapTracks, mapFacilities, mItemListMap, mListItemMap,
                                             mItemHasLocationMap, mMyPinsTrip, dayIdToHomeBase, mAllMarkersBoundingBox,
                                             isUserLocationInGuide ? mLocationManager.getLastKnownLocation()
                                                                   : mGuide.getAndroidLocation(), hasFullOfflineMap,
                                             isUserLocationInGuide, mTargetBoundingBox, mTargetZoomLevel));

        // Runs only after a successful post. Every cancelled path calls cleanUp() itself before
        // returning.
        cleanUp();
    }

    /**
     * Reloads restrictions only when none are loaded yet or when the loaded ones belong to a
     * different guide.
     */
    private void loadGuideRestrictions() {
        final PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();

        if (!restrictionManager.areGuideRestrictionsLoaded() || !restrictionManager.isCurrentGuide(mGuide)) {
            restrictionManager.loadGuideRestrictions(mGuide);
        }
    }

    /**
     * Drops the guide, chapters, manager, trip collections and bounding box once run() ends. run()
     * must not be called again afterwards, because the loaders dereference mGuide and
     * mCurrentChapter.
     */
    private void cleanUp() {
        mGuide = null;

        mParentChapter = null;
        mCurrentChapter = null;
        mLocationIds = null;
        mLocationManager = null;
        mListItemMap = null;
        mItemListMap = null;
        mMyPinsTrip = null;
        mAllMarkersBoundingBox = null;
    }

    /**
     * Wraps the ranked POIs in a LinkedHashSet, which drops duplicates while keeping the ranking
     * order. It then removes entries with invalid coordinates and the guide's own location, and
     * widens the marker box with the rest. Removals happen after the cap, so the result can hold
     * fewer than MAX_LOCATION_COUNT entries.
     */
    private List<GuideLocation> loadMapPois() throws SQLException {

        final LinkedHashSet<GuideLocation> guideLocations = new LinkedHashSet<GuideLocation>(loadAllGuidePois(mGuide));

        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Iterator<GuideLocation> iterator = guideLocations.iterator();
        while (iterator.hasNext()) {

            if (isCancelled()) {
                return Collections.emptyList();
            }

            GuideLocation poi = iterator.next();

            if (!poi.hasValidCoordinates()) {
                TwLog.w(getClass(), "Skipping GuideLocation with invalid coordinates: " + poi);

                iterator.remove();

                continue;
            }

            if (poi.getLocationId() == mGuide.getLocationId()) {
                TwLog.i(getClass(), "Skipping guide POI itself.");

                iterator.remove();

                continue;
            }

            updateBoundingBoxNoRefresh(poi.getLatitude(), poi.getLongitude());
        }

        return new ArrayList<GuideLocation>(guideLocations);
    }

    /**
     * Builds the POI list in slots. An optional selected location comes first. If explicit
     * location ids are given, they fill the remaining slots and the method returns. Otherwise
     * destinations are loaded first; if they fill the cap, the method returns at once. Each
     * further type group is then queried with the same remaining limit and merged round-robin, and
     * the merged list is sorted by votes. Example: a selected location plus 10 destinations leaves
     * a limit of 24; each of the six later groups may return up to 24, and the round-robin stops
     * at 35.
     */
    private List<GuideLocation> loadAllGuidePois(final Guide guide) throws SQLException {

        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Map<Integer, LocationTypeFilterOption> locationTypes = new HashMap<Integer, LocationTypeFilterOption>();
        if (mFilterOptions != null) {
            for (LocationTypeFilterOption filterOption : mFilterOptions.locationTypeFilterOptions) {
                locationTypes.put(filterOption.locationTypeId, filterOption);
            }
        }
        // Filter options that exist but enable no location type mean the user turned every type
        // off, so no POIs are loaded.
        if (mFilterOptions != null && locationTypes.isEmpty()) {
            return Collections.emptyList();
        }

        final List<GuideLocation> allPois = new ArrayList<GuideLocation>(MAX_LOCATION_COUNT);
        int limit = MAX_LOCATION_COUNT;
        // The decrement only affects the explicit-ids query below; on the ranked path, the limit
        // is recomputed from allPois.size(), which gives the same value.
        if (mSelectedLocationId > 0) {
            limit--;
            final GuideLocation selectedLocation = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES)
                                                                  .getGuideLocationDao()
                                                                  .getGuideLocationWithId(mGuide, mSelectedLocationId);
            allPois.add(selectedLocation);
        }
        // Passes the filter's type ids, or an empty set when there are no filter options, along
        // with the remaining limit and the target box. This result is returned unsorted.
        if (mLocationIds != null && !mLocationIds.isEmpty()) {
            List<GuideLocation> pois = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES)
                                                      .getGuideLocationDao()
                                                      .getGuideLocationsForIds(guide, mLocationIds, locationTypes.keySet(),
                                                                               limit, mTargetBoundingBox);
            allPois.addAll(pois);
            return allPois;
        }
        if (isCancelled()) {
            return Collections.emptyList();
        }

        // Recomputed from the actual list size, so it covers the selected location whether or not
        // one was added.
        limit = MAX_LOCATION_COUNT - allPois.size();

        final Map<Integer, Set<Integer>> typeGroupToTypeIds = getTypeGroupToTypeIds();

        List<GuideLocation> destinations;
        // remove() takes each named group out of the map, so only groups without a dedicated query
        // remain for the "other" query at the end.
        final Set<Integer> destinationTypeIds = typeGroupToTypeIds.remove(LocationTypeGroupLabel.DESTINATIONS.id);
        final LocationTypeLoadingPredicate locationTypeLoadingPredicate;
        final Mapper<Integer, LocationTypeFilterOption> locationTypeIdFilterOptionMapper;
        {
            // One predicate instance is reused; setLocationTypes retargets it to the next group
            // before each query.
            locationTypeLoadingPredicate = new LocationTypeLoadingPredicate(destinationTypeIds);
            locationTypeIdFilterOptionMapper = new LocationTypeIdFilterOptionMapper();
        }
        // With filter options, the enabled options whose type id belongs to the group are kept.
        // Without them, each type id of the group is wrapped in a new LocationTypeFilterOption, so
        // the group is loaded unfiltered.
        destinations = loadRankedGuideLocations(guide,
                                                mFilterOptions != null
                                                ? new HashSet<LocationTypeFilterOption>(CollectionUtils.filter(locationTypes,
                                                                                                               locationTypeLoadingPredicate)
                                                                                                       .values())
                                                : CollectionUtils.mapUnique(destinationTypeIds,
                                                                            locationTypeIdFilterOptionMapper),
                                                limit, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // Destinations are appended directly, ahead of the round-robin groups, so they take
        // precedence for the remaining slots.
        allPois.addAll(destinations);

        limit = MAX_LOCATION_COUNT - allPois.size();

        // A full list is returned here without the vote sort applied at the end.
        if (limit == 0) {
            return allPois;
        }

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // Each of the following group queries uses the same limit, because the round-robin merge,
        // not the query, enforces the overall cap.
        final Set<Integer> attractionTypeIds = typeGroupToTypeIds.remove(LocationTypeGroupLabel.ATTRACTIONS.id);
        locationTypeLoadingPredicate.setLocationTypes(attractionTypeIds);
        final List<GuideLocation> attractions = loadRankedGuideLocations(guide,
                                                                         mFilterOptions != null
                                                                         ? new HashSet<LocationTypeFilterOption>(
                                                                                 CollectionUtils.filter(locationTypes,
                                                                                                        locationTypeLoadingPredicate)
                                                                                                .values())
                                                                         : CollectionUtils.mapUnique(attractionTypeIds,
                                                                                                     locationTypeIdFilterOptionMapper),
                                                                         limit, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Set<Integer> accommodationTypeIds = typeGroupToTypeIds.remove(LocationTypeGroupLabel.ACCOMMODATIONS.id);
        locationTypeLoadingPredicate.setLocationTypes(accommodationTypeIds);
        final List<GuideLocation> accommodationAttractions = loadRankedGuideLocations(guide,
                                                                                      mFilterOptions != null
                                                                                      ? new HashSet<LocationTypeFilterOption>(
                                                                                              CollectionUtils.filter(locationTypes,
                                                                                                                     locationTypeLoadingPredicate)
                                                                                                             .values())
                                                                                      : CollectionUtils
                                                                                              .mapUnique(accommodationTypeIds,
                                                                                                         locationTypeIdFilterOptionMapper),
                                                                                      limit, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Set<Integer> gastronomyTypeIds = typeGroupToTypeIds.remove(LocationTypeGroupLabel.GASTRONOMY.id);
        locationTypeLoadingPredicate.setLocationTypes(gastronomyTypeIds);
        final List<GuideLocation> gastronomyAttractions = loadRankedGuideLocations(guide,
                                                                                   mFilterOptions != null
                                                                                   ? new HashSet<LocationTypeFilterOption>(
                                                                                           CollectionUtils.filter(locationTypes,
                                                                                                                  locationTypeLoadingPredicate)
                                                                                                          .values())
                                                                                   : CollectionUtils
                                                                                           .mapUnique(gastronomyTypeIds,
                                                                                                      locationTypeIdFilterOptionMapper),
                                                                                   limit, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Set<Integer> nightLifeTypeIds = typeGroupToTypeIds.remove(LocationTypeGroupLabel.NIGHTLIFE.id);
        locationTypeLoadingPredicate.setLocationTypes(nightLifeTypeIds);
        final List<GuideLocation> nightLifeAttractions = loadRankedGuideLocations(guide,
                                                                                  mFilterOptions != null
                                                                                  ? new HashSet<LocationTypeFilterOption>(
                                                                                          CollectionUtils.filter(locationTypes,
                                                                                                                 locationTypeLoadingPredicate)
                                                                                                         .values())
                                                                                  : CollectionUtils
                                                                                          .mapUnique(nightLifeTypeIds,
                                                                                                     locationTypeIdFilterOptionMapper),
                                                                                  limit, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        final Set<Integer> shoppingTypeIds = typeGroupToTypeIds.remove(LocationTypeGroupLabel.SHOPPING.id);
        locationTypeLoadingPredicate.setLocationTypes(shoppingTypeIds);
        final List<GuideLocation> shoppingAttractions = loadRankedGuideLocations(guide,
                                                                                 mFilterOptions != null
                                                                                 ? new HashSet<LocationTypeFilterOption>(
                                                                                         CollectionUtils.filter(locationTypes,
                                                                                                                locationTypeLoadingPredicate)
                                                                                                        .values())
                                                                                 : CollectionUtils.mapUnique(
                                                                                         shoppingTypeIds,
                                                                                         locationTypeIdFilterOptionMapper),
                                                                                 limit, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // Whatever type ids remain after the named groups were removed are merged into one set and
        // queried as a single group.
        final Set<Integer> otherTypeIds = new HashSet<Integer>(CollectionUtils.flattenValues(typeGroupToTypeIds));
        locationTypeLoadingPredicate.setLocationTypes(otherTypeIds);
        final List<GuideLocation> otherAttractions = loadRankedGuideLocations(guide,
                                                                              mFilterOptions != null
                                                                              ? new HashSet<LocationTypeFilterOption>(
                                                                                      CollectionUtils.filter(locationTypes,
                                                                                                             locationTypeLoadingPredicate)
                                                                                                     .values())
                                                                              : CollectionUtils
                                                                                      .mapUnique(otherTypeIds,
                                                                                                 locationTypeIdFilterOptionMapper),
                                                                              limit, mTargetBoundingBox);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // Consumes the group lists from the front until the cap is reached or every list is empty.
        addUnfilteredPoisRoundRobin(attractions, accommodationAttractions, gastronomyAttractions, nightLifeAttractions,
                                    shoppingAttractions, otherAttractions, allPois);

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // The final order follows the reversed DestinationVotesComparator, so the selected
        // location is sorted along with the rest and need not stay first.
        Collections.sort(allPois, Collections.<GuideLocation>reverseOrder(new DestinationVotesComparator()));

        return allPois;
    }

    /**
     * Reads every location type of the guide and groups the type ids by their group id. Callers
     * remove entries from the returned map.
     */
    private Map<Integer, Set<Integer>> getTypeGroupToTypeIds() throws SQLException {
        final List<LocationType> locationTypes = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                                                                .getLocationTypeDao()
                                                                .queryForAll();
        return CollectionUtils.groupUnique(locationTypes, new PairTransform<LocationType, Integer, Integer>() {
            @Override
            public TwPair<Integer, Integer> apply(LocationType locationType) {
                return TwPair.of(locationType.getLocationTypeGroupId(), locationType.getLocationTypeId());
            }
        });
    }

    /**
     * Each pass takes up to three attractions, then one item from each other group, checking the
     * cap after every add. It recurses until the cap is hit or all lists are empty. Each pass
     * before that point adds at least one item, so the recursion ends. Example: 10 attractions and
     * one item in each other group give 8, then 3, 3 and 1 added per pass, for 15 in total.
     */
    private void addUnfilteredPoisRoundRobin(List<GuideLocation> attractions, List<GuideLocation> accommodationAttractions,
                                             List<GuideLocation> gastronomyAttractions, List<GuideLocation> nightLifeAttractions,
                                             List<GuideLocation> shoppingAttractions, List<GuideLocation> otherAttractions,
                                             List<GuideLocation> allPois) {

        if (!attractions.isEmpty())
            allPois.add(attractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        if (!attractions.isEmpty())
            allPois.add(attractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        if (!attractions.isEmpty())
            allPois.add(attractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        if (!accommodationAttractions.isEmpty())
            allPois.add(accommodationAttractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        if (!gastronomyAttractions.isEmpty())
            allPois.add(gastronomyAttractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        if (!nightLifeAttractions.isEmpty())
            allPois.add(nightLifeAttractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        if (!shoppingAttractions.isEmpty())
            allPois.add(shoppingAttractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        if (!otherAttractions.isEmpty())
            allPois.add(otherAttractions.remove(0));
        if (allPois.size() == MAX_LOCATION_COUNT)
            return;

        // Stops the recursion when no source has items left; without this check, an under-filled
        // list would recurse forever.
        if (attractions.isEmpty() && accommodationAttractions.isEmpty() && gastronomyAttractions.isEmpty() && nightLifeAttractions
                .isEmpty() && shoppingAttractions.isEmpty() && otherAttractions.isEmpty()) {
            return;
        }

        addUnfilteredPoisRoundRobin(attractions, accommodationAttractions, gastronomyAttractions, nightLifeAttractions,
                                    shoppingAttractions, otherAttractions, allPois);
    }

    /**
     * An empty type set skips the database query and yields an empty list, for example for a group
     * whose types are all disabled in the filter.
     */
    private List<GuideLocation> loadRankedGuideLocations(final Guide guide, final Set<LocationTypeFilterOption> typeIds, int limit,
                                                         final BoundingBox boundingBox) throws SQLException {

        return !typeIds.isEmpty()
                ? DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES)
                                 .getGuideLocationDao()
                                 .getRankedGuideLocationsForTypes(guide, typeIds, true, limit, boundingBox)
                : new ArrayList<GuideLocation>();
    }

    /**
     * Loads the signed-in user's trip lists for this guide, then walks each list's mappings in
     * stored order. A separator starts a new day: its mapping id becomes the current day id, and
     * its data names that day's home base. Each kept item fills the three trip maps and widens the
     * marker box. All four maps are recreated on every call, before the cancel check, so they are
     * non-null once this point is reached.
     */
    private void loadTripPlannerData() throws SQLException {
        final List<PlaceList> placeLists = TripPlannerDataHelper.getAllPlaceLists(mGuide.getGuideId(), UserAccountManager
                .getInstance().getSignedInUserId());
        final int listCount = placeLists.size();

        mListItemMap = new LinkedHashMap<PlaceList, List<PlaceListItem>>(listCount);
        mItemListMap = new LinkedHashMap<PlaceListItem, List<PlaceList>>();
        dayIdToHomeBase = new LinkedHashMap<UUID, PlaceListItem>();
        mItemHasLocationMap = new HashMap<PlaceListItem, Boolean>();

        if (isCancelled()) {
            return;
        }

        // The day and trip ids enabled in the filter, collected from every trip filter option.
        final Set<UUID> dayFilters = new HashSet<UUID>();
        final Set<UUID> tripFilters = new HashSet<UUID>();

        if (mFilterOptions != null) {
            for (final TripFilterOption tripFilterOption : mFilterOptions.tripFilterOptions) {
                tripFilters.add(tripFilterOption.placeListId);
                dayFilters.addAll(tripFilterOption.dayIds);
            }
        }
        final CategoryLocationMappingDao categoryLocationMappingDao = DBHelperFactory
                .getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getCategoryLocationMappingDao();

        for (int i = 0; i < listCount; i++) {

            if (isCancelled()) {
                return;
            }

            final PlaceList placeList = placeLists.get(i);

            if (placeList.isMyPinsList()) {
                mMyPinsTrip = placeList;
            }

            // The My Pins list is recorded above before this check, so it is posted even when the
            // filter skips its items.
            if (mFilterOptions != null && !tripFilters.contains(placeList.getPlaceListId())) {
                /* Skip list if it is disabled in the filter */
                continue;
            }

            final List<PlaceListToPlaceListItem> mappings = DBHelperFactory.getHelper(DatabaseType.CORE)
                                                                           .getPlaceListToPlaceListItemDao()
                                                                           .getPlaceListItemMappingsOrdered(placeList);
            final List<PlaceListItem> items = new ArrayList<PlaceListItem>(mappings.size());
            // Stays null for items before the first separator. With filter options, such items
            // from lists other than My Pins are skipped, unless the filter's day ids contain null.
            UUID dayIdCompat = null;
            UUID homeBaseId = null;

            for (final PlaceListToPlaceListItem mapping : mappings) {

                if (isCancelled()) {
                    return;
                }

                final PlaceListItem placeListItem = mapping.getPlaceListItem();

                if (placeListItem.isSeparator()) {
                    dayIdCompat = mapping.getPlaceListToPlaceListItemId();
                    homeBaseId = mapping.getPlaceListItem().getUuidData(PlaceListItemDataType.HOME_BASE_ID);
                    continue;
                }

                if (!placeList.isMyPinsList() && mFilterOptions != null && !dayFilters.contains(dayIdCompat)) {
                    /* Skip item if it is from a disabled day in the filter, but not when it's from My Pins */
                    TwLog.i(getClass(), "Skipping item from disabled day: " + placeListItem);
                    continue;
                }

                if (placeListItem.isUnknownType()) {
                    TwLog.i(getClass(), "Skipping PlaceListItem of unknown type: " + placeListItem);

                    continue;
                }

                if (!placeListItem.hasValidCoordinates()) {
                    TwLog.i(getClass(), "Skipping PlaceListItem with invalid coordinates: " + placeListItem);

                    continue;
                }

                // Recorded before the detail-selection check below, so a day's home base is kept
                // even when only the selected item is shown.
                if (mapping.getPlaceListToPlaceListItemId().equals(homeBaseId)) {
                    dayIdToHomeBase.put(dayIdCompat, placeListItem);
                }

                if (mOpenedFromDetail && selectedItemId != null && !placeListItem.getPlaceListItemId().equals(selectedItemId)) {

                    /* Skip the item if the user opened the map from a detail page and it is not the selected item */
                    TwLog.i(getClass(), "Skipping PlaceListItem which is not the selected one: " + placeListItem);

                    continue;
                }

                items.add(placeListItem);

                // Only items that survive every skip widen the marker box.
                updateBoundingBoxNoRefresh(placeListItem.getDoubleData(PlaceListItemDataType.LATITUDE),
                                           placeListItem.getDoubleData(PlaceListItemDataType.LONGITUDE));

                // A failing lookup is logged and counted as "no mapping", so one bad item does not
                // abort the trip load.
                if (placeListItem.isLocation()) {
                    Boolean mappingExists;
                    try {
                        mappingExists = categoryLocationMappingDao
                                .locationMappingExists(placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID),
                                                       mGuide.getGuideId(), mGuide.getTripId(), mGuide.getLanguage());
                    } catch (SQLException e) {
                        mappingExists = false;
                        TwLog.w(getClass(), "Could not check for location mapping!", e);
                    }

                    mItemHasLocationMap.put(placeListItem, mappingExists);
                }


                // The first list containing an item creates its entry; later lists holding the
                // same item append to it.
                List<PlaceList> placeListsForItem = mItemListMap.get(placeListItem);
                if (placeListsForItem == null) {
                    List<PlaceList> placeListsInPlaceListItem = new ArrayList<PlaceList>();
                    placeListsInPlaceListItem.add(placeList);
                    mItemListMap.put(placeListItem, placeListsInPlaceListItem);
                } else {
                    placeListsForItem.add(placeList);
                }
            }

            mListItemMap.put(placeList, items);
        }
    }

    /**
     * Returns facilities of the enabled types near the target location, plus an optional selected
     * facility placed first. The target is the center of the target box if one is set, otherwise
     * the current chapter's location when it is a POI, otherwise the guide's location. Each
     * returned facility gets its FacilityType attached. The method returns an empty list when
     * facilities are disabled or the task is cancelled.
     */
    private List<Facility> loadMapFacilities() {
        if (!mLoadFacilities) {
            return Collections.emptyList();
        }

        final Location targetLocation =
                mTargetBoundingBox != null ? mTargetBoundingBox.getCenterLocation() : (mCurrentChapter.isPoi()
                                                                                       ? mCurrentChapter.getAndroidLocation()
                                                                                       : mGuide.getAndroidLocation());

        final List<Integer> facilityTypeIds;

        if (mFilterOptions != null) {
            facilityTypeIds = CollectionUtils
                    .map(mFilterOptions.facilityTypeFilterOptions, new Mapper<FacilityTypeFilterOption, Integer>() {
                        @Override
                        public Integer apply(FacilityTypeFilterOption input) {
                            return input.facilityTypeId;
                        }
                    });
        } else {
            facilityTypeIds = new ArrayList<Integer>();
        }

        // With no enabled facility type and a selected facility requested, nothing is loaded, not
        // even the selected facility.
        if (facilityTypeIds.isEmpty() && mSelectedFacilityId > 0) {
            return Collections.emptyList();
        }

        final List<Facility> result = new ArrayList<Facility>();

        final SparseArray<FacilityType> types = new SparseArray<FacilityType>(facilityTypeIds.size());

        try {
            DatabaseHelper helper = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.FACILITIES);

            FacilityDao facilityDao = helper.getFacilityDao();

            final Facility selectedFacility;
            int maxCount = MAX_LOCATION_COUNT;
            boolean addedToTypeList = false;

            // The selected facility's type is added when the filter lacks it, so that its
            // FacilityType row is loaded and can be attached. One slot is reserved for it.
            if (mSelectedFacilityId > 0) {
                selectedFacility = facilityDao.queryForId(mSelectedFacilityId);

                if (!facilityTypeIds.contains(selectedFacility.getFacilityTypeId())) {
                    facilityTypeIds.add(selectedFacility.getFacilityTypeId());
                    addedToTypeList = true;
                }

                result.add(selectedFacility);
                maxCount--;
            } else {
                selectedFacility = null;
            }

            // Loads only the listed types that match the chapter language and are visible at the
            // target zoom, meaning their minZoomLevel is at or below it.
            final List<FacilityType> facilityTypes = helper
                    .getFacilityTypeDao().queryBuilder()
                    .where().eq("language", mCurrentChapter.getLanguage())
                    .and().in("facilityTypeId", facilityTypeIds)
                    .and().le("minZoomLevel", mTargetZoomLevel)
                    .query();

            // With no visible type, only the selected facility (if any) is returned, without its
            // type attached.
            if (facilityTypes.isEmpty()) {
                return result;
            }

            for (FacilityType type : facilityTypes) {
                types.put(type.getTypeId(), type);
            }

            // A type added only for the selected facility is dropped from the distance query, so
            // no other facility of a disabled type appears. types still holds it for
            // setFacilityType below.
            if (selectedFacility != null && addedToTypeList) {
                facilityTypes.remove(types.get(selectedFacility.getFacilityTypeId()));
            }

            // Appends up to maxCount facilities of the remaining types, ordered by distance from
            // the target location and limited to the target box.
            result.addAll(facilityDao.getOrderedByDistance(facilityTypes, mGuide, targetLocation, mTargetBoundingBox, maxCount));
        } catch (SQLException e) {
            // On a database error, whatever was collected so far is returned without types
            // attached.
            TwLog.e(getClass(), "failed to fetch facilities", e);

            return result;
        }

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // Drops facilities with invalid coordinates and attaches the loaded type to the rest; a
        // facility whose type was not loaded gets null.
        final ListIterator<Facility> iterator = result.listIterator();
        while (iterator.hasNext()) {

            if (isCancelled()) {
                return Collections.emptyList();
            }

            final Facility facility = iterator.next();

            if (!facility.hasValidCoordinates()) {
                TwLog.w(getClass(), "Skipping Facility with invalid coordinates: " + facility);

                iterator.remove();

                continue;
            }

            facility.setFacilityType(types.get(facility.getFacilityTypeId()));
        }

        return result;
    }

    /**
     * Picks one of three fact sources for tracks and waypoints: every matching fact of the whole
     * guide, the parent chapter's facts, or the current chapter's facts. A database error yields
     * an empty list, so the map shows no tracks.
     */
    private List<Fact> loadFactsForGPSDataExtraction() {

        try {
            // The guide-wide query keeps facts in the chapter's language and guide whose
            // locationId lies in the half-open range [1200000000, 1300000000), and whose type is
            // MAP_TRACK or MAP_WAY_POINT.
            if (mShowAllTracksOnTopLevel && isTopLevelGuide()) {
                return DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                                      .getFactDao()
                                      .queryBuilder()
                                      .where()
                                      .eq("language", mCurrentChapter.getLanguage())
                                      .and()
                                      .eq("guideId", mCurrentChapter.getGuideId())
                                      .and()
                                      .ge("locationId", 1200000000)
                                      .and()
                                      .lt("locationId", 1300000000)
                                      .and()
                                      .in("typeId", Integer.valueOf(FactType.MAP_TRACK.id),
                                          Integer.valueOf(FactType.MAP_WAY_POINT.id))
                                      .query();
            } else if (mShowParentTracksOnDetail && mOpenedFromDetail && mParentChapter != null) {
                // Without a parent chapter (not every detail screen passes one) the current
                // chapter's tracks are shown.
                return mParentChapter.getFacts(mParentChapter.getLanguage());
            } else {
                return mCurrentChapter.getFacts(mCurrentChapter.getLanguage());
            }
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to extract hardfacts for gps tracks", e);

            return new ArrayList<Fact>();
        }
    }

    /**
     * The current chapter counts as top level when its location id equals the guide's location id.
     */
    private boolean isTopLevelGuide() {
        return mCurrentChapter.getLocationId() == mGuide.getLocationId();
    }

    /**
     * Parses every MAP_TRACK fact and rejects a whole track if any of its points has invalid
     * coordinates. Points are collected first and fed into the marker box only after the loop, so
     * a cancel inside the loop leaves the box untouched. A JSON error propagates to run().
     */
    private List<MapTrack> extractMapTracks(List<Fact> facts) throws JSONException {
        final List<MapTrack> mapTracks = new ArrayList<MapTrack>();
        final List<MapPoint> mapPoints = new ArrayList<MapPoint>();

        for (Fact fact : facts) {

            if (isCancelled()) {
                return Collections.emptyList();
            }

            if (fact.getTypeEnum() == FactType.MAP_TRACK) {
                final MapTrack mapTrack = MapTrackDataFactory.getTrackFromJson(fact.getValue());

                boolean valid = true;
                final List<MapPoint> points = mapTrack.getPoints();
                for (final MapPoint point : points) {
                    if (!point.hasValidCoordinates()) {
                        valid = false;
                        break;
                    }
                }

                if (!valid) {
                    TwLog.w(getClass(), "Skipping MapTrack with invalid coordinates: " + mapTrack);
                } else {
                    mapPoints.addAll(points);
                    mapTracks.add(mapTrack);
                }
            }
        }

        for (MapPoint point : mapPoints) {
            updateBoundingBoxNoRefresh(point.getLatitude(), point.getLongitude());
        }

        return mapTracks;
    }

    /**
     * Parses the waypoints of each MAP_WAY_POINT fact and appends them. After every fact, it walks
     * the whole list collected so far, removing invalid waypoints and widening the marker box.
     * Repeating an update with the same point leaves the box unchanged, so the result matches a
     * single pass.
     */
    private List<MapWayPoint> extractMapWayPoints(List<Fact> facts) throws JSONException {
        final List<MapWayPoint> mapWayPoints = new ArrayList<MapWayPoint>();


        for (final Fact fact : facts) {

            if (isCancelled()) {
                return Collections.emptyList();
            }

            if (fact.getTypeEnum() == FactType.MAP_WAY_POINT) {
                mapWayPoints.addAll(MapTrackDataFactory.getWayPointsFromJson(fact.getValue()));
            }

            final ListIterator<MapWayPoint> iterator = mapWayPoints.listIterator();
            while (iterator.hasNext()) {

                if (isCancelled()) {
                    return Collections.emptyList();
                }

                final MapWayPoint point = iterator.next();

                if (!point.hasValidCoordinates()) {
                    TwLog.w(getClass(), "Skipping MapWayPoint with invalid coordinates: " + point);
                    iterator.remove();
                    continue;
                }

                updateBoundingBoxNoRefresh(point.getLatitude(), point.getLongitude());
            }
        }

        return mapWayPoints;
    }

    /**
     * Uses the guide id as the location id. It returns true only if a downloaded map entry has
     * exactly that id, and false on no match or on a database error.
     */
    private boolean hasFullOfflineMap(final Guide guide) {
        final int locationId = guide.getGuideId();

        try {
            final List<LocationMapEntry> mapEntries = DBHelperFactory.getHelper(DatabaseType.CORE)
                                                                     .getLocationMapEntryDao()
                                                                     .getDownloaded(locationId);

            for (final LocationMapEntry entry : mapEntries) {
                if (entry.getLocationId() == locationId) {
                    return true;
                }
            }
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not load LocationMapEntries for guide: " + guide, e);
        }

        return false;
    }

    /**
     * Widens each edge with Math.min/Math.max, but leaves spans and center stale;
     * refreshSpansAndCenter must be called before the box is used. Example: from the sentinel, a
     * point (48.1, 11.5) sets both latitude edges to 48.1 and both longitude edges to 11.5, and a
     * later point (47.9, 11.7) moves only the minimum latitude and the maximum longitude.
     */
    private void updateBoundingBoxNoRefresh(double latitude, double longitude) {
        mAllMarkersBoundingBox.setMinimumLatitudeNoRefresh(Math.min(latitude, mAllMarkersBoundingBox.getMinimumLatitude()));
        mAllMarkersBoundingBox
                .setMaximumLatitudeNoRefresh(Math.max(latitude, mAllMarkersBoundingBox.getMaximumLatitude()));
        mAllMarkersBoundingBox
                .setMinimumLongitudeNoRefresh(Math.min(longitude, mAllMarkersBoundingBox.getMinimumLongitude()));
        mAllMarkersBoundingBox
                .setMaximumLongitudeNoRefresh(Math.max(longitude, mAllMarkersBoundingBox.getMaximumLongitude()));
    }

    /**
     * Can be called from any thread. The loaders check the flag between and inside steps, and
     * run() then returns without posting an event.
     */
    public void cancel() {
        this.mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Tests whether a type id belongs to the currently assigned set. Used as a key filter over the
     * filter-option map, and retargeted through setLocationTypes before each group query.
     */
    private static final class LocationTypeLoadingPredicate implements Predicate<Integer> {
        private Set<Integer> locationTypes;

        LocationTypeLoadingPredicate(Set<Integer> locationTypes) {
            this.locationTypes = locationTypes;
        }

        void setLocationTypes(Set<Integer> locationTypes) {
            this.locationTypes = locationTypes;
        }

        @Override
        public boolean apply(Integer locationTypeId) {
            return locationTypes.contains(locationTypeId);
        }
    }

    /**
     * Used when no filter options exist: it wraps each bare type id in a new
     * LocationTypeFilterOption, so a group's types can be queried unfiltered.
     */
    private static final class LocationTypeIdFilterOptionMapper implements Mapper<Integer, LocationTypeFilterOption> {
        @Override
        public LocationTypeFilterOption apply(Integer locationTypeId) {
            return new LocationTypeFilterOption(locationTypeId.intValue());
        }
    }
}
