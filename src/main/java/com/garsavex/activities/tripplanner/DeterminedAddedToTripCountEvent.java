package com.garsavex.activities.tripplanner;

import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * Carries an added-to-trip count for either a place list item id or a location id, for one guide
 * and user, and lets a receiver test whether the event answers its own query.
 */
public class DeterminedAddedToTripCountEvent {

    private UUID mPlaceListItemId;
    private int mLocationId;
    private int mGuideId;
    private long mUserId;
    private int mAddedToTripCount;

    /**
     * Shared by the public constructors; each one then sets either the item id or the location id.
     */
    private DeterminedAddedToTripCountEvent(int guideId, long userId, int addedToTripCount) {
        mGuideId = guideId;
        mUserId = userId;
        mAddedToTripCount = addedToTripCount;
    }

    public DeterminedAddedToTripCountEvent(@NonNull UUID placeListItemId, int guideId, long userId, int addedToTripCount) {
        this(guideId, userId, addedToTripCount);
        mPlaceListItemId = placeListItemId;
    }

    public DeterminedAddedToTripCountEvent(int locationId, int guideId, long userId, int addedToTripCount) {
        this(guideId, userId, addedToTripCount);
        mLocationId = locationId;
    }

    public int getAddedToTripCount() {
        return mAddedToTripCount;
    }

    public boolean isFor(@NonNull UUID placeListItemId, int guideId, long userId) {
        // Matches only events made with an item id; a location-based event has a null item id and
        // never matches here.
        return mGuideId == guideId && mUserId == userId && mPlaceListItemId != null && mPlaceListItemId.equals(placeListItemId);
    }

    public boolean isFor(int locationId, int guideId, long userId) {
        // Events made with an item id keep location id 0, so they also match a location query for
        // 0 with the same guide and user.
        return mGuideId == guideId && mUserId == userId && mLocationId == locationId;
    }
}
