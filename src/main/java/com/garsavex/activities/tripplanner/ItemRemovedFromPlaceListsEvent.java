/*
 * Describes a place list item removed from one or more place lists, with the POI behind it where
 * given. It keeps its own copy of the lists, hands out fresh copies, and offers isFor methods to
 * match a list, item, POI, location id or item id.
 */
package com.garsavex.activities.tripplanner;

import android.support.annotation.NonNull;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ItemRemovedFromPlaceListsEvent {

    private List<PlaceList> mPlaceLists;
    private PlaceListItem mPlaceListItem;
    private ServerSideChapter mPoi;

    /**
     * Copies the given lists into a new ArrayList, so later changes to the caller's list do not
     * alter the event.
     */
    public ItemRemovedFromPlaceListsEvent(@NonNull PlaceListItem placeListItem,
                                          ServerSideChapter poi,
                                          @NonNull List<PlaceList> placeLists) {
        mPlaceLists = new ArrayList<PlaceList>(placeLists);
        mPlaceListItem = placeListItem;
        mPoi = poi;
    }

    /**
     * Single-list form; the list is wrapped in a new mutable ArrayList of one element.
     */
    public ItemRemovedFromPlaceListsEvent(@NonNull PlaceListItem placeListItem,
                                          ServerSideChapter poi,
                                          @NonNull PlaceList placeList) {
        mPlaceLists = new ArrayList<PlaceList>(Collections.singletonList(placeList));
        mPlaceListItem = placeListItem;
        mPoi = poi;
    }

    /**
     * Returns a new copy on each call, so callers may change it without affecting the event or
     * each other.
     */
    public List<PlaceList> newPlaceListsCopy() {
        return new ArrayList<PlaceList>(mPlaceLists);
    }

    public PlaceListItem getPlaceListItem() {
        return mPlaceListItem;
    }

    public ServerSideChapter getPoi() {
        return mPoi;
    }

    public boolean isFor(PlaceList placeList) {
        // True when any removed-from list equals the given one, using the lists' equals.
        return mPlaceLists.contains(placeList);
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
