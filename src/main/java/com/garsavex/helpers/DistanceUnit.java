package com.garsavex.helpers;

/**
 * Units of distance, with their length in meters.
 */
public enum DistanceUnit {
    METERS(1.0),
    KILOMETERS(1000.0),
    FEET(0.3048),
    MILES(1609.344);

    private final double mMeters;

    DistanceUnit(double meters) {
        mMeters = meters;
    }

    public double toMeters(double value) {
        return value * mMeters;
    }
}
