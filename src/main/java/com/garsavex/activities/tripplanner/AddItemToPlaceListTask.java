/*
 * Adds either a place list item or a POI to a place list on a background thread through
 * TripPlannerDataHelper, logging the result. A task holds exactly one of the two, chosen by its
 * constructor, and drops all references once it has run.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;

public class AddItemToPlaceListTask extends AsyncTask<Void, Void, Void> {

    private PlaceListItem mPlaceListItem;
    private ServerSideChapter mPoi;
    private PlaceList mPlaceList;

    /**
     * Shared by both public constructors, so every task has a non-null place list before the item
     * or POI is set.
     */
    private AddItemToPlaceListTask(@NonNull PlaceList placeList) {
        if (placeList == null) {
            throw new IllegalArgumentException("list must not be null!");
        }
        mPlaceList = placeList;
    }

    public AddItemToPlaceListTask(@NonNull PlaceListItem placeListItem, @NonNull PlaceList placeList) {
        this(placeList);
        if (placeListItem == null) {
            throw new IllegalArgumentException("item must not be null!");
        }
        mPlaceListItem = placeListItem;
    }

    public AddItemToPlaceListTask(@NonNull ServerSideChapter poi, @NonNull PlaceList placeList) {
        this(placeList);
        if (poi == null) {
            throw new IllegalArgumentException("poi must not be null!");
        }
        mPoi = poi;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // An item task fills only mPlaceListItem and a POI task fills only mPoi, so this null
            // test picks the operation.
            if (mPlaceListItem != null) {
                TripPlannerDataHelper.addItemToPlaceList(mPlaceListItem, mPlaceList);
                TwLog.i(getClass(), "Added PlaceListItem " + mPlaceListItem + " to PlaceList: " + mPlaceList);
            } else {
                TripPlannerDataHelper.addPoiToPlaceList(mPoi, mPlaceList);
                TwLog.i(getClass(), "Added POI " + mPoi + " to PlaceList: " + mPlaceList);
            }
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not add " + (mPlaceListItem != null ? mPlaceListItem : mPoi) + " to PlaceList: " + mPlaceList, e);
        }
        // Releases the list, item and POI after the run so the finished task does not keep them
        // reachable.
        mPlaceList = null;
        mPlaceListItem = null;
        mPoi = null;
        return null;
    }
}
