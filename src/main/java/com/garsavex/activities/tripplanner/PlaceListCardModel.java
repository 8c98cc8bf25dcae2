package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

/**
 * What a card of a list shows: its title and colour, how many places it holds, its first place
 * and whether it has changes not yet synced.
 */
public class PlaceListCardModel {

    private final PlaceList mPlaceList;
    private final String mTitle;
    private final int mColor;
    private final boolean mHasUnsyncedChanges;
    private final PlaceListItem mFirstNonSeparatorChild;
    private final int mChildCount;

    public PlaceListCardModel(PlaceList placeList, String title, int color, boolean hasUnsyncedChanges,
                              PlaceListItem firstNonSeparatorChild, int childCount) {
        mPlaceList = placeList;
        mTitle = title;
        mColor = color;
        mHasUnsyncedChanges = hasUnsyncedChanges;
        mFirstNonSeparatorChild = firstNonSeparatorChild;
        mChildCount = childCount;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getColor() {
        return mColor;
    }

    public boolean hasUnsyncedChanges() {
        return mHasUnsyncedChanges;
    }

    public PlaceListItem getFirstNonSeparatorChild() {
        return mFirstNonSeparatorChild;
    }

    public int getChildCount() {
        return mChildCount;
    }
}
