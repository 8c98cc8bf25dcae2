// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.routing;

public interface SKRouteListener {
    enum SKRoutingErrorCode { SAME_START_AND_DESTINATION, INVALID_START, INVALID_DESTINATION, ROUTE_CANNOT_BE_CALCULATED }

    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer answer);

    void onOnlineRouteComputationHanging(int code);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);
}
