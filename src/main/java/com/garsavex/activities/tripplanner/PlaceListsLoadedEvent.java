package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import java.util.List;

/**
 * Posted with the lists of a guide and user, after they were read.
 */
public class PlaceListsLoadedEvent {

    private final List<PlaceList> mPlaceLists;

    public PlaceListsLoadedEvent(List<PlaceList> placeLists) {
        mPlaceLists = placeLists;
    }

    public List<PlaceList> getPlaceLists() {
        return mPlaceLists;
    }
}
