package com.garsavex.helpers.search;

import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks several search providers in turn and joins their results: each provider's results stay
 * together in the order the providers were given, repeated places are dropped. A provider that
 * fails is logged and skipped. Blocking; call it off the main thread.
 */
public class PlaceSearchAggregator {

    public static final int DEFAULT_MAX_RESULTS_PER_PROVIDER = 10;

    private final List<PlaceSearchProvider> mProviders;
    private volatile boolean mDestroyed;

    public PlaceSearchAggregator(PlaceSearchProvider... providers) {
        mProviders = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(providers)));
    }

    public List<PlaceSearchProvider> getProviders() {
        return mProviders;
    }

    public List<PlaceSearchResult> search(String query) {
        return search(query, DEFAULT_MAX_RESULTS_PER_PROVIDER);
    }

    public List<PlaceSearchResult> search(String query, int maxResultsPerProvider) {
        final Set<PlaceSearchResult> results = new LinkedHashSet<>();
        if (query == null || query.trim().isEmpty()) {
            return new ArrayList<>();
        }
        for (PlaceSearchProvider provider : mProviders) {
            if (mDestroyed) {
                break;
            }
            try {
                final List<PlaceSearchResult> found = provider.search(query.trim(), maxResultsPerProvider);
                if (found != null) {
                    results.addAll(found);
                }
            } catch (Exception e) {
                TwLog.w(getClass(), "Search provider " + provider.getClass().getSimpleName() + " failed for '" + query + "'", e);
            }
        }
        return new ArrayList<>(results);
    }

    /** Stops searching; later searches return what was found before the stop. */
    public void onDestroy() {
        mDestroyed = true;
    }
}
