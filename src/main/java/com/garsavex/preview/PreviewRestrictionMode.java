package com.garsavex.preview;

/**
 * How a preview guide is restricted. The guide database names the mode in its
 * "pgr_restriction_mode" metadata.
 */
public enum PreviewRestrictionMode {
    /**
     * The guide's restriction is decided by its metadata flags; the POIs past the preview part of
     * the POI list are restricted.
     */
    BY_POSITION_IN_POI_LIST {
        @Override
        public RestrictionModeHandler newHandlerInstance() {
            return new PositionInPoiListRestrictionHandler();
        }
    };

    /**
     * A new handler for the guide lifecycle events of this mode.
     */
    public abstract RestrictionModeHandler newHandlerInstance();

    /**
     * The mode with the name, or null when there is none.
     */
    public static PreviewRestrictionMode nullableValueOf(String name) {
        for (PreviewRestrictionMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return null;
    }
}
