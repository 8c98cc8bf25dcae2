// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

/** Events of a map view. */
public interface SKMapSurfaceListener {
    void onActionPan();

    void onActionZoom();

    void onSurfaceCreated(SKMapViewHolder mapViewHolder);

    void onMapRegionChanged(SKCoordinateRegion region);

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChangeEnded(SKCoordinateRegion region);

    void onDoubleTap(SKScreenPoint point);

    void onSingleTap(SKScreenPoint point);

    void onRotateMap();

    void onLongPress(SKScreenPoint point);

    void onInternetConnectionNeeded();

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onPOIClusterSelected(SKPOICluster cluster);

    void onMapPOISelected(SKMapPOI poi);

    void onAnnotationSelected(SKAnnotation annotation);

    void onCustomPOISelected(SKMapCustomPOI poi);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onObjectSelected(int id);

    void onInternationalisationCalled(int result);

    void onBoundingBoxImageRendered(int id);

    void onGLInitializationError(String message);

    void onScreenshotReady(Bitmap bitmap);
}
