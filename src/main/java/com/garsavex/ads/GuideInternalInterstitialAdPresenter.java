package com.garsavex.ads;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.DataController;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * The interstitial presenter used inside a guide. An interstitial is triggered on every 10th
 * action performed by the user.
 */
public final class GuideInternalInterstitialAdPresenter implements AdListener {

    /**
     * The amount of trigger events needed to actually display an interstitial ad. Used to control
     * ad frequency.
     */
    private static final int ACTION_COUNT_TRIGGER = 10;

    /**
     * The interstitial instance as received from {@link #onAdLoaded(com.garsavex.ads.Ad)}.
     */
    private Ad mInterstitial;

    /**
     * The guide for which the ad will be displayed.
     */
    private Guide mGuide;

    /**
     * The activity to which this presenter is attached; used to load interstitial ads.
     */
    private Activity mActivity;

    /**
     * The {@link android.content.Intent} to launch in the parent activity after the ad has been
     * closed.
     */
    private Intent mTargetIntent;

    /**
     * Synchronization variable used to avoid requesting two ads at once. {@link #loadAd()} sets
     * this variable, and {@link #onAdLoaded(com.garsavex.ads.Ad)} or {@link
     * #onAdFailedToLoad(String)} reset it.
     */
    private boolean mIsLoadingAd;

    /**
     * Creates a new {@link GuideInternalInterstitialAdPresenter}.
     *
     * @param guide    The {@link com.garsavex.models.Guide} for which to load the interstitial,
     *                 must not be null.
     * @param activity The activity to which this presenter is attached, must not be null.
     */
    public GuideInternalInterstitialAdPresenter(Guide guide, Activity activity) {
        if (guide == null || activity == null)
            throw new IllegalArgumentException("Must pass at minimum a Guide and Activity!");

        mGuide = guide;
        mActivity = activity;
    }

    /**
     * Starts loading the ad interstitial if the next action will reach the trigger count.
     */
    private void loadAd() {
        // Cleared before the trigger check, so a loaded ad is kept only when it was requested on
        // the action just before the trigger action.
        mInterstitial = null; // Consider any previously loaded ads evicted

        // Return and don't allow the loading of a new ad if the next action won't reach the trigger count
        long remainder = (getActionCount() + 1) % ACTION_COUNT_TRIGGER;
        // For example, a count of 8 gives (8 + 1) % 10 = 9, so no request is made. A count of 9
        // gives 0, so the ad is requested.
        if (remainder != 0) {
            TwLog.i(getClass(), "Guide-internal Interstitial trigger count cannot be reached with the next action. Need " +
                    (ACTION_COUNT_TRIGGER - remainder) + " more actions. Skipping request loading...");
            return;
        }

        // showAd() checks this flag on the trigger action, so a pending request is not duplicated
        // there.
        mIsLoadingAd = true; // Set this variable before making the request call

        TwLog.i(getClass(), "Guide-internal Interstitial loading started.");
        new AdRequest(
                AdType.INTERSTITIAL,
                Placement.GUIDE_NAVIGATION,
                mGuide,
                this,
                mActivity).execute();
    }

    /**
     * Tries to show an interstitial ad to the user. No ad is shown for chapters that are or lie
     * within a Guided Tours chapter; the action count is then not incremented, nor is it when the
     * ad is due but has not been loaded yet.
     *
     * @param chapter      The {@link com.garsavex.models.ServerSideChapter} to which to show the ad,
     *                     can be any chapter of the guide or null.
     * @param targetIntent The next {@link android.content.Intent} to open in the guide activity. Can
     *                     be null.
     * @return {@code true} if an interstitial has been shown, {@code false} otherwise (ad has not
     * been loaded, ad has already been shown or ad could not be shown for that specific
     * chapter).
     */
    public boolean showAd(ServerSideChapter chapter, Intent targetIntent) {
        // A shown interstitial is never shown twice.
        if (mInterstitial != null && mInterstitial.isShown()) {
            TwLog.w(getClass(), "Guide-internal Interstitial already shown.");
            return false;
        }

        // Guided Tours chapters neither show an ad nor advance the count.
        if (chapter != null && (chapter.isGuidedToursChapter() || chapter.isInGuidedToursChapter())) {
            TwLog.i(getClass(), "Guide-internal Interstitial disabled for chapter: " + chapter);
            return false;
        }

        // Check whether this action reaches the trigger count before counting it
        long remainder = (getActionCount() + 1) % ACTION_COUNT_TRIGGER;

        // When the ad is due but not loaded, the count is not advanced. The next action is then
        // the trigger action again, and the ad appears once loading has finished.
        if (remainder == 0 && mInterstitial == null) {
            if (!mIsLoadingAd)
                loadAd();

            TwLog.i(getClass(), "Guide-internal Interstitial not loaded.");
            return false;
        }

        // The count lives in the user shared preferences through static methods, so it carries
        // across presenter instances.
        addAndGetActionCount(1);

        // Example sequence with count 7: this action makes it 8 and skips the request; at 8 the
        // action makes it 9 and requests the ad; at 9 the loaded ad is shown.
        if (remainder != 0) {
            TwLog.i(getClass(), "Guide-internal Interstitial trigger action count not yet reached, need " +
                    (ACTION_COUNT_TRIGGER - remainder) + " more chapter openings.");

            // Pre-load the ad if it hasn't yet been loaded
            loadAd();
            return false;
        }

        TwLog.i(getClass(), "Showing Guide-internal Interstitial.");
        // Kept so onAdClosed() can launch it. A true return means the target opens only after the
        // ad closes.
        mTargetIntent = targetIntent;
        mInterstitial.show();

        // Pre-load the next ad
        loadAd();
        return true;
    }

    /**
     * Convenience method for {@link #showAd(com.garsavex.models.ServerSideChapter, android.content.Intent)}
     * with the first parameter null.
     *
     * @see #showAd(com.garsavex.models.ServerSideChapter, android.content.Intent)
     */
    public boolean showAd(Intent targetIntent) {
        return showAd(null, targetIntent);
    }

    /**
     * Convenience method for {@link #showAd(com.garsavex.models.ServerSideChapter, android.content.Intent)}
     * with both parameters null.
     *
     * @see #showAd(com.garsavex.models.ServerSideChapter, android.content.Intent)
     */
    public boolean showAd() {
        return showAd(null, null);
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
        if (mActivity != null && mTargetIntent != null)
            mActivity.startActivity(mTargetIntent);
    }

    @Override
    public void onAdFailedToLoad(String error) {
        // Lets the next trigger action start a new request.
        mIsLoadingAd = false;
        TwLog.w(getClass(), "Could not load ");
    }

    @Override
    public void onAdLoaded(Ad ad) {
        mInterstitial = ad;
        mIsLoadingAd = false;
    }

    /**
     * Adds {@code addendum} to the amount of interstitial actions stored in the user shared preferences.
     *
     * @param addendum The amount by which to increase the interstitial action count.
     * @return The new interstitial action count.
     */
    public static long addAndGetActionCount(long addendum) {
        UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();
        long newCount = sharedPreferences.getGuideInternalIntersitialActionCount() + addendum;
        sharedPreferences.setGuideInternalInterstitialActionCount(newCount);
        return newCount;
    }

    /**
     * Resets the interstitial action count.
     */
    public static void resetActionCount() {
        UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();
        // After a reset, the tenth following action is the trigger action.
        sharedPreferences.setGuideInternalInterstitialActionCount(0);
    }

    /**
     * Retrieves the current action count.
     *
     * @return The current action count.
     */
    public static long getActionCount() {
        return DataController.getInstance().getUserSharedPreferences().getGuideInternalIntersitialActionCount();
    }

    /**
     * Retrieves the current action count trigger.
     *
     * @return The current action count trigger.
     */
    public static long getActionCountTrigger() {
        return ACTION_COUNT_TRIGGER;
    }
}
