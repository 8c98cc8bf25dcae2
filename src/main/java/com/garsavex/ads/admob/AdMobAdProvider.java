/*
 * Serves AdMob banner and interstitial ads to the app's ad framework through the AdProvider
 * interface. The constructor starts the Mobile Ads SDK with the app id when ads are enabled. Each
 * load method picks an ad unit through AdsHelper, builds a request carrying guide parameters,
 * starts an asynchronous load and reports the outcome through a listener. Banners are returned at
 * once as an AdView and reported loaded later. Interstitials are reported through the two inner
 * listener classes, which wrap the loaded AdMob ad in an AdMobInterstitial. When a user preference
 * is set, each request also shows a toast with its ad unit and test-ad flag.
 */
package com.garsavex.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.ads.AdProvider;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdProvidedListener;
import com.garsavex.ads.Placement;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;

import java.lang.ref.WeakReference;

/**
 * AdMob advertisement service
 */
public class AdMobAdProvider extends AdListener implements AdProvider{

    /**
     * Reads the application context from the AppState singleton, so that singleton must already
     * hold a context. When ads are disabled the constructor returns early and the Mobile Ads SDK
     * is not initialized.
     */
    public AdMobAdProvider(){
        Context applicationContext = AppState.getInstance().getApplicationContext();
        if (!AdsHelper.areAdsEnabled(applicationContext)) {
            return;
        }
        MobileAds.initialize(applicationContext, applicationContext.getString(R.string.admob_app_id));
    }

    @Override
    public boolean supportsInterstitial(Placement placement) {
        // Accepts every placement, including null, because the placement is never inspected.
        return true;
    }

    /**
     * Returns null when ads are disabled. Otherwise it returns the AdView at once, before anything
     * has loaded, so the caller can place it right away while success or failure arrives later
     * through onAdProvidedListener. The listener is set before loadAd so that no early callback is
     * lost.
     */
    @Override
    public View loadBannerAd(Activity activity, Guide curGuide, OnAdProvidedListener onAdProvidedListener){

        if (!AdsHelper.areAdsEnabled(activity)){
            return null;
        }

        TwLog.i(getClass(), "setupBannerAD");

        final AdView adView = new AdView(activity);
        //Set ad constraints
        AdSize bannerAdSize = AdSize.BANNER;
        // Every banner from this provider uses the fixed standard banner size.
        adView.setAdSize(bannerAdSize);

        //Select ad unit
        String adUnits = AdsHelper.getAdUnit(activity, AdType.BANNER);
        adView.setAdUnitId(adUnits);
        // Routes this banner's outcome to the listener passed with it, together with this view.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                onAdProvidedListener.onAdProvidedSuccessfully(adView);
            }

            // On failure the caller is told first, and then the view is paused and destroyed
            // through clearBannerView, so the view returned earlier should not be reused.
            @Override
            public void onAdFailedToLoad(int errQuery) {
                onAdProvidedListener.onAdProviderFailed();
                clearBannerView(adView);
            }
        });

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        // Debug aid: the toast names the provider class and the ad unit, and shows whether test
        // ads are requested.
        if(userSharedPreferences.shouldShowAdRequestToast()){

            String message = getClass().getSimpleName()+" requesting ad:\n"+ adUnits + ", test ad = " + userSharedPreferences.shouldShowTestAds();
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        //Load ad units, add parameters to ad request
        AdRequest adRequest = AdsHelper.getAdRequestWithAdditionalParams(curGuide);
        // The load is asynchronous. The listener set above fires only after this method has
        // returned the view.
        adView.loadAd(adRequest);

        TwLog.i(getClass(), "Ad unit: " + adUnits);

        return adView;
    }

    /**
     * Load interstitial ad
     * @param activity
     * @param intent
     * @param guide
     * @param placement
     * @param listener - Allows to use custom listener for ad
     * @see #loadInterstitialAd(Activity, Guide, Placement, com.garsavex.ads.AdListener) - more simplified version
     */
    private void loadInterstitialAd(final Activity activity, final Intent intent, final Guide guide, final Placement placement,
                                    final AdListener listener){

        // With ads disabled nothing is loaded and the listener gets no callback at all, so the
        // caller's flow waits on an event that never comes.
        if (!AdsHelper.areAdsEnabled(activity)){
            return;
        }

        GuideManager guideManager = GuideManager.getInstance();
        guideManager.getCurrentGuideList().getGuideDataModel(guide.getGuideId());

        final String adUnit = AdsHelper.getAdUnit(activity, AdType.INTERSTITIAL);

        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnit);

        // The guide-download listener needs the ad itself so it can call show() from onAdLoaded.
        // It receives a weak reference here, before loadAd can trigger that callback.
        if(listener instanceof InterstitialGuideDownloadListener){

            final InterstitialGuideDownloadListener downloadListener = (InterstitialGuideDownloadListener) listener;
            downloadListener.setInterstitialAd(interstitialAd);
        }

        interstitialAd.setAdListener(listener);

        AdRequest adRequest = AdsHelper.getAdRequestWithAdditionalParams(guide);

        // Load interstitial ad with added parameters
        interstitialAd.loadAd(adRequest);

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        if(userSharedPreferences.shouldShowAdRequestToast()){
            String message = getClass().getSimpleName()+" requesting ad:\n"+adUnit + ", test ad = " + userSharedPreferences.shouldShowTestAds();
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        TwLog.i(getClass(), "Ad unit: " + adUnit);
    }

    /**
     * Wraps the caller's listener so that the interstitial is shown as soon as it loads. When it
     * is closed, the target intent starts at once or is deferred until the guide download
     * finishes.
     */
    @Override
    public void loadInterstitialAd(Activity activity, Intent intent, Guide guide, Placement placement, com.garsavex.ads.AdListener adListener){
        loadInterstitialAd(activity, intent, guide, placement, new InterstitialGuideDownloadListener(activity, guide, intent, adListener));
    }

    /**
     * Unlike the intent variant, this path does not show the ad itself. The caller receives an
     * AdMobInterstitial in onAdLoaded and decides when to show it.
     */
    @Override
    public void loadInterstitialAd(final Activity activity, final Guide guide, final Placement placement,
                                   final com.garsavex.ads.AdListener adListener) {
        final String adUnit = AdsHelper.getAdUnit(activity, AdType.INTERSTITIAL);

        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnit);
        // The wrapper holds the ad strongly so it can hand it over when loading succeeds.
        interstitialAd.setAdListener(new SimpleAdListenerWrapper(adListener, interstitialAd));

        AdRequest adRequest = AdsHelper.getAdRequestWithAdditionalParams(guide);

        // Load interstitial ad with added parameters
        interstitialAd.loadAd(adRequest);

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        if(userSharedPreferences.shouldShowAdRequestToast()){
            String message = getClass().getSimpleName() +" requesting ad:\n"+adUnit + ", test ad = " + userSharedPreferences.shouldShowTestAds();
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        TwLog.i(getClass(), "Ad unit: " + adUnit);
    }

    /**
     * The provider's own AdListener callbacks do nothing. Ad events are handled by the listener
     * attached to each request.
     */
    @Override
    public void onAdOpened(){}

    @Override
    public void onAdClosed(){}

    @Override
    public void onAdLeftApplication(){}


    /**
     * Returns true only for an AdView, which is paused and then destroyed. Null or any other kind
     * of view returns false and is left untouched. The method is synchronized on the provider, so
     * concurrent clears do not interleave.
     */
    @Override
    public synchronized boolean clearBannerView(View banner) {

        if(banner != null && banner instanceof AdView){

            AdView adView = (AdView) banner;
            adView.pause();
            adView.destroy();
            return true;
        }
        return false;
    }

    /**
     * Forwards AdMob interstitial callbacks to the app's ad listener.
     */
    private class SimpleAdListenerWrapper extends AdListener{

        /**
         * The app-level listener that receives every forwarded callback.
         */
        private com.garsavex.ads.AdListener mListener;
        private InterstitialAd mInterstitialAd;

        SimpleAdListenerWrapper(com.garsavex.ads.AdListener listener, InterstitialAd interstitialAd){
            this.mListener = listener;
            this.mInterstitialAd = interstitialAd;


        }
        @Override
        public void onAdClosed() {
            mListener.onAdClosed();
        }

        /**
         * Turns AdMob's integer error code into text for the app listener; for example, code 3
         * becomes "ADMOB error code: 3".
         */
        @Override
        public void onAdFailedToLoad(int i) {
            mListener.onAdFailedToLoad("ADMOB error code: "+i);
        }

        @Override
        public void onAdOpened() {
            mListener.onAdOpened();
        }

        /**
         * Each successful load produces a new AdMobInterstitial around the same AdMob ad.
         */
        @Override
        public void onAdLoaded() {

            mListener.onAdLoaded(new AdMobInterstitial(mInterstitialAd));
        }
    }

    /**
     * Shows the interstitial as soon as it loads. When it closes, this listener opens the guide or
     * marks it to open once the download ends. Activity, guide and ad are held weakly so the
     * listener does not keep them alive. The target intent is held strongly. Each callback is also
     * passed on to the caller's listener.
     */
    private class InterstitialGuideDownloadListener extends AdListener{

        private WeakReference<Activity> mActivityWeakReference;
        private WeakReference<Guide> weakReferenceGuide;
        /**
         * Stays null until setInterstitialAd is called. While it is unset, or after the ad has
         * been collected, onAdLoaded neither shows the ad nor notifies the caller.
         */
        private WeakReference<InterstitialAd> mAdWeakReference;
        private Intent mTargetIntent;
        private com.garsavex.ads.AdListener mListener;

        public InterstitialGuideDownloadListener(Activity activity, Guide curGuide, Intent targetIntent, com.garsavex.ads.AdListener listener){
            mActivityWeakReference = new WeakReference<Activity>(activity);
            weakReferenceGuide = new WeakReference<Guide>(curGuide);
            mTargetIntent = targetIntent;
            mListener = listener;
        }

        /**
         * Shows the ad before notifying the caller's listener, so the caller receives an ad that
         * is already on screen.
         */
        @Override
        public void onAdLoaded() {
            if(mAdWeakReference != null && mAdWeakReference.get() != null){

                TwLog.i(getClass(), "Guide download interstitial received: "+mAdWeakReference.get());
                mAdWeakReference.get().show();
                mListener.onAdLoaded(new AdMobInterstitial(mAdWeakReference.get()));
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // Works even without an ad reference, in which case the log line carries an empty ad
            // name.
            InterstitialAd ad = mAdWeakReference != null?mAdWeakReference.get():null;
            String adName = ad == null?"":ad.toString();
            TwLog.w(getClass(), "Guide download interstitial failed: "+adName+". Error code: "+errorCode);
            mListener.onAdFailedToLoad("ADMOB error code: "+errorCode);
        }


        /**
         * The caller is notified before any check. If the activity is still alive, the
         * open-after-download flag is cleared while the ad is on screen, and onAdClosed decides
         * again.
         */
        @Override
        public void onAdOpened() {
            mListener.onAdOpened();

            if(mActivityWeakReference == null){
                TwLog.w(getClass(), "Guide download interstitial: activity reference is null!");
                return;

            }
            TwLog.i(getClass(), "Guide download interstitial shown: "+mAdWeakReference.get());

            Activity activity = mActivityWeakReference.get();
            if(activity != null){
                DataController.getInstance().getUserSharedPreferences().setOpenGuideAfterDownload(false);
            } else {
                TwLog.w(getClass(), "Guide download interstitial: lost activity reference!");
            }
        }

        /**
         * The caller is notified first. If the activity or the guide has been collected, nothing
         * is opened. Otherwise a finished download starts the target intent now, and an unfinished
         * one sets the flag so that the guide opens after the download.
         */
        @Override
        public void onAdClosed() {
            mListener.onAdClosed();
            if (mActivityWeakReference == null) {
                TwLog.e(getClass(), "Guide download interstitial: activity reference is null!");
                return;
            }
            TwLog.e(getClass(), "onDismissScreen" + mAdWeakReference.get());
            Activity activity = mActivityWeakReference.get();
            Guide curGuide = weakReferenceGuide.get();

            if (activity == null) {

                TwLog.e(getClass(), "interstitial dismissScreen(); activity is null. " + mAdWeakReference.get());
                return;
            } else if (curGuide == null) {

                TwLog.e(getClass(), "interstitial dismissScreen(); guide is null. " + mAdWeakReference.get());
                return;
            }

            DataController dataController = DataController.getInstance();
            UserSharedPreferences userSharedPreferences = dataController.getUserSharedPreferences();
            //Open the guide now if its download has finished, otherwise flag it to be opened after the download
            if (userSharedPreferences.isGuideDownloadFinished()) {
                activity.startActivity(mTargetIntent);
            } else {
                userSharedPreferences.setOpenGuideAfterDownload(true);
            }
        }

        /**
         * Must be called before loadAd, as the private loadInterstitialAd does. Otherwise
         * onAdLoaded finds no ad to show.
         */
        public void setInterstitialAd(InterstitialAd interstitialAd){

            mAdWeakReference = new WeakReference<InterstitialAd>(interstitialAd);
        }
    }
}
