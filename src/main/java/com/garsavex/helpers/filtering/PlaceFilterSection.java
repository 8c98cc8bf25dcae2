package com.garsavex.helpers.filtering;

/**
 * The parts of the place filter screen.
 */
public enum PlaceFilterSection {
    LOCATION_TYPES,
    FACILITY_TYPES,
    TRIPS,
    DISTANCE,
    SORTING
}
