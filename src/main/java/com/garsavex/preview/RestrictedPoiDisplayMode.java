package com.garsavex.preview;

/**
 * How the POIs of a restricted guide are shown in lists: visible, or locked behind an overlay.
 */
public enum RestrictedPoiDisplayMode {
    VISIBLE,
    LOCKED;

    /**
     * The mode with the name, or null when there is none.
     */
    public static RestrictedPoiDisplayMode nullableValueOf(String name) {
        for (RestrictedPoiDisplayMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return null;
    }
}
