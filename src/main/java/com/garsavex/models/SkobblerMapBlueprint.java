package com.garsavex.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the server lists for installing the offline map of a location: the meta file URL and
 * version and the map files and packages.
 */
public class SkobblerMapBlueprint implements Serializable {

    private static final long serialVersionUID = -2826683290009096911L;

    private String mMetaUrl;
    private String mMetaVersionString;
    private List<String> mMapFileUrls = new ArrayList<>();
    private List<String> mMapPackageNames = new ArrayList<>();

    public String getMetaUrl() {
        return mMetaUrl;
    }

    public void setMetaUrl(String metaUrl) {
        mMetaUrl = metaUrl;
    }

    public String getMetaVersionString() {
        return mMetaVersionString;
    }

    public void setMetaVersionString(String metaVersionString) {
        mMetaVersionString = metaVersionString;
    }

    public List<String> getMapFileUrls() {
        return mMapFileUrls;
    }

    public void setMapFileUrls(List<String> mapFileUrls) {
        mMapFileUrls = mapFileUrls;
    }

    public List<String> getMapPackageNames() {
        return mMapPackageNames;
    }

    public void setMapPackageNames(List<String> mapPackageNames) {
        mMapPackageNames = mapPackageNames;
    }
}
