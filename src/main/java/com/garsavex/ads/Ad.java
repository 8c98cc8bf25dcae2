package com.garsavex.ads;

/**
 * A loaded ad that the caller shows when it chooses to.
 */
public interface Ad {

    /** Shows the ad. */
    void show();

    /** @return {@code true} once {@link #show()} has shown the ad. */
    boolean isShown();

    AdType getType();
}
