package com.garsavex.helpers.search;

/**
 * Where a search result comes from: a POI of the guide, a street address, or a 3-word address.
 */
public enum PlaceSearchResultType {
    POI,
    ADDRESS,
    ELNEVIA
}
