package com.garsavex.ads;

import android.app.Activity;
import android.view.View;

import com.garsavex.models.Guide;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A banner ad loaded from the configured ad providers, falling back to the next provider when
 * one fails.
 *
 */
public class BannerAd extends AbstractAd {

    private View mAdView;

    private Callable<View> mCallable;

    public BannerAd(Guide guide) {
        super(guide);
        mCallable = null;
    }

    /**
     * Loads a banner ad view.
     * @param activity The activity providing the context this ad will load.
     * @param listener Provider of callbacks on the load state.
     * @return {@link View} containing the ad on a successful request, {@code null} otherwise.
     */
    public View loadAd(final Activity activity, OnAdChangedStatusListener listener) {
        // With no providers the method returns null and never sets the listener.
        final List<AdProvider> providers = getProviders();

        if (providers.isEmpty()) {
            mCallable = null;
            return null;
        }

        // Set before the first call, because a failing provider may report back, and reach the
        // listener, before callBanner returns.
        setChangeStatusListener(listener);

        // The callable loads a banner from the current provider; it is called again after a
        // provider fails.
        mCallable = new Callable<View>() {
            @Override
            public View call() throws Exception {
                // Looked up on every call, so after onAdProviderFailed advances the index the same
                // callable asks the next provider.
                AdProvider provider = getAdProvider();
                if (provider == null) {
                    return null;
                }
                return provider.loadBannerAd(activity, getGuide(), BannerAd.this);
            }
        };
        return callBanner();
    }

    public void clearBannerView(View view) {
        for (AdProvider provider : getProviders()) {
            // Stops at the first provider that reports it cleared the view.
            if (provider.clearBannerView(view)) {
                break;
            }
        }
    }

    /**
     * Loads a banner from the current provider using the callable set up in
     * {@link #loadAd(Activity, OnAdChangedStatusListener)}.
     */
    @Override
    protected void loadAd() {
        callBanner();
    }

    private View callBanner() {
        if (mCallable == null) {
            // This should have already been handled previously, but just in case.
            return null;
        }

        try {
            return mCallable.call();
        } catch (Exception e) {
            // An exception only yields null here. It does not move on to the next provider.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * Stores the provided ad view.
     */
    @Override
    public void onAdProvidedSuccessfully(View view) {
        // Stored before the listener is notified, so getAdView already returns it in the callback.
        mAdView = view;
        super.onAdProvidedSuccessfully(view);
    }

    /**
     *
     * @return A reference to {@link View} containing the ad provided for this banner.
     */
    public View getAdView() {
        return mAdView;
    }

    @Override
    protected void onAdFailureFinalize() {
        // Cleared once every provider has failed, so getAdView returns null.
        mAdView = null;
    }
}
