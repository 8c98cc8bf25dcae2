package com.garsavex.ads;

import android.view.View;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tries the configured providers in priority order and moves to the next one each time a provider
 * fails.
 */
public abstract class AbstractAd implements OnAdProvidedListener {

    // NOTE: mCurrentAdNetworkIndex may be greater than or equal to mProviders.size() to indicate no
    // available AdNetworks.
    private volatile int mCurrentAdNetworkIndex;

    /**
     * Replaced as a whole by loadProviders and never modified in place. getProviders hands out
     * copies.
     */
    private volatile List<AdProvider> mProviders;

    private volatile boolean mIsLoaded;

    private volatile OnAdChangedStatusListener mChangeStatusListener;

    private Guide mGuide;

    public AbstractAd(Guide guide) {
        mCurrentAdNetworkIndex = 0;

        mGuide = guide;
        loadProviders(mGuide);
    }

    protected AdProvider getAdProvider() {
        if (mCurrentAdNetworkIndex < mProviders.size()) {
            return mProviders.get(mCurrentAdNetworkIndex);
        } else {
            return null;
        }
    }

    private void loadProviders(Guide guide) {
        final ServerConfig config = AppState.getInstance().getServerConfig();
        // A guide counts as free when there is none or the signed-in user has not purchased it.
        final boolean freeGuide = (guide == null
                || !GuideManager.getInstance().getCurrentGuideList().isPurchased(guide.getGuideId(),
                    UserAccountManager.getInstance().getSignedInUserId()));
        final List<AdNetwork> adNetworks;

        if (config != null && config.isStatusOK()) {
            if (freeGuide) {
                adNetworks = config.getAdNetworkPrioritiesFree();
            } else {
                adNetworks = config.getAdNetworkPrioritiesPaid();
            }
        } else {
            adNetworks = null;
        }

        // A missing or non-OK config, or a list containing NONE, leaves no providers.
        // getAdProvider then returns null.
        if (adNetworks != null && !adNetworks.contains(AdNetwork.NONE)) {
            mProviders = createAdProviders(adNetworks);
        } else {
            mProviders = Collections.emptyList();
        }

        // Every reload starts again from the first provider.
        mCurrentAdNetworkIndex = 0;
    }

    public synchronized void reloadProviders() {
        loadProviders(mGuide);
    }

    protected List<AdProvider> getProviders() {
        return new ArrayList<>(mProviders);
    }

    private static List<AdProvider> createAdProviders(List<AdNetwork> adNetworks) {
        List<AdProvider> providers = new ArrayList<>();

        for (AdNetwork network : adNetworks) {
            providers.add(network.newProviderInstance());
        }
        return providers;
    }

    @Override
    public synchronized void onAdProvidedSuccessfully(View ad) {
        // A null view counts as a provider failure and moves on to the next provider.
        if (ad == null) {
            onAdProviderFailed();
            return;
        }

        mIsLoaded = true;
        // The listener must be set before any provider reports, otherwise this throws.
        mChangeStatusListener.onAdRequestFinished(this);
    }

    @Override
    public synchronized void onAdProviderFailed() {
        // Invoke the next AdNetwork if one exists
        if (mCurrentAdNetworkIndex + 1 < mProviders.size()) {
            mCurrentAdNetworkIndex++;
            loadAd();
        } else {
            mIsLoaded = false;
            mChangeStatusListener.onAdRequestFinished(this);
            // The listener hears the final result before the subclass cleans up.
            onAdFailureFinalize();
        }
    }

    /**
     * Check if the ad is loaded.
     * @return {@code true} if an ad  is loaded, {@code false} otherwise.
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Sets a callback for all request handling including failures and successful requests.
     *
     * @param listener OnAdChangedStatusListener to get notified when request handling finishes.
     */
    protected synchronized void setChangeStatusListener(OnAdChangedStatusListener listener) {
        mChangeStatusListener = listener;
    }

    /**
     * Requests an ad from the current provider. Called again with the next provider after a
     * provider fails.
     */
    protected abstract void loadAd();

    /**
     * Called once all providers have failed.
     */
    protected abstract void onAdFailureFinalize();

    /**
     * Return the guide associated with this Ad.
     *
     * @return The guide this ad is associated with.
     */
    protected final Guide getGuide() {
        return mGuide;
    }
}
