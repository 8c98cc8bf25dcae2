package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Posted after a list was deleted.
 */
public class PlaceListDeletedEvent {

    private final PlaceList mPlaceList;

    public PlaceListDeletedEvent(PlaceList placeList) {
        mPlaceList = placeList;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }
}
