package com.garsavex.helpers.search.elnevia;

import android.location.Location;

import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.ReferenceLocationProvider;
import com.garsavex.location.ElneViaAddress;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a query in 3-word address form ("a.b.c") to its square. With a bounding box (the
 * guide's area) only an address inside it is given.
 */
public class ElneViaPlaceSearchProvider implements PlaceSearchProvider {

    private final ReferenceLocationProvider mReferenceLocationProvider;
    private final BoundingBox mBoundingBox;

    public ElneViaPlaceSearchProvider(ReferenceLocationProvider referenceLocationProvider, BoundingBox boundingBox) {
        mReferenceLocationProvider = referenceLocationProvider;
        mBoundingBox = boundingBox;
    }

    @Override
    public List<PlaceSearchResult> search(String query, int maxResults) throws Exception {
        final List<PlaceSearchResult> results = new ArrayList<>();
        final String words = query.trim().toLowerCase();
        if (maxResults < 1 || !ElneViaAddress.isFormatValid(words)) {
            return results;
        }
        final ElneViaAddress address = ElneViaSdkManager.getInstance().forwardGeocode(words);
        if (address == null) {
            return results;
        }
        final double latitude = address.boundingBox.getCenterLatitude();
        final double longitude = address.boundingBox.getCenterLongitude();
        if (mBoundingBox != null && !mBoundingBox.contains(latitude, longitude)) {
            return results;
        }
        float distance = -1;
        final Location reference = mReferenceLocationProvider != null ? mReferenceLocationProvider.getReferenceLocation() : null;
        if (reference != null) {
            final float[] result = new float[1];
            Location.distanceBetween(reference.getLatitude(), reference.getLongitude(), latitude, longitude, result);
            distance = result[0];
        }
        results.add(new ElneViaPlaceSearchResult(address, distance));
        return results;
    }
}
