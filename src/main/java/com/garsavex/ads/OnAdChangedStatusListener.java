package com.garsavex.ads;

/**
 * Told when an {@link AbstractAd} has finished its request, loaded or not.
 */
public interface OnAdChangedStatusListener {

    void onAdRequestFinished(AbstractAd ad);
}
