package com.garsavex.map.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provider-neutral map facade. It keeps the life cycle state (initializing, initialized, creating
 * and created map view, destroyed), the map view event listeners and the offline map install
 * cancel flag; the provider does the map work in the abstract members.
 *
 * @see MapProviderFactory
 */
public abstract class MapProvider {

	public enum TransportType {
		CAR_SHORTEST, CAR_FASTEST, CAR_EFFICIENT, PEDESTRIAN, BICYCLE_FASTEST, BICYCLE_SHORTEST, BICYCLE_QUIETEST
	}

	public interface MapProviderInitializationListener {
		void onMapProviderInitialized();
	}

	/**
	 * Events of the displayed map. A boolean result of a tap callback tells the provider to select
	 * (latch) the tapped annotation.
	 */
	public interface MapViewEventListener {
		boolean onPoiTapped(int locationId, double latitude, double longitude, float x, float y);

		boolean onMapTapped(double latitude, double longitude, float x, float y);

		void onZoomLevelChanged(float zoomLevel, BoundingBox boundingBox);

		void onMapRegionChanged(float zoomLevel, double centerLatitude, double centerLongitude);

		boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y);

		boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x, float y);

		boolean onTripItemTapped(PlaceListItem item, PlaceList trip, double latitude, double longitude, float x, float y);

		boolean onPlaceSearchResultTapped(PlaceSearchResult result, double latitude, double longitude, float x, float y);

		boolean onDroppedPinTapped(double latitude, double longitude, float x, float y);

		void onRouteDismissed(int routeId, boolean manually);

		void onRouteShown(int routeId);

		void onRouteCalculationFailed();

		void onMapLongPressed(double latitude, double longitude, float x, float y);

		void onMapPanned(BoundingBox boundingBox);

		void onMapSnapshotRendered(int resId, File file);

		void onMapViewCreated();
	}

	private final Context mApplicationContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<MapViewEventListener> mListeners = new CopyOnWriteArrayList<>();
	private MapProviderInitializationListener mInitializationListener;
	private ViewGroup mMapContainer;
	private DistanceUnit mDistanceUnit = DistanceUnit.KILOMETERS;
	private volatile boolean mInitialized;
	private volatile boolean mInitializing;
	private volatile boolean mCreatingMapView;
	private volatile boolean mMapViewCreated;
	private volatile boolean mDestroyed;
	private volatile boolean mMapInstallCancelled;

	protected MapProvider(Context applicationContext) {
		mApplicationContext = applicationContext.getApplicationContext() != null ? applicationContext.getApplicationContext() : applicationContext;
	}

	//-- life cycle

	/**
	 * Starts the initialization; the listener is told once {@link #setInitialized()} runs.
	 */
	public void initialize(MapProviderInitializationListener listener) {
		mInitializationListener = listener;
		mDestroyed = false;
		mInitializing = true;
		onInitialize();
	}

	protected synchronized void setInitialized() {
		mInitialized = true;
		mInitializing = false;
		final MapProviderInitializationListener listener = mInitializationListener;
		mInitializationListener = null;
		if (listener != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onMapProviderInitialized();
				}
			});
		}
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	public boolean isInitializing() {
		return mInitializing;
	}

	public boolean isCreatingMapView() {
		return mCreatingMapView;
	}

	public boolean isMapViewCreated() {
		return mMapViewCreated;
	}

	protected boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * Shows the map in the container; the listeners' onMapViewCreated follows once the provider
	 * calls {@link #setMapViewCreated(boolean)}.
	 */
	public void displayMap(ViewGroup container, int options) {
		mMapContainer = container;
		mMapViewCreated = false;
		mCreatingMapView = true;
		onDisplayMap(container, options);
	}

	protected void setMapViewCreated(boolean created) {
		mMapViewCreated = created;
		mCreatingMapView = false;
		if (created) {
			for (MapViewEventListener listener : mListeners) {
				listener.onMapViewCreated();
			}
		}
	}

	public void pause() {
		onPause();
	}

	public void resume() {
		onResume();
	}

	/**
	 * Destroys the map and forgets the state and the listeners, so that the provider can be
	 * initialized again.
	 */
	public void destroy() {
		mDestroyed = true;
		mInitialized = false;
		mInitializing = false;
		mCreatingMapView = false;
		mMapViewCreated = false;
		mInitializationListener = null;
		mListeners.clear();
		onDestroy();
		mMapContainer = null;
	}

	public void addMapViewEventListener(MapViewEventListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeMapViewEventListener(MapViewEventListener listener) {
		mListeners.remove(listener);
	}

	public void setDistanceUnit(DistanceUnit distanceUnit) {
		mDistanceUnit = distanceUnit;
		onSetDistanceUnit(distanceUnit);
	}

	//-- offline maps

	public void cancelMapInstall() {
		mMapInstallCancelled = true;
	}

	protected boolean isMapInstallCancelled() {
		return mMapInstallCancelled;
	}

	/** Clears an earlier cancel, then downloads the guide's pending map entry. */
	public boolean downloadOfflineMap(Guide guide, android.os.Handler mapInstallStatusHandler) {
		mMapInstallCancelled = false;
		initializeIfNeeded();
		return onDownloadOfflineMap(guide, mapInstallStatusHandler);
	}

	public boolean installOfflineMap(Guide guide) {
		initializeIfNeeded();
		return onInstallOfflineMap(guide);
	}

	public boolean removeOfflineMap(Guide guide, android.os.Handler mapInstallStatusHandler) {
		initializeIfNeeded();
		return onRemoveOfflineMap(guide, mapInstallStatusHandler);
	}

	/** Offline maps need the map library set up, also when no map screen has initialized the provider. */
	protected void initializeIfNeeded() {
		if (!mInitialized && !mInitializing) {
			initialize(null);
		}
	}

	public void deleteAllMapData() {
		onDeleteAllMapData();
	}

	//-- helpers for providers

	protected Context getApplicationContext() {
		return mApplicationContext;
	}

	protected File getInternalFilesDirectory() {
		return mApplicationContext.getFilesDir();
	}

	protected ViewGroup getMapContainer() {
		return mMapContainer;
	}

	/** The resources of the map container, else of the application; null without either. */
	protected Resources getResources() {
		if (mMapContainer != null) {
			return mMapContainer.getResources();
		}
		return mApplicationContext != null ? mApplicationContext.getResources() : null;
	}

	protected LayoutInflater getInflater() {
		return LayoutInflater.from(mMapContainer != null ? mMapContainer.getContext() : mApplicationContext);
	}

	protected String getString(int resId) {
		return mApplicationContext.getString(resId);
	}

	/** Runs the action now on the main thread, else posts it there. */
	protected void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			mMainHandler.post(action);
		}
	}

	protected List<MapViewEventListener> getListeners() {
		return new ArrayList<>(mListeners);
	}

	protected DistanceUnit getDistanceUnit() {
		return mDistanceUnit;
	}

	protected NetworkManager getNetworkManager() {
		return NetworkManager.getInstance();
	}

	//-- listener notification; a boolean result is true without listeners, else true if any listener says so

	protected void notifyListenerRouteDismissed(int routeId, boolean manually) {
		for (MapViewEventListener listener : mListeners) {
			listener.onRouteDismissed(routeId, manually);
		}
	}

	protected void notifyListenerRouteShown(int routeId) {
		for (MapViewEventListener listener : mListeners) {
			listener.onRouteShown(routeId);
		}
	}

	protected void notifyListenerRouteCalculationFailed() {
		for (MapViewEventListener listener : mListeners) {
			listener.onRouteCalculationFailed();
		}
	}

	protected void notifyListenerMapRegionChanged(float zoomLevel, double centerLatitude, double centerLongitude) {
		for (MapViewEventListener listener : mListeners) {
			listener.onMapRegionChanged(zoomLevel, centerLatitude, centerLongitude);
		}
	}

	protected void notifyListenerMapPanned(BoundingBox boundingBox) {
		for (MapViewEventListener listener : mListeners) {
			listener.onMapPanned(boundingBox);
		}
	}

	protected void notifyListenerZoomLevelChanged(float zoomLevel, BoundingBox boundingBox) {
		for (MapViewEventListener listener : mListeners) {
			listener.onZoomLevelChanged(zoomLevel, boundingBox);
		}
	}

	protected void notifyListenerMapLongPressed(double latitude, double longitude, float x, float y) {
		for (MapViewEventListener listener : mListeners) {
			listener.onMapLongPressed(latitude, longitude, x, y);
		}
	}

	protected boolean notifyListenerMapTapped(double latitude, double longitude, float x, float y) {
		if (mListeners.isEmpty()) {
			return true;
		}
		boolean result = false;
		for (MapViewEventListener listener : mListeners) {
			result |= listener.onMapTapped(latitude, longitude, x, y);
		}
		return result;
	}

	protected boolean notifyListenerOsmSearchItemTapped(PlaceSearchResult result, double latitude, double longitude, float x, float y) {
		if (mListeners.isEmpty()) {
			return true;
		}
		boolean latch = false;
		for (MapViewEventListener listener : mListeners) {
			latch |= listener.onPlaceSearchResultTapped(result, latitude, longitude, x, y);
		}
		return latch;
	}

	protected boolean notifyListenerDroppedPinTapped(double latitude, double longitude, float x, float y) {
		if (mListeners.isEmpty()) {
			return true;
		}
		boolean result = false;
		for (MapViewEventListener listener : mListeners) {
			result |= listener.onDroppedPinTapped(latitude, longitude, x, y);
		}
		return result;
	}

	protected boolean notifyListenerTripItemTapped(PlaceListItem item, PlaceList trip, double latitude, double longitude, float x, float y) {
		if (mListeners.isEmpty()) {
			return true;
		}
		boolean result = false;
		for (MapViewEventListener listener : mListeners) {
			result |= listener.onTripItemTapped(item, trip, latitude, longitude, x, y);
		}
		return result;
	}

	protected boolean notifyListenerPoiTapped(int locationId, double latitude, double longitude, float x, float y) {
		if (mListeners.isEmpty()) {
			return true;
		}
		boolean result = false;
		for (MapViewEventListener listener : mListeners) {
			result |= listener.onPoiTapped(locationId, latitude, longitude, x, y);
		}
		return result;
	}

	protected boolean notifyListenerWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y) {
		if (mListeners.isEmpty()) {
			return true;
		}
		boolean result = false;
		for (MapViewEventListener listener : mListeners) {
			result |= listener.onWayPointTapped(wayPoint, latitude, longitude, x, y);
		}
		return result;
	}

	protected boolean notifyListenerFacilityTapped(Facility facility, double latitude, double longitude, float x, float y) {
		if (mListeners.isEmpty()) {
			return true;
		}
		boolean result = false;
		for (MapViewEventListener listener : mListeners) {
			result |= listener.onFacilityTapped(facility, latitude, longitude, x, y);
		}
		return result;
	}

	//-- provider work

	public abstract File getPreferredStorageDirectory();

	protected abstract MapProviderFactory.MapProviderName getProviderName();

	protected abstract void onInitialize();

	public abstract boolean moveMapFiles(File destination);

	protected abstract void onDisplayMap(ViewGroup mapContainer, int mapDisplayOptions);

	public abstract void onDestroy();

	public abstract void onPause();

	public abstract void onResume();

	public abstract boolean isPaused();

	public abstract boolean isAnimating();

	public abstract void setPois(List<GuideLocation> pois, boolean resetZoom);

	public abstract void setFacilities(List<Facility> facilities);

	public abstract void setReachRange(double rangeMeters);

	public abstract void setReachRange(double rangeMeters, Location center);

	public abstract void setWayPoints(List<MapWayPoint> wayPoints);

	public abstract void setTracks(List<MapTrack> tracks);

	public abstract boolean setSelectedFacility(Facility facility);

	public abstract boolean setSelectedPoi(int poiId);

	public abstract boolean setSelectedTripItem(PlaceListItem item);

	public abstract void zoomOutToFitLocation(Location locationToInclude, boolean animated);

	public abstract void showRoute(Location start, Location destination, TransportType transportType);

	public abstract void showRoute(List<Location> locations, TransportType transportType, boolean computeReturnRoute);

	public abstract void dismissCurrentRoute(boolean manually);

	public abstract void setTrips(Map<PlaceList, List<PlaceListItem>> tripsItemsMap);

	public abstract void addPoi(GuideLocation poi);

	public abstract void dropPin(double latitude, double longitude);

	public abstract void clearHighlightedItem();

	public abstract void updateVisiblePois();

	public abstract void showPlaceSearchResult(PlaceSearchResult result, MapIcon icon);

	public abstract void removeAllMapOverlays();

	public abstract void notifyLocationChanged(Location userLocation);

	public abstract void centerOnLocation(Location location, boolean animate);

	public abstract void centerOnLocation(double latitude, double longitude, boolean animate);

	public abstract void notifyHeadingChanged(double heading);

	public abstract void setZoomLevel(float zoom, boolean animated);

	public abstract void setZoomLevel(float zoom, int animateMs);

	public abstract void zoomToSpan(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude);

	public abstract void zoomToSpan(BoundingBox boundingBox);

	public abstract void zoomToSpan(Location swCorner, Location neCorner);

	public abstract void zoomToFitCurrentItems();

	public abstract void zoomToFit(Location... locations);

	public abstract void zoomToFit(int paddingX, int paddingY, Location... locations);

	public abstract BoundingBox getCurrentBoundingBox();

	public abstract float getAbsoluteMinimumZoomLevel();

	public abstract float getAbsoluteMaxZoomLevel();

	public abstract float getCurrentMaxZoomLevel();

	public abstract void setCurrentMaxZoomLevel(float maxZoomLevel);

	public abstract boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold();

	public abstract float getCurrentZoomLevel();

	public abstract float getMinimumZoomLevelForMarkerVisibility();

	public abstract long getMoveableFilesSizeBytes();

	public abstract void showMarkers(boolean showMarkers);

	public abstract boolean areMarkersVisible();

	public abstract Point getScreenPointForLocation(Location location);

	public abstract Point getScreenPointForLocation(double latitude, double longitude);

	public abstract Point getMapCenterScreenPoint();

	public abstract Location getMapCenterLocation();

	public abstract void allowNetworkRequests(boolean allowed);

	public abstract void enableManualMapRotation(boolean enabled);

	public abstract boolean supportsMapRotation();

	public abstract void rotateMapToNorth(boolean smooth);

	public abstract void rotateMapByAngle(float angle, boolean isAnimated);

	public abstract void enableFollowUser(boolean isEnabled);

	public abstract boolean supportsFollowUser();

	public abstract boolean supportsMapScaleIndicator();

	public abstract void enableMapScaleIndicator(boolean isEnabled);

	protected abstract void onSetDistanceUnit(DistanceUnit distanceUnit);

	protected abstract boolean onDownloadOfflineMap(Guide guide, android.os.Handler mapInstallStatusHandler);

	protected abstract boolean onInstallOfflineMap(Guide guide);

	protected abstract boolean onRemoveOfflineMap(Guide guide, android.os.Handler mapInstallStatusHandler);

	protected abstract void onDeleteAllMapData();
}
