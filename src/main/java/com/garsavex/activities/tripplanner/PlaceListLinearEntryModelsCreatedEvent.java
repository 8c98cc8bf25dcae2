package com.garsavex.activities.tripplanner;

import java.util.List;

/**
 * Posted with the entries built for an "add to list" chooser.
 */
public class PlaceListLinearEntryModelsCreatedEvent {

    private final List<PlaceListLinearEntryModel> mEntryModels;

    public PlaceListLinearEntryModelsCreatedEvent(List<PlaceListLinearEntryModel> entryModels) {
        mEntryModels = entryModels;
    }

    public List<PlaceListLinearEntryModel> getEntryModels() {
        return mEntryModels;
    }
}
