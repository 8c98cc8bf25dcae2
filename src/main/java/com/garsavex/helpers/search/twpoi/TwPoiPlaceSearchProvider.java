package com.garsavex.helpers.search.twpoi;

import android.location.Location;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.search.PlaceSearchProvider;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.ReferenceLocationProvider;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the guide's POIs whose name contains the query (ignoring case); nearest to the reference
 * location first.
 */
public class TwPoiPlaceSearchProvider implements PlaceSearchProvider {

    private final ReferenceLocationProvider mReferenceLocationProvider;
    private final Guide mGuide;

    public TwPoiPlaceSearchProvider(ReferenceLocationProvider referenceLocationProvider, Guide guide) {
        mReferenceLocationProvider = referenceLocationProvider;
        mGuide = guide;
    }

    @Override
    public List<PlaceSearchResult> search(String query, int maxResults) throws Exception {
        final QueryBuilder<GuideLocation, Void> queryBuilder = DBHelperFactory
                .getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                .getGuideLocationDao()
                .queryBuilder();
        queryBuilder.where()
                .eq(com.garsavex.models.Location.COLUMN_GUIDE_ID, new SelectArg(mGuide.getGuideId()))
                .and().eq(GuideLocation.COLUMN_LANGUAGE, new SelectArg(mGuide.getLanguage()))
                .and().like(GuideLocation.COLUMN_NAME, new SelectArg("%" + query + "%"));
        final List<GuideLocation> locations = queryBuilder.query();

        final Location reference = mReferenceLocationProvider != null ? mReferenceLocationProvider.getReferenceLocation() : null;
        final List<PlaceSearchResult> results = new ArrayList<>();
        for (GuideLocation location : locations) {
            if (!com.garsavex.models.Location.isPoi(location.getLocationId())) {
                continue;
            }
            float distance = -1;
            if (reference != null) {
                final float[] result = new float[1];
                Location.distanceBetween(reference.getLatitude(), reference.getLongitude(), location.getLatitude(), location.getLongitude(), result);
                distance = result[0];
            }
            results.add(new TwPoiPlaceSearchResult(location, distance));
        }
        Collections.sort(results, new Comparator<PlaceSearchResult>() {
            @Override
            public int compare(PlaceSearchResult a, PlaceSearchResult b) {
                return Float.compare(a.getDistanceMeters(), b.getDistanceMeters());
            }
        });
        return results.size() > maxResults ? new ArrayList<>(results.subList(0, maxResults)) : results;
    }
}
