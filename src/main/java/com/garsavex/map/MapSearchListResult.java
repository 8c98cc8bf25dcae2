package com.garsavex.map;

import com.garsavex.helpers.search.PlaceSearchResult;

/**
 * One row of the map search suggestions.
 */
public class MapSearchListResult {

	private final PlaceSearchResult mResult;

	public MapSearchListResult(PlaceSearchResult result) {
		mResult = result;
	}

	public PlaceSearchResult getResult() {
		return mResult;
	}

	/** The text the search field takes when the row is picked. */
	@Override
	public String toString() {
		return mResult.getName();
	}
}
