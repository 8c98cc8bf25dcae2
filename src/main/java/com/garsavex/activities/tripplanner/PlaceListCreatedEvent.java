package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;

/**
 * Posted after a list was created.
 */
public class PlaceListCreatedEvent {

    private final PlaceList mPlaceList;

    public PlaceListCreatedEvent(PlaceList placeList) {
        mPlaceList = placeList;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }
}
