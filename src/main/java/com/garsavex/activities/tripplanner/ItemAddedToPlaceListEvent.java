/*
 * Describes a place list item added to a place list: the mapping record, the list, the item and,
 * where given, the POI behind it. Its isFor methods let a receiver check whether the event
 * concerns a given list, item, POI, location id or item id.
 */
package com.garsavex.activities.tripplanner;

import android.support.annotation.NonNull;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.UUID;

public class ItemAddedToPlaceListEvent {

    private PlaceListToPlaceListItem mMapping;
    private PlaceList mPlaceList;
    private PlaceListItem mPlaceListItem;
    private ServerSideChapter mPoi;

    /**
     * The POI is optional and may be null; the other three are expected to be non-null.
     */
    public ItemAddedToPlaceListEvent(@NonNull PlaceListToPlaceListItem mapping,
                                     @NonNull PlaceList placeList,
                                     @NonNull PlaceListItem placeListItem,
                                     ServerSideChapter poi) {
        mMapping = mapping;
        mPlaceList = placeList;
        mPlaceListItem = placeListItem;
        mPoi = poi;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public PlaceListToPlaceListItem getMapping() {
        return mMapping;
    }

    public ServerSideChapter getPoi() {
        return mPoi;
    }

    public boolean isFor(PlaceList placeList) {
        // Relies on the stored list being non-null; a null argument gives false.
        return mPlaceList.equals(placeList);
    }

    public boolean isFor(@NonNull PlaceListItem placeListItem) {
        return mPlaceListItem.equals(placeListItem);
    }

    public boolean isFor(ServerSideChapter poi) {
        // False when either POI is null, so an event without a POI never matches.
        return mPoi != null && poi != null && mPoi.equals(poi);
    }

    public boolean isFor(int locationId) {
        // Needs a POI; an event without one matches no location id.
        return mPoi != null && mPoi.getLocationId() == locationId;
    }

    public boolean isFor(@NonNull UUID placeListItemId) {
        // Compares the stored item's id with the given id.
        return mPlaceListItem != null && mPlaceListItem.getPlaceListItemId().equals(placeListItemId);
    }
}
