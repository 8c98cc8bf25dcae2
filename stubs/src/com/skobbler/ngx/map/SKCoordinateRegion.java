// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/** A camera position: centre and zoom level. */
public class SKCoordinateRegion {
    private SKCoordinate center;
    private float zoomLevel;

    public SKCoordinateRegion(SKCoordinate center, float zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    public SKCoordinate getCenter() { return center; }

    public float getZoomLevel() { return zoomLevel; }

    public void setZoomLevel(float zoomLevel) { this.zoomLevel = zoomLevel; }
}
