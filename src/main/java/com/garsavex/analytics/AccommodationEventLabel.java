package com.garsavex.analytics;

/**
 * Where an accommodation booking link was opened from. {@link #toString()} is the label put into
 * booking URLs and analytics.
 */
public enum AccommodationEventLabel {
    POI("poi"),
    HOME_BASE("home_base");

    private final String mLabel;

    AccommodationEventLabel(String label) {
        mLabel = label;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
