/*
 * Opens a tapped location either as a sub-guide or as a swipeable place-detail screen. run tries
 * the sub-guide path only when not in limited mode, the location is a destination, and the current
 * view is not the core introduction chapter. It then asks the guides database for a POI chapter
 * with children for that location. If one is found, GuideStartActivity starts. If none is found,
 * or the query throws SQLException, the location opens in PlaceDetailActivity with all the given
 * POIs as pages. Both paths do nothing once the caller activity is gone or its fragment manager is
 * destroyed. A primary color of 0 is treated as unset.
 */
package com.garsavex.activities.placedetail.poi;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public final class OpenPoiAsync implements Runnable {

    /**
     * The activity is held weakly so that a pending runnable does not keep it alive; each open
     * path re-reads it and bails out if it has been collected.
     */
    private WeakReference<FragmentActivity> caller;
    private Location location;
    private int currentViewId;
    private final String sscPath;
    private Guide guide;
    private ServerSideChapter chapter;
    private List<? extends Location> allPois;
    private final int primaryColor;
    private final boolean limitedPlaceDetail;

    public OpenPoiAsync(FragmentActivity caller, Location location, int currentViewId, String sscPath, Guide guide,
            ServerSideChapter chapter, List<? extends Location> allPois, int primaryColor, boolean limitedPlaceDetail) {
        this.caller = new WeakReference<FragmentActivity>(caller);
        this.location = location;
        this.currentViewId = currentViewId;
        this.sscPath = sscPath;
        this.guide = guide;
        this.chapter = chapter;
        this.allPois = allPois;
        this.primaryColor = primaryColor;
        this.limitedPlaceDetail = limitedPlaceDetail;
    }

    @Override
    public void run() {
        //Check whether we want to start a sub-guide (not from the view with id 1000000101)
        if (!this.limitedPlaceDetail && this.location.isDestination()
                && this.currentViewId != ServerSideChapter.CORE_CHAPTER_INTRODUCTION) {
            try {
                //Get guide for determined Destination
                // Search Pois for Destination-Fragment
                ServerSideChapter subChapter = DBHelperFactory.getHelper(this.guide.getGuideId(), DatabaseType.GUIDES)
                        .getServerSideChapterDao()
                        .findPoiChapterWithChildren(this.location.getLocationId(),
                                this.guide.getGuideId(), this.guide.getLanguage());

                if (subChapter != null) {
                    openAsSubGuide(subChapter);
                    return;
                }
            } catch (SQLException e) {
                TwLog.e(getClass(), "Could not determine whether this POI is available as a sub-guide!");
            }
        }

        //This POI should not start a sub-guide, so handle it as normal
        openAsPoi();
    }

    /**
     * This is a linear scan that returns the first match, or -1 for a null list or no match.
     */
    private static int indexOfLocationId(int locationId, List<? extends Location> locations) {
        if (locations == null) {
            return -1;
        }
        int numItems = locations.size();
        for (int i = 0; i < numItems; ++i) {
            if (locations.get(i).getLocationId() == locationId) {
                return i;
            }
        }
        return -1;
    }

    private void openAsPoi() {
        FragmentActivity callerActivity = this.caller.get();
        if (callerActivity != null && callerActivity.getSupportFragmentManager() != null
                && !callerActivity.getSupportFragmentManager().isDestroyed()) {
            // A null or empty list becomes a single page with this location, so the index below is
            // 0. If the location is absent from a non-empty list, the first page opens.
            allPois = allPois == null || allPois.isEmpty() ? Collections.singletonList(location) : allPois;
            List items = PlaceDetailItem.newItemListFromLocations(allPois);

            // No parent place list is passed, so the pages get no "PARENT_PLACE_LIST" argument.
            final Intent intent = PlaceDetailActivity.newPlaceDetailIntent(callerActivity, guide, chapter, null, items,
                    Math.max(0, indexOfLocationId(location.getLocationId(), allPois)), primaryColor, limitedPlaceDetail);

            if (primaryColor != 0) {
                ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
            }
            callerActivity.startActivity(intent);
        }
    }

    private void openAsSubGuide(ServerSideChapter chapter) {
        FragmentActivity callerActivity = this.caller.get();
        if (callerActivity != null && !callerActivity.getSupportFragmentManager().isDestroyed()) {
            // sscPath is used only on this path; the place-detail intent does not receive it.
            Intent intent = GuideStartActivity.newIntent(this.guide, chapter, sscPath, callerActivity);
            if (this.primaryColor != 0) {
                ActivityHelper.addPrimaryColorToIntent(this.primaryColor, intent);
            }
            callerActivity.startActivity(intent);
        }
    }
}
