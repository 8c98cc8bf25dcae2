package com.garsavex.activities.fragments;

/**
 * The upgrade of the downloaded maps to a new map version. Only the way an upgrade goes
 * ({@link MapUpgradePath}) is kept, in the user's preferences, while it runs.
 */
public final class MapUpgradeFragment {

    private MapUpgradeFragment() {
    }

    /** How the maps are brought to the new version. */
    public enum MapUpgradePath {
        /** The downloaded maps are downloaded again in the new version. */
        UPDATE_MAPS,
        /** The downloaded maps are deleted; the user downloads the maps needed again. */
        DELETE_MAPS
    }
}
