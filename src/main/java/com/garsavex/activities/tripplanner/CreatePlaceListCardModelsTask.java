/*
 * Builds one card model per place list on whatever thread runs this Callable, then posts a
 * PlaceListCardModelsCreatedEvent on the default EventBus with the cards, each list's
 * non-separator child count, its first non-separator child, and the ids of lists with unsynced
 * changes. cancel() may be called from another thread; the flag is checked between database steps,
 * and a cancelled or failed run returns an empty list and posts no event.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class CreatePlaceListCardModelsTask implements Callable<List<PlaceListCardModel>> {

    private List<PlaceList> mPlaceLists;
    private Context mApplicationContext;
    /**
     * Volatile so that a cancel() made on another thread is seen by the thread running call().
     */
    private volatile boolean isCancelled = false;

    public CreatePlaceListCardModelsTask(@NonNull List<PlaceList> placeLists, @NonNull Context context) {
        if (placeLists == null) {
            throw new IllegalArgumentException("placeLists must not be null!");
        }
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }
        mPlaceLists = placeLists;
        // Only the application context is kept, so the task does not hold an activity.
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    public List<PlaceListCardModel> call() {
        int placeListCount = mPlaceLists.size();

        List<PlaceListCardModel> cardModelList = new ArrayList<>(placeListCount);
        Map<UUID, Integer> childCountsByPlaceListId = new HashMap<>(placeListCount);
        Map<UUID, PlaceListItem> firstNonSeparatorChilds = new HashMap<>(placeListCount);

        // Stays null until the first list is reached; with an empty input list the loop never runs
        // and it is replaced by an empty set below.
        Set<UUID> placeListsWithUnsyncedChanges = null;
        for (int i = 0; i < placeListCount; i++) {
            PlaceList placeList = mPlaceLists.get(i);
            UUID placeListId = placeList.getPlaceListId();
            if (placeListsWithUnsyncedChanges == null) {
                // First, check which PlaceList objects have unsynced changes
                // The result is cached for the following PlaceLists.
                try {
                    // The lookup uses the first list's guide id and user id, and the resulting set
                    // is reused for every later list.
                    placeListsWithUnsyncedChanges = TripPlannerDataHelper.getUnsyncedPlaceListIds(placeList.getGuideId(), placeList.getUserId());
                } catch (SQLException e) {
                    TwLog.w(getClass(), "Could not check which PlaceLists have unsynced changes!", e);
                    // Without the unsynced set no card can be built, so the whole run returns an
                    // empty list and posts no event.
                    return Collections.emptyList();
                }
            }

            int nonSeparatorChildCount;
            try {
                nonSeparatorChildCount = TripPlannerDataHelper.getNonSeparatorChildCount(placeList);
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not get child count for PlaceList: " + placeList, e);
                // A list whose count cannot be read is skipped entirely: it gets no card and no
                // entry in either map.
                continue;
            }
            if (isCancelled()) {
                return Collections.emptyList();
            }

            PlaceListItem firstNonSeparatorChild;
            try {
                firstNonSeparatorChild = TripPlannerDataHelper.getFirstNonSeparatorChild(placeList);
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not get first child for PlaceList: " + placeList, e);
                continue;
            }
            if (isCancelled()) {
                return Collections.emptyList();
            }

            // Both maps are filled only for lists that also get a card, so cards and map entries
            // always cover the same lists.
            childCountsByPlaceListId.put(placeListId, nonSeparatorChildCount);
            firstNonSeparatorChilds.put(placeListId, firstNonSeparatorChild);

            PlaceListCardModel placeListCardModel = TripPlannerDecorationHelper.newPlaceListCardModel(placeList,
                                                                                                      placeListsWithUnsyncedChanges.contains(placeListId),
                                                                                                      firstNonSeparatorChild,
                                                                                                      nonSeparatorChildCount,
                                                                                                      mApplicationContext);
            cardModelList.add(placeListCardModel);
        }

        if (placeListsWithUnsyncedChanges == null) {
            placeListsWithUnsyncedChanges = Collections.emptySet();
        }

        if (isCancelled()) {
            return Collections.emptyList();
        }

        // Example: three lists where the second list's first-child query fails give two cards, two
        // entries in each map, and the unsynced set.
        PlaceListCardModelsCreatedEvent placeListCardModelsCreatedEvent = new PlaceListCardModelsCreatedEvent(cardModelList,
                                                                                                              childCountsByPlaceListId,
                                                                                                              firstNonSeparatorChilds,
                                                                                                              placeListsWithUnsyncedChanges);
        EventBus.getDefault().post(placeListCardModelsCreatedEvent);

        // The same list that was posted in the event is also returned to the caller.
        return cardModelList;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void cancel() {
        isCancelled = true;
    }
}
