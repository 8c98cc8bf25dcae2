package com.garsavex.analytics;

/**
 * Where a restaurant booking link was opened from.
 */
public enum RestaurantEventLabel {
    POI
}
