package com.garsavex.map;

import android.graphics.Color;

import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JSON values of MAP_TRACK and MAP_WAY_POINT facts.
 * <ul>
 * <li>A track is an object {@code {"color": "#AARRGGBB" or "#RRGGBB" or an int, "title": "...",
 * "points": [...]}} or just the array of points.</li>
 * <li>Way points are an array of way points, an object with that array under "waypoints", or a
 * single way point object.</li>
 * <li>A point is {@code [lat, lng]} or an object with "lat"/"latitude" and
 * "lng"/"lon"/"longitude"; a way point object also holds "icon" (a color resource name, also
 * "iconName"), "title" and "description".</li>
 * </ul>
 */
public class MapTrackDataFactory {

	private MapTrackDataFactory() {
	}

	public static MapTrack getTrackFromJson(String json) throws JSONException {
		final Object parsed = parse(json);
		final MapTrack track = new MapTrack();
		final JSONArray points;
		if (parsed instanceof JSONObject) {
			final JSONObject object = (JSONObject) parsed;
			points = object.getJSONArray("points");
			if (object.has("color")) {
				track.setTrackColor(parseColor(object.get("color")));
			}
			track.setTitle(object.optString("title", null));
		} else {
			points = (JSONArray) parsed;
		}
		final List<MapPoint> mapPoints = new ArrayList<>(points.length());
		for (int i = 0; i < points.length(); i++) {
			final double[] coordinates = readCoordinates(points.get(i));
			mapPoints.add(new MapPoint(coordinates[0], coordinates[1]));
		}
		track.setPoints(mapPoints);
		return track;
	}

	public static List<MapWayPoint> getWayPointsFromJson(String json) throws JSONException {
		final Object parsed = parse(json);
		final JSONArray array;
		if (parsed instanceof JSONObject) {
			final JSONObject object = (JSONObject) parsed;
			if (object.has("waypoints")) {
				array = object.getJSONArray("waypoints");
			} else {
				array = new JSONArray().put(object);
			}
		} else {
			array = (JSONArray) parsed;
		}
		final List<MapWayPoint> wayPoints = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			final Object item = array.get(i);
			final double[] coordinates = readCoordinates(item);
			final MapWayPoint wayPoint = new MapWayPoint(coordinates[0], coordinates[1]);
			if (item instanceof JSONObject) {
				final JSONObject object = (JSONObject) item;
				wayPoint.setIconName(object.has("icon") ? object.optString("icon", null) : object.optString("iconName", null));
				wayPoint.setTitle(object.optString("title", null));
				wayPoint.setDescription(object.optString("description", null));
			}
			wayPoints.add(wayPoint);
		}
		return wayPoints;
	}

	private static Object parse(String json) throws JSONException {
		if (json == null) {
			throw new JSONException("No JSON value");
		}
		final String trimmed = json.trim();
		if (trimmed.startsWith("[")) {
			return new JSONArray(trimmed);
		}
		return new JSONObject(trimmed);
	}

	private static double[] readCoordinates(Object point) throws JSONException {
		if (point instanceof JSONArray) {
			final JSONArray array = (JSONArray) point;
			return new double[]{array.getDouble(0), array.getDouble(1)};
		}
		if (!(point instanceof JSONObject)) {
			throw new JSONException("Not a point: " + point);
		}
		final JSONObject object = (JSONObject) point;
		final double latitude = object.has("lat") ? object.getDouble("lat") : object.getDouble("latitude");
		final double longitude = object.has("lng") ? object.getDouble("lng")
				: object.has("lon") ? object.getDouble("lon") : object.getDouble("longitude");
		return new double[]{latitude, longitude};
	}

	private static int parseColor(Object color) throws JSONException {
		if (color instanceof Number) {
			return ((Number) color).intValue();
		}
		try {
			return Color.parseColor(String.valueOf(color).trim());
		} catch (IllegalArgumentException e) {
			throw new JSONException("Invalid track color: " + color);
		}
	}
}
