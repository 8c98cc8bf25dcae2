// Stand-in for AdMob (com.google.android.gms.ads, not served): a full-screen ad that never
// loads; every load reports "no fill", and show() does nothing as nothing is loaded.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
    public String getAdUnitId() { return mAdUnitId; }
    public void setAdListener(AdListener listener) { mAdListener = listener; }
    public AdListener getAdListener() { return mAdListener; }

    public void loadAd(AdRequest request) {
        NoFill.report(mAdListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // nothing loaded, nothing to show
    }
}
