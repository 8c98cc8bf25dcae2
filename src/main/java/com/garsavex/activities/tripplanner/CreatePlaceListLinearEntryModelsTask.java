/*
 * Builds a checkable entry model for each place list on a background thread, marking whether a
 * given item or POI is already in that list, and posts the entries as a
 * PlaceListLinearEntryModelsCreatedEvent on the default EventBus. Membership is checked through
 * the database mapping DAO. Cancellation stops the run without posting, and every exit after the
 * DAO lookup clears the task's references.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CreatePlaceListLinearEntryModelsTask extends AsyncTask<Void, Void, Void> {

    private List<PlaceList> mPlaceLists;
    private PlaceListItem mPlaceListItem;
    private ServerSideChapter mPoi;

    /**
     * Shared by both public constructors, so the place list list is never null; each public
     * constructor then sets exactly one of the item or the POI.
     */
    private CreatePlaceListLinearEntryModelsTask(@NonNull List<PlaceList> placeLists) {
        if (placeLists == null) {
            throw new IllegalArgumentException("PlaceLists must not be null!");
        }
        mPlaceLists = placeLists;
    }

    public CreatePlaceListLinearEntryModelsTask(@NonNull List<PlaceList> placeLists,
                                                @NonNull PlaceListItem placeListItem) {
        this(placeLists);
        if (placeListItem == null) {
            throw new IllegalArgumentException("placeListItem must not be null!");
        }
        mPlaceListItem = placeListItem;
    }

    public CreatePlaceListLinearEntryModelsTask(@NonNull List<PlaceList> placeLists, @NonNull ServerSideChapter poi) {
        this(placeLists);
        if (poi == null) {
            throw new IllegalArgumentException("poi must not be null!");
        }
        mPoi = poi;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int placeListCount = mPlaceLists.size();

        List<PlaceListLinearEntryModel> cardModelList = new ArrayList<PlaceListLinearEntryModel>(placeListCount);

        PlaceListToPlaceListItemDao mapPlaceListToPlaceListItemDao = null;
        // Both public constructors set an item or a POI, so the mapping DAO is requested for every
        // task made through them.
        if (mPlaceListItem != null || mPoi != null) {
            try {
                mapPlaceListToPlaceListItemDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao();
            } catch (SQLException e) {
                // If the DAO cannot be obtained, the loop still runs and every entry is left
                // unchecked.
                TwLog.w(getClass(), "Could not access PlaceListToPlaceListItemDao!");
            }
        }
        if (isCancelled()) {
            clean();
            return null;
        }

        for (int i = 0; i < placeListCount; i++) {
            PlaceList placeList = mPlaceLists.get(i);

            boolean checked = false;
            if (mapPlaceListToPlaceListItemDao != null) {
                try {
                    // The item is tested first; the POI is tested only when the item is null or
                    // not in this list.
                    if (mPlaceListItem != null && mapPlaceListToPlaceListItemDao.isItemInList(mPlaceListItem, placeList)) {
                        checked = true;
                    } else if (mPoi != null && mapPlaceListToPlaceListItemDao.isPoiInList(mPoi, placeList)) {
                        checked = true;
                    }
                } catch (SQLException e) {
                    // A failed membership check leaves this entry unchecked and moves on to the
                    // next list.
                    TwLog.w(getClass(), "Could not check if item " + (mPoi != null ? mPoi : mPlaceListItem) + " is in list: " + placeList);
                }
            }
            if (isCancelled()) {
                clean();
                return null;
            }

            // Entries follow the input order of the place lists, so position i in the event
            // matches list i.
            PlaceListLinearEntryModel model = new PlaceListLinearEntryModel(placeList.getName(), placeList.getColor(), checked);
            cardModelList.add(model);
        }

        if (isCancelled()) {
            clean();
            return null;
        }

        PlaceListLinearEntryModelsCreatedEvent modelsCreatedEvent = new PlaceListLinearEntryModelsCreatedEvent(cardModelList);
        EventBus.getDefault().post(modelsCreatedEvent);

        clean();
        return null;
    }

    /**
     * Drops the list, item and POI so the finished or cancelled task does not keep them reachable.
     */
    private void clean() {
        mPlaceListItem = null;
        mPlaceLists = null;
        mPoi = null;
    }
}
