package com.garsavex.helpers.search.twpoi;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.models.GuideLocation;

/**
 * A POI of the guide found by {@link TwPoiPlaceSearchProvider}.
 */
public class TwPoiPlaceSearchResult extends PlaceSearchResult {

    private static final long serialVersionUID = 1L;

    private final GuideLocation mGuideLocation;

    public TwPoiPlaceSearchResult(GuideLocation guideLocation, float distanceMeters) {
        super(PlaceSearchResultType.POI, guideLocation.getName(), guideLocation.getLatitude(), guideLocation.getLongitude(), distanceMeters);
        mGuideLocation = guideLocation;
    }

    public GuideLocation getGuideLocation() {
        return mGuideLocation;
    }

    @Override
    public String getDetails() {
        final String sub = mGuideLocation.getCategorySubName();
        return sub != null ? sub : "";
    }
}
