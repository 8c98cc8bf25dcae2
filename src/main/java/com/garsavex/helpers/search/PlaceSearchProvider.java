package com.garsavex.helpers.search;

import java.util.List;

/**
 * One source of place search results. search() blocks, so it runs off the main thread.
 */
public interface PlaceSearchProvider {

    /** Up to maxResults places matching the query, nearest first. */
    List<PlaceSearchResult> search(String query, int maxResults) throws Exception;
}
