package com.garsavex.helpers.search.elnevia;

import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.location.ElneViaAddress;

/**
 * A 3-word address found by {@link ElneViaPlaceSearchProvider}; its position is the centre of the
 * address's square.
 */
public class ElneViaPlaceSearchResult extends PlaceSearchResult {

    private static final long serialVersionUID = 1L;

    private final transient ElneViaAddress mAddress;

    public ElneViaPlaceSearchResult(ElneViaAddress address, float distanceMeters) {
        super(PlaceSearchResultType.ELNEVIA, address.words, address.boundingBox.getCenterLatitude(),
                address.boundingBox.getCenterLongitude(), distanceMeters);
        mAddress = address;
    }

    public ElneViaAddress getAddress() {
        return mAddress;
    }

    @Override
    public String getDetails() {
        return mAddress != null && mAddress.nearestPlaceName != null ? mAddress.nearestPlaceName : "";
    }
}
