// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

/** Behaviour switches of a map view; the surface view reads panning, rotation and heading mode. */
public class SKMapSettings {
    public enum SKHeadingMode { NONE, ROTATING_MAP }

    boolean mapRotationEnabled = true;
    boolean mapPanningEnabled = true;
    SKHeadingMode headingMode = SKHeadingMode.NONE;
    boolean zoomWithAnchorEnabled;
    boolean cityPoisShown;
    boolean generatedPoisShown;
    boolean importantPoisShown;
    boolean currentPositionShown;
    SKMapSurfaceView.SKOrientationIndicatorType orientationIndicatorType;
    SKMapInternationalizationSettings internationalizationSettings;

    public void setMapRotationEnabled(boolean enabled) { mapRotationEnabled = enabled; }

    public void setMapPanningEnabled(boolean enabled) { mapPanningEnabled = enabled; }

    public void setHeadingMode(SKHeadingMode mode) { headingMode = mode; }

    public void setZoomWithAnchorEnabled(boolean enabled) { zoomWithAnchorEnabled = enabled; }

    public void setCityPoisShown(boolean shown) { cityPoisShown = shown; }

    public void setGeneratedPoisShown(boolean shown) { generatedPoisShown = shown; }

    public void setImportantPoisShown(boolean shown) { importantPoisShown = shown; }

    public void setCurrentPositionShown(boolean shown) { currentPositionShown = shown; }

    public void setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType type) { orientationIndicatorType = type; }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings settings) { internationalizationSettings = settings; }
}
