// Stand-in for AdMob (com.google.android.gms.ads, not served): a banner view that stays empty;
// every load reports "no fill" to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) { mAdSize = adSize; }
    public AdSize getAdSize() { return mAdSize; }
    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
    public String getAdUnitId() { return mAdUnitId; }
    public void setAdListener(AdListener listener) { mAdListener = listener; }
    public AdListener getAdListener() { return mAdListener; }

    public void loadAd(AdRequest request) {
        if (mDestroyed) return;
        NoFill.report(mAdListener);
    }

    public void pause() {}
    public void resume() {}

    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
        removeAllViews();
    }
}
