package com.garsavex.helpers;

/**
 * Warnings that are shown to the user once (see UserSharedPreferences.wasWarningShown).
 */
public enum Warning {
    LOW_STORAGE,
    OFFLINE_MAP_MISSING
}
