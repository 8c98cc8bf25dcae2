package com.garsavex.helpers.search.skobbler;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.garsavex.AppState;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.ReferenceLocationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Street address search in the guide's country, through the platform geocoder (the map SDK
 * offers no search). The geocoder needs the network, so without online access (allowOnline false,
 * e.g. when a full offline map is installed and the map must stay offline) nothing is found.
 */
public class SkobblerPlaceSearchProvider implements PlaceSearchProvider {

    private final String mCountryCode;
    private final ReferenceLocationProvider mReferenceLocationProvider;
    private final boolean mAllowOnline;

    public SkobblerPlaceSearchProvider(String countryCode, ReferenceLocationProvider referenceLocationProvider, boolean allowOnline) {
        mCountryCode = countryCode;
        mReferenceLocationProvider = referenceLocationProvider;
        mAllowOnline = allowOnline;
    }

    @Override
    public List<PlaceSearchResult> search(String query, int maxResults) throws Exception {
        final List<PlaceSearchResult> results = new ArrayList<>();
        if (!mAllowOnline || !Geocoder.isPresent()) {
            return results;
        }
        final Geocoder geocoder = new Geocoder(AppState.getInstance(), Locale.getDefault());
        final Location reference = mReferenceLocationProvider != null ? mReferenceLocationProvider.getReferenceLocation() : null;
        final List<Address> addresses = geocoder.getFromLocationName(query, Math.max(maxResults * 2, maxResults));
        if (addresses == null) {
            return results;
        }
        for (Address address : addresses) {
            if (!address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }
            if (mCountryCode != null && !mCountryCode.isEmpty() && address.getCountryCode() != null
                    && !mCountryCode.equalsIgnoreCase(address.getCountryCode())) {
                continue;
            }
            final String name = address.getMaxAddressLineIndex() >= 0 && address.getThoroughfare() == null
                    ? address.getAddressLine(0)
                    : join(address.getThoroughfare(), address.getSubThoroughfare());
            final String boundary = join(join(address.getPostalCode(), address.getLocality()), address.getCountryName(), ", ");
            results.add(new SkobblerPlaceSearchResult(name != null && !name.isEmpty() ? name : query, boundary,
                    address.getLatitude(), address.getLongitude(), distance(reference, address.getLatitude(), address.getLongitude())));
        }
        Collections.sort(results, new Comparator<PlaceSearchResult>() {
            @Override
            public int compare(PlaceSearchResult a, PlaceSearchResult b) {
                return Float.compare(a.getDistanceMeters(), b.getDistanceMeters());
            }
        });
        return results.size() > maxResults ? new ArrayList<>(results.subList(0, maxResults)) : results;
    }

    private static String join(String first, String second) {
        return join(first, second, " ");
    }

    private static String join(String first, String second, String separator) {
        if (first == null || first.isEmpty()) {
            return second != null ? second : "";
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        return first + separator + second;
    }

    static float distance(Location reference, double latitude, double longitude) {
        if (reference == null) {
            return -1;
        }
        final float[] result = new float[1];
        Location.distanceBetween(reference.getLatitude(), reference.getLongitude(), latitude, longitude, result);
        return result[0];
    }
}
