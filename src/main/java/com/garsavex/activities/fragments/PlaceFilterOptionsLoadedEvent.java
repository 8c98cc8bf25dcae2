package com.garsavex.activities.fragments;

import com.garsavex.helpers.filtering.PlaceFilterOptions;

/**
 * The saved and the default place filter options of a guide, loaded off the main thread for the
 * one caller (a map screen) that asked for them.
 */
public class PlaceFilterOptionsLoadedEvent {

    private final int mCallerId;
    public final PlaceFilterOptions savedOptions;
    public final PlaceFilterOptions defaultOptions;

    public PlaceFilterOptionsLoadedEvent(int callerId, PlaceFilterOptions savedOptions, PlaceFilterOptions defaultOptions) {
        mCallerId = callerId;
        this.savedOptions = savedOptions;
        this.defaultOptions = defaultOptions;
    }

    /** Tells the caller instance apart from others of its class. */
    public static int getCallerId(Object caller) {
        return System.identityHashCode(caller);
    }

    /** True when the options were loaded for this caller. */
    public boolean isFor(Object caller) {
        return getCallerId(caller) == mCallerId;
    }
}
