// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.routing;

/** A calculated route: its id (never 0), length in metres and duration in seconds. */
public class SKRouteInfo {
    private final int routeId;
    private final int distance;
    private final int estimatedTime;

    public SKRouteInfo(int routeId, int distance, int estimatedTime) {
        this.routeId = routeId;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
    }

    public int getRouteID() { return routeId; }

    public int getDistance() { return distance; }

    public int getEstimatedTime() { return estimatedTime; }
}
