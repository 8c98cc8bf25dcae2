package com.garsavex.analytics;

/**
 * Where a restaurant booking link was opened from (no screen reports one yet).
 */
public enum RestaurantEventLabel {
}
