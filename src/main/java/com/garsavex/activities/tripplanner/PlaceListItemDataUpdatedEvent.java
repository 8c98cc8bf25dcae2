package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import java.util.List;

/**
 * Posted after data of an item were changed, naming the changed types.
 */
public class PlaceListItemDataUpdatedEvent {

    private final PlaceListItem mPlaceListItem;

    private final List<PlaceListItemDataType> mDataTypes;

    public PlaceListItemDataUpdatedEvent(PlaceListItem placeListItem, List<PlaceListItemDataType> dataTypes) {
        mPlaceListItem = placeListItem;
        mDataTypes = dataTypes;
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public List<PlaceListItemDataType> getDataTypes() {
        return mDataTypes;
    }
}
