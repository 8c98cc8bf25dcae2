package com.garsavex.analytics;

/**
 * Where a tour booking link was opened from. {@link #toString()} is the label put into tour
 * booking URLs.
 */
public enum TourEventLabel {
    TRIP_DAY_TOUR("trip_day_tour");

    private final String mLabel;

    TourEventLabel(String label) {
        mLabel = label;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
