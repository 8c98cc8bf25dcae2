/*
 * Asks TripPlannerDataHelper, on a background thread, to determine how often a place list item or
 * a location has been added to trips for a guide and user. The task returns nothing itself and
 * resets its fields after the run.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

public class DetermineAddedToTripCountTask extends AsyncTask<Void, Void, Void> {

    private UUID mPlaceListItemId;
    /**
     * Left at 0 when the task was made with a place list item id.
     */
    private int mLocationId;
    private int mGuideId;
    private long mUserId;

    private DetermineAddedToTripCountTask(int guideId, long userId) {
        mGuideId = guideId;
        mUserId = userId;
    }

    public DetermineAddedToTripCountTask(@NonNull UUID placeListItemId, int guideId, long userId) {
        this(guideId, userId);
        mPlaceListItemId = placeListItemId;
    }

    public DetermineAddedToTripCountTask(int locationId, int guideId, long userId) {
        this(guideId, userId);
        mLocationId = locationId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A non-null item id selects the item-based lookup; otherwise the location id is used,
            // which is 0 only if the caller passed 0.
            if (mPlaceListItemId != null) {
                TripPlannerDataHelper.determineAddedToTripCount(mPlaceListItemId, mGuideId, mUserId);
            } else {
                TripPlannerDataHelper.determineAddedToTripCount(mLocationId, mGuideId, mUserId);
            }
        } catch (SQLException e) {
            // A database failure is only logged, naming whichever id the task was made with.
            TwLog.w(getClass(), "Could not determine added to trip count for " + (mPlaceListItemId != null ? mPlaceListItemId : mLocationId) + ".", e);
        }
        mLocationId = 0;
        mPlaceListItemId = null;
        mGuideId = 0;
        mUserId = 0;
        return null;
    }
}
