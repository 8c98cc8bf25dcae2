/*
 * Runs one ad request by trying ad providers in order until one loads. The provider list comes
 * from server config: the paid priority list when the guide's data model has a linked user and is
 * flagged as value, otherwise the free list. execute starts with the next provider, and each
 * failure callback moves to the following one. The outer listener hears of a failure only once the
 * list is exhausted. mExecuting blocks a second execute until the request ends in a load or a
 * final failure.
 */
package com.garsavex.ads;

import android.app.Activity;

import com.garsavex.AppState;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>
 * Requests an ad of a given type, trying each {@link AdProvider} in order until one of them
 * loads an ad.
 * </p>
 */
public class AdRequest implements AdListener {

    private volatile boolean mExecuting;

    /**
     * Points at the next provider to try; onAdLoaded steps it back one so the provider that
     * succeeded is tried first on the next execute.
     */
    private ListIterator<AdProvider> mProviderIterator;

    private AdType mAdType;

    private Placement mPlacement;

    private Activity mActivity;

    private Guide mGuide;

    private AdListener mListener;

    public AdRequest(AdType adType, Placement placement, Guide guide, AdListener listener, Activity activity) {
        mAdType = adType;
        mPlacement = placement;
        mListener = listener;
        mGuide = guide;
        mActivity = activity;

        loadProviders(mGuide);
    }

    public void execute() {
        if (mExecuting) {
            TwLog.w(getClass(), "Already executing...");
            return;
        }
        setExecuting(true);

        // With no providers (missing or failed config, or NONE in the list), the request fails at
        // once through onAdFailedToLoad, which also clears mExecuting.
        if (mProviderIterator.hasNext()) {
            executeInternal(mProviderIterator.next());
        } else {
            onAdFailedToLoad("No AdProviders available to serve this request!");
        }
    }

    private void executeInternal(AdProvider provider) {
        // Only INTERSTITIAL issues a provider call; for any other type nothing is requested.
        switch (mAdType) {
            case INTERSTITIAL:
                provider.loadInterstitialAd(mActivity, mGuide, mPlacement, this);
                break;
        }
    }

    private void loadProviders(Guide guide) {
        final ServerConfig config = AppState.getInstance().getServerConfig();
        final GuideDataModel dataModel = guide != null
                ? GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId())
                : null;
        // The list of free ads is used when there is no guide, no data model, a linked user id of
        // -1, or the model is not flagged as value.
        final boolean freeGuide = (dataModel == null || dataModel.getLinkedUserId() == -1 ||
                !dataModel.isValue());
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

        List<AdProvider> providers;
        // NONE anywhere in the priority list disables all providers, even if other networks are
        // listed.
        if (adNetworks != null && !adNetworks.contains(AdNetwork.NONE)) {
            providers = createAdProviders(adNetworks);
        } else {
            providers = Collections.emptyList();
        }
        mProviderIterator = providers.listIterator();
    }

    private static List<AdProvider> createAdProviders(List<AdNetwork> adNetworks) {
        List<AdProvider> providers = new ArrayList<>();

        for (AdNetwork network : adNetworks) {
            providers.add(network.newProviderInstance());
        }
        return providers;
    }

    private synchronized void setExecuting(boolean executing) {
        mExecuting = executing;
    }

    @Override
    public void onAdClosed() {
        mListener.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(String s) {
        // Intermediate failures are not forwarded; the listener receives only the message from the
        // last provider.
        if (mProviderIterator.hasNext()) {
            executeInternal(mProviderIterator.next());
        } else {
            setExecuting(false);
            mListener.onAdFailedToLoad(s);
        }
    }

    @Override
    public void onAdOpened() {
        mListener.onAdOpened();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Example: with providers A and B, A fails and B loads, so the iterator sits past B;
        // previous() moves it back so the next execute starts with B.
        if (mProviderIterator.hasPrevious()) {
            mProviderIterator.previous();
        }
        setExecuting(false);
        mListener.onAdLoaded(ad);
    }
}
