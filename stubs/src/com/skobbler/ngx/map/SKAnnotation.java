// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/** A marker on the map, identified by its unique id and drawn from its annotation view. */
public class SKAnnotation {
    private final int uniqueId;
    private SKCoordinate location = new SKCoordinate();
    private int minimumZoomLevel;
    private SKAnnotationView annotationView;
    private SKScreenPoint offset;

    public SKAnnotation(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUniqueID() { return uniqueId; }

    public SKCoordinate getLocation() { return location; }

    public void setLocation(SKCoordinate location) {
        this.location = location != null ? location : new SKCoordinate();
    }

    /** Spelled as the SDK spells it. */
    public void setMininumZoomLevel(int zoomLevel) { minimumZoomLevel = zoomLevel; }

    public int getMininumZoomLevel() { return minimumZoomLevel; }

    public void setAnnotationView(SKAnnotationView annotationView) { this.annotationView = annotationView; }

    public SKAnnotationView getAnnotationView() { return annotationView; }

    /** Shift of the drawn view in pixels (x to the right, y upwards); null for none. */
    public void setOffset(SKScreenPoint offset) { this.offset = offset; }

    public SKScreenPoint getOffset() { return offset; }
}
