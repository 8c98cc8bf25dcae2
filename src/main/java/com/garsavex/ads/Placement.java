package com.garsavex.ads;

/**
 * Where in the app an interstitial ad is requested.
 */
public enum Placement {
    /** Between actions inside an opened guide. */
    GUIDE_NAVIGATION,
    /** While a guide is downloading. */
    GUIDE_DOWNLOAD
}
