package com.garsavex.map.provider;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.io.File;

/**
 * A {@link MapProvider.MapViewEventListener} that ignores every event; taps latch the tapped
 * annotation. Subclasses override what they need.
 */
public class SimpleMapViewEventListener implements MapProvider.MapViewEventListener {

	@Override public boolean onPoiTapped(int locationId, double latitude, double longitude, float x, float y) {
		return true;
	}

	@Override public boolean onMapTapped(double latitude, double longitude, float x, float y) {
		return true;
	}

	@Override public void onZoomLevelChanged(float zoomLevel, BoundingBox boundingBox) {
	}

	@Override public void onMapRegionChanged(float zoomLevel, double centerLatitude, double centerLongitude) {
	}

	@Override public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y) {
		return true;
	}

	@Override public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x, float y) {
		return true;
	}

	@Override public boolean onTripItemTapped(PlaceListItem item, PlaceList trip, double latitude, double longitude, float x, float y) {
		return true;
	}

	@Override public boolean onPlaceSearchResultTapped(PlaceSearchResult result, double latitude, double longitude, float x, float y) {
		return true;
	}

	@Override public boolean onDroppedPinTapped(double latitude, double longitude, float x, float y) {
		return true;
	}

	@Override public void onRouteDismissed(int routeId, boolean manually) {
	}

	@Override public void onRouteShown(int routeId) {
	}

	@Override public void onRouteCalculationFailed() {
	}

	@Override public void onMapLongPressed(double latitude, double longitude, float x, float y) {
	}

	@Override public void onMapPanned(BoundingBox boundingBox) {
	}

	@Override public void onMapSnapshotRendered(int resId, File file) {
	}

	@Override public void onMapViewCreated() {
	}
}
