package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceListItem;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Posted with the card models of the lists and, per list id, the non-separator child count, the first non-separator child and whether the list has unsynced changes.
 */
public class PlaceListCardModelsCreatedEvent {

    private final List<PlaceListCardModel> mCardModels;

    private final Map<UUID, Integer> mChildCountsByPlaceListId;

    private final Map<UUID, PlaceListItem> mFirstNonSeparatorChildren;

    private final Set<UUID> mPlaceListsWithUnsyncedChanges;

    public PlaceListCardModelsCreatedEvent(List<PlaceListCardModel> cardModels, Map<UUID, Integer> childCountsByPlaceListId, Map<UUID, PlaceListItem> firstNonSeparatorChildren, Set<UUID> placeListsWithUnsyncedChanges) {
        mCardModels = cardModels;
        mChildCountsByPlaceListId = childCountsByPlaceListId;
        mFirstNonSeparatorChildren = firstNonSeparatorChildren;
        mPlaceListsWithUnsyncedChanges = placeListsWithUnsyncedChanges;
    }

    public List<PlaceListCardModel> getCardModels() {
        return mCardModels;
    }

    public Map<UUID, Integer> getChildCountsByPlaceListId() {
        return mChildCountsByPlaceListId;
    }

    public Map<UUID, PlaceListItem> getFirstNonSeparatorChildren() {
        return mFirstNonSeparatorChildren;
    }

    public Set<UUID> getPlaceListsWithUnsyncedChanges() {
        return mPlaceListsWithUnsyncedChanges;
    }
}
