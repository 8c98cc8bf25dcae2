package com.garsavex.helpers.search.skobbler;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;

/**
 * A street address found by {@link SkobblerPlaceSearchProvider}, with the area it lies in
 * (e.g. "10115 Berlin, Germany").
 */
public class SkobblerPlaceSearchResult extends PlaceSearchResult {

    private static final long serialVersionUID = 1L;

    private final String mAddressBoundary;

    public SkobblerPlaceSearchResult(String name, String addressBoundary, double latitude, double longitude, float distanceMeters) {
        super(PlaceSearchResultType.ADDRESS, name, latitude, longitude, distanceMeters);
        mAddressBoundary = addressBoundary != null ? addressBoundary : "";
    }

    public String getAddressBoundary() {
        return mAddressBoundary;
    }

    @Override
    public String getDetails() {
        return mAddressBoundary;
    }
}
