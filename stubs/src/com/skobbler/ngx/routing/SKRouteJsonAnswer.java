// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.routing;

/** Passed to SKRouteListener; the stand-in computes routes on the device only, so none is made. */
public class SKRouteJsonAnswer {
}
