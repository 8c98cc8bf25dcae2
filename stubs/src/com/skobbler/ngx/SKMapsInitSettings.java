// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx;

import com.skobbler.ngx.map.SKMapViewStyle;

/** The folders and style SKMaps is initialised with. */
public class SKMapsInitSettings {
    String mapResourcesPath;
    String preinstalledMapsPath;
    String mapsPath;
    String coreDumpPath;
    SKMapViewStyle mapViewStyle;

    public void setMapResourcesPath(String path) { mapResourcesPath = path; }

    public void setPreinstalledMapsPath(String path) { preinstalledMapsPath = path; }

    public void setMapsPath(String path) { mapsPath = path; }

    public void setCurrentMapViewStyle(SKMapViewStyle style) { mapViewStyle = style; }

    public void setCoreDumpPath(String path) { coreDumpPath = path; }
}
