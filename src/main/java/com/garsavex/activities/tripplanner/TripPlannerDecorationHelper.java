package com.garsavex.activities.tripplanner;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.util.List;

/**
 * Colours and card models of lists.
 */
public final class TripPlannerDecorationHelper {

    /**
     * The colours a new list can take, in the order they are handed out.
     */
    static final int[] LIST_COLORS = {
            0xFF1E88E5, // blue
            0xFFE53935, // red
            0xFF43A047, // green
            0xFFFB8C00, // orange
            0xFF8E24AA, // purple
            0xFF00ACC1, // cyan
            0xFF6D4C41, // brown
            0xFFD81B60  // pink
    };

    private TripPlannerDecorationHelper() {
    }

    public static PlaceListCardModel newPlaceListCardModel(PlaceList placeList, boolean hasUnsyncedChanges,
                                                           PlaceListItem firstNonSeparatorChild, int childCount,
                                                           Context context) {
        String title = StringUtils.isEmptyString(placeList.getName())
                ? context.getString(R.string.trip_list_fragment_fallback_title) : placeList.getName();
        return new PlaceListCardModel(placeList, title, placeList.getColor(), hasUnsyncedChanges,
                firstNonSeparatorChild, childCount);
    }

    /**
     * The colour of {@link #LIST_COLORS} that the fewest of the lists use; the earlier one on a tie.
     */
    public static int getLeastUsedColor(List<PlaceList> placeLists) {
        int[] counts = new int[LIST_COLORS.length];
        for (PlaceList placeList : placeLists) {
            for (int i = 0; i < LIST_COLORS.length; i++) {
                if (LIST_COLORS[i] == placeList.getColor()) {
                    counts[i]++;
                }
            }
        }
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] < counts[best]) {
                best = i;
            }
        }
        return LIST_COLORS[best];
    }
}
