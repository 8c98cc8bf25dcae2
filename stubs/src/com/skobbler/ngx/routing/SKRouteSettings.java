// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

/** What to route: start, via points, destination and mode. */
public class SKRouteSettings {
    public enum SKRouteMode { CAR_SHORTEST, CAR_FASTEST, EFFICIENT, PEDESTRIAN, BICYCLE_FASTEST, BICYCLE_SHORTEST, BICYCLE_QUIETEST }

    private SKCoordinate startCoordinate;
    private SKCoordinate destinationCoordinate;
    private List<SKViaPoint> viaPoints = new ArrayList<>();
    private SKRouteMode routeMode = SKRouteMode.CAR_FASTEST;
    private int maximumReturnedRoutes = 1;

    public void setStartCoordinate(SKCoordinate coordinate) { startCoordinate = coordinate; }

    public SKCoordinate getStartCoordinate() { return startCoordinate; }

    public void setDestinationCoordinate(SKCoordinate coordinate) { destinationCoordinate = coordinate; }

    public SKCoordinate getDestinationCoordinate() { return destinationCoordinate; }

    public void setViaPoints(List<SKViaPoint> viaPoints) { this.viaPoints = viaPoints != null ? viaPoints : new ArrayList<SKViaPoint>(); }

    public List<SKViaPoint> getViaPoints() { return viaPoints; }

    /** Null means the default (car, fastest). */
    public void setRouteMode(SKRouteMode routeMode) { this.routeMode = routeMode != null ? routeMode : SKRouteMode.CAR_FASTEST; }

    public SKRouteMode getRouteMode() { return routeMode; }

    public void setMaximumReturnedRoutes(int maximum) { maximumReturnedRoutes = maximum; }
}
