package com.garsavex.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsavex.models.Guide;

/**
 * One ad network's way of loading banners and interstitials.
 */
public interface AdProvider {

    boolean supportsInterstitial(Placement placement);

    /**
     * Starts loading a banner; the result goes to the listener.
     *
     * @return the banner view being loaded, or {@code null} when no banner is loaded.
     */
    View loadBannerAd(Activity activity, Guide guide, OnAdProvidedListener listener);

    /** Loads an interstitial that opens the target intent after it is closed. */
    void loadInterstitialAd(Activity activity, Intent targetIntent, Guide guide, Placement placement, AdListener listener);

    /** Loads an interstitial and hands it to the listener to be shown. */
    void loadInterstitialAd(Activity activity, Guide guide, Placement placement, AdListener listener);

    /** @return {@code true} if the view was a banner of this provider and has been released. */
    boolean clearBannerView(View banner);
}
