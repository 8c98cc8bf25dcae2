package com.garsavex.ads.admob;

import com.google.android.gms.ads.InterstitialAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdType;

/**
 * A loaded AdMob interstitial as an app {@link Ad}.
 */
public class AdMobInterstitial implements Ad {

    private final InterstitialAd mInterstitialAd;
    private boolean mShown;

    public AdMobInterstitial(InterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
    }

    @Override
    public void show() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mShown = true;
        }
    }

    @Override
    public boolean isShown() {
        return mShown;
    }

    @Override
    public AdType getType() {
        return AdType.INTERSTITIAL;
    }
}
