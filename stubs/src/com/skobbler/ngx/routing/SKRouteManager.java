// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.routing;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates routes as straight lines through start, via points and destination. The length is
 * the sum of the great-circle legs and the duration follows from a typical speed of the mode.
 * Results are reported to the listener on the main thread; the last one is the current route.
 */
public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, List<SKCoordinate>> routes = new HashMap<>();
    private SKRouteListener listener;
    private int lastRouteId;
    private int currentRouteId;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setRouteListener(SKRouteListener listener) {
        this.listener = listener;
    }

    public synchronized void clearCurrentRoute() {
        currentRouteId = 0;
    }

    public synchronized void clearAllRoutesFromCache() {
        routes.keySet().retainAll(java.util.Collections.singleton(currentRouteId));
    }

    /** The coordinates of a calculated route, or null for an unknown id. */
    public synchronized List<SKCoordinate> getCoordinatesForRouteByUniqueId(int routeId) {
        List<SKCoordinate> coordinates = routes.get(routeId);
        return coordinates != null ? new ArrayList<>(coordinates) : null;
    }

    /** The coordinates of the route shown on map views, or null. */
    public synchronized List<SKCoordinate> getCurrentRouteCoordinates() {
        return currentRouteId != 0 ? routes.get(currentRouteId) : null;
    }

    public void calculateRoute(SKRouteSettings settings) {
        final SKRouteListener target;
        final SKRouteInfo info;
        final SKRouteListener.SKRoutingErrorCode error;
        synchronized (this) {
            target = listener;
            List<SKCoordinate> points = new ArrayList<>();
            points.add(settings.getStartCoordinate());
            for (SKViaPoint viaPoint : settings.getViaPoints()) {
                points.add(viaPoint.getPosition());
            }
            points.add(settings.getDestinationCoordinate());
            error = check(settings, points);
            if (error == null) {
                float[] result = new float[1];
                double meters = 0;
                for (int i = 1; i < points.size(); i++) {
                    SKCoordinate from = points.get(i - 1);
                    SKCoordinate to = points.get(i);
                    Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), result);
                    meters += result[0];
                }
                int routeId = ++lastRouteId;
                routes.put(routeId, points);
                currentRouteId = routeId;
                info = new SKRouteInfo(routeId, (int) Math.round(meters), (int) Math.round(meters / speedMetersPerSecond(settings.getRouteMode())));
            } else {
                info = null;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (info != null) {
                    target.onRouteCalculationCompleted(info);
                    target.onAllRoutesCompleted();
                } else {
                    target.onRouteCalculationFailed(error);
                }
            }
        });
    }

    private static SKRouteListener.SKRoutingErrorCode check(SKRouteSettings settings, List<SKCoordinate> points) {
        if (settings.getStartCoordinate() == null) {
            return SKRouteListener.SKRoutingErrorCode.INVALID_START;
        }
        if (settings.getDestinationCoordinate() == null) {
            return SKRouteListener.SKRoutingErrorCode.INVALID_DESTINATION;
        }
        for (SKCoordinate point : points) {
            if (point == null || Math.abs(point.getLatitude()) > 90 || Math.abs(point.getLongitude()) > 180) {
                return SKRouteListener.SKRoutingErrorCode.ROUTE_CANNOT_BE_CALCULATED;
            }
        }
        SKCoordinate start = settings.getStartCoordinate();
        SKCoordinate destination = settings.getDestinationCoordinate();
        if (points.size() == 2 && start.getLatitude() == destination.getLatitude() && start.getLongitude() == destination.getLongitude()) {
            return SKRouteListener.SKRoutingErrorCode.SAME_START_AND_DESTINATION;
        }
        return null;
    }

    private static double speedMetersPerSecond(SKRouteSettings.SKRouteMode mode) {
        switch (mode) {
            case PEDESTRIAN:
                return 5 / 3.6;
            case BICYCLE_FASTEST:
            case BICYCLE_SHORTEST:
            case BICYCLE_QUIETEST:
                return 15 / 3.6;
            default:
                return 50 / 3.6;
        }
    }
}
