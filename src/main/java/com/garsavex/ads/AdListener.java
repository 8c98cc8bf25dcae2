package com.garsavex.ads;

/**
 * Callbacks of an ad request, independent of the ad network.
 */
public interface AdListener {

    void onAdClosed();

    /** @param reason A readable reason, e.g. the network's error code. */
    void onAdFailedToLoad(String reason);

    void onAdOpened();

    void onAdLoaded(Ad ad);
}
