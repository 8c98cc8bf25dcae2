package com.garsavex.map;

import android.location.Location;

import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The result of a {@link LazyLoadMapDataTask}, posted on the EventBus. Null lists and maps (the
 * task posts null trip maps when loading trips failed) are kept as empty ones; the new...Copy
 * getters hand out copies, so the receiver may change them. The target box and zoom the task
 * loaded for are not passed on.
 */
public class MapDataLoadedEvent {

	private final List<GuideLocation> mPois;
	private final List<MapWayPoint> mWayPoints;
	private final List<MapTrack> mTracks;
	private final List<Facility> mFacilities;
	private final LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
	private final LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
	private final HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
	private final PlaceList mMyPinsTrip;
	private final LinkedHashMap<UUID, PlaceListItem> mDayIdToHomeBase;
	private final BoundingBox mAllMarkersBoundingBox;
	private final Location mMapStartReferenceLocation;
	private final boolean mFullOfflineMapAvailable;
	private final boolean mUserLocationValid;

	public MapDataLoadedEvent(List<GuideLocation> pois, List<MapWayPoint> wayPoints, List<MapTrack> tracks, List<Facility> facilities,
			LinkedHashMap<PlaceListItem, List<PlaceList>> itemListMap, LinkedHashMap<PlaceList, List<PlaceListItem>> listItemMap,
			HashMap<PlaceListItem, Boolean> itemHasLocationMap, PlaceList myPinsTrip, LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase,
			BoundingBox allMarkersBoundingBox, Location mapStartReferenceLocation, boolean hasFullOfflineMap, boolean isUserLocationInGuide,
			BoundingBox targetBoundingBox, float targetZoomLevel) {
		mPois = pois != null ? pois : new ArrayList<GuideLocation>();
		mWayPoints = wayPoints != null ? wayPoints : new ArrayList<MapWayPoint>();
		mTracks = tracks != null ? tracks : new ArrayList<MapTrack>();
		mFacilities = facilities != null ? facilities : new ArrayList<Facility>();
		mItemListMap = itemListMap != null ? itemListMap : new LinkedHashMap<PlaceListItem, List<PlaceList>>();
		mListItemMap = listItemMap != null ? listItemMap : new LinkedHashMap<PlaceList, List<PlaceListItem>>();
		mItemHasLocationMap = itemHasLocationMap != null ? itemHasLocationMap : new HashMap<PlaceListItem, Boolean>();
		mMyPinsTrip = myPinsTrip;
		mDayIdToHomeBase = dayIdToHomeBase != null ? dayIdToHomeBase : new LinkedHashMap<UUID, PlaceListItem>();
		mAllMarkersBoundingBox = allMarkersBoundingBox != null ? allMarkersBoundingBox : new BoundingBox();
		mMapStartReferenceLocation = mapStartReferenceLocation;
		mFullOfflineMapAvailable = hasFullOfflineMap;
		mUserLocationValid = isUserLocationInGuide;
	}

	public List<GuideLocation> newAllPoisCopy() {
		return new ArrayList<>(mPois);
	}

	public List<MapWayPoint> newWayPointsCopy() {
		return new ArrayList<>(mWayPoints);
	}

	public List<MapTrack> newTracksCopy() {
		return new ArrayList<>(mTracks);
	}

	public List<Facility> newFacilitiesCopy() {
		return new ArrayList<>(mFacilities);
	}

	public LinkedHashMap<PlaceList, List<PlaceListItem>> newListItemMapCopy() {
		return new LinkedHashMap<>(mListItemMap);
	}

	public LinkedHashMap<PlaceListItem, List<PlaceList>> newItemListMapCopy() {
		return new LinkedHashMap<>(mItemListMap);
	}

	public Map<PlaceListItem, Boolean> newItemHasLocationMapCopy() {
		return new HashMap<>(mItemHasLocationMap);
	}

	/** Null when the trips could not be loaded. */
	public PlaceList getMyPinsTrip() {
		return mMyPinsTrip;
	}

	public LinkedHashMap<UUID, PlaceListItem> getDayIdToHomeBase() {
		return mDayIdToHomeBase;
	}

	public BoundingBox newAllMarkersBoundingBoxCopy() {
		return new BoundingBox(mAllMarkersBoundingBox);
	}

	/** A copy of the reference location, or null without one. */
	public Location newMapStartReferenceLocationCopy() {
		return mMapStartReferenceLocation != null ? new Location(mMapStartReferenceLocation) : null;
	}

	/** True when the user's location is inside the guide, so it is the start reference. */
	public boolean isUserLocationValid() {
		return mUserLocationValid;
	}

	public boolean isFullOfflineMapAvailable() {
		return mFullOfflineMapAvailable;
	}
}
