// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.positioner;

import com.skobbler.ngx.SKCoordinate;

/** A reported GPS position. */
public class SKPosition {
    private final SKCoordinate coordinate;

    public SKPosition(SKCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public SKCoordinate getCoordinate() { return coordinate; }
}
