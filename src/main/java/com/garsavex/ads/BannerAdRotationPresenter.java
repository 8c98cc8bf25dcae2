package com.garsavex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

/**
 * The base class for every presenter which uses a {@link com.garsavex.ads.BannerAd} to additionally
 * rotate the banner ads displayed at a certain {@link ViewGroup}. Provides basic rotation
 * mechanics and is mostly useful if the {@code ViewGroup}'s height should literally change
 * depending on the current banner ad state, opposed to only rotating the ads while the height of the
 * {@code ViewGroup} always stays the same.
 *
 * As such, it is especially useful for rendering banner ads at the top/bottom of {@link
 * android.webkit.WebView}s or to push any other views up/down.
 *
 * By providing sensible default animations for hiding and showing ads inside the {@code
 * ViewGroup} - remember that it's the {@code ViewGroup}'s height that is changed -, the whole
 * rotation can be animated.
 */
public abstract class BannerAdRotationPresenter implements OnAdChangedStatusListener {

    /**
     * Shared default for both hide and show durations. Returning 0 from
     * getHideAdAnimationDuration() skips the hide animation and posts the next ad without delay.
     */
    private static final int DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS = 500;

    private Activity mActivity;
    private Guide mGuide;
    /**
     * The container layout which holds the banner for the banner ad. Can be set at any time since this
     * component might be injected at a later stage sometimes, e.g. when the parent fragment that
     * contains it first has to be instantiated before.
     */
    private ViewGroup mBannerAdContainer;
    /**
     * The ad view most recently requested from the banner ad, kept so that it can be cleared again
     * when the rotation stops.
     */
    private View mCurrentAdView;
    /**
     * The ad view which was requested before {@link #mCurrentAdView}. Cleared in the next rotation
     * cycle.
     */
    private View mPreviousAdView;
    private BannerAd mBannerAd;
    private Handler mRotationHandler;
    private Runnable mLoadAd;
    /**
     * The pre-draw listener most recently registered for an animated ad, removed when the rotation
     * stops.
     */
    private OnPreDrawListenerForAdShownAnimation mPendingPreDrawListener;
    /**
     * The interval length in milliseconds between the end of the hide animation and the beginning of
     * the hide animation, i.e. the time the ad is displayed in the {@link #mBannerAdContainer}.
     */
    private long mRotationInterval; // in milliseconds
    /**
     * Written only through the synchronized setter but read without a lock by the posted runnables
     * and listeners, so it is volatile. Every queued step checks it first, which turns work queued
     * before stopAdRotation() into a no-op.
     */
    private volatile boolean mIsRotationInProgress;
    private boolean mShouldAnimate;
    private boolean mAutoStart;

    /**
     * Creates a new presenter which can be used to rotate banner ads between activity or fragment
     * lifecycle changes. If not started automatically, call {@link #startAdRotation()} to start the
     * ad rotation.
     *
     * @param activity          The parent activity of this presenter. If this presenter belongs to a
     *                          fragment, use the fragment's parent activity. Used for displaying the
     *                          ads.
     * @param guide             The guide to whose pages to display the ads. Needed for ad
     *                          configurations and URLs.
     * @param bannerAdContainer The layout container to which to add the ad view, cropped off it's
     *                          top/bottom if the ad ratio does not match the layout's ratio.
     * @param animate           {@code true} if bottom banners should be animated (sliding downwards
     *                          and upwards when loaded/unloaded),
     *                          {@code false} otherwise (rotation interval is still respected though).
     * @param autoStart         {@code true} if the ad rotation should be started in {@link
     *                          #onStart()}, {@code false} if the presenter consumer
     *                          should start the ad rotation manually. Either way, {@link
     *                          #stopAdRotation()} still needs to be called if {@code autoStart} is
     *                          {@code true}.
     * @param rotationInterval  The interval length in milliseconds between the end of the hide
     *                          animation and the beginning of the hide animation, i.e. the time the
     *                          ad is displayed in the {@code bannerAdContainer}.
     */
    public BannerAdRotationPresenter(Activity activity, Guide guide, ViewGroup bannerAdContainer,
                                     boolean animate, boolean autoStart, long rotationInterval) {
        mActivity = activity;
        mGuide = guide;
        mBannerAdContainer = bannerAdContainer;
        mShouldAnimate = animate;
        mAutoStart = autoStart;
        // A single LoadAd instance is reused for every cycle, so each rotation reposts the same
        // Runnable.
        mLoadAd = new LoadAd();
        mRotationInterval = rotationInterval;
        // Bound to the main looper so ShowAd, LoadAd and the view changes run on the UI thread
        // whichever thread posts them.
        mRotationHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Call in the parent activity's/fragment's {@link android.app.Activity#onStart()} method. Starts
     * the rotation if auto-start is enabled.
     */
    public final void onStart() {
        if (mAutoStart)
            startAdRotation();
    }

    /**
     * Run by the parent activity/fragment in is {@link android.app.Activity#onStop()} method. Stops
     * the rotation.
     */
    public final void onStop() {
        stopAdRotation();
    }

    /**
     * Starts the rotation including initial ad requesting and displaying. Should normally be called
     * automatically, but can also be used to manually restart the ad rotation if the ad rotation has
     * been paused.
     */
    public final void startAdRotation() {
        // Guards against a second start, which would run a second load chain next to the first.
        if (mIsRotationInProgress) {
            TwLog.w(getClass(), "Ad rotation already in progress.");
            return;
        }

        // Must be set before loading, since LoadAd.run() returns at once while the flag is false.
        setRotationInProgress(true);

        // The BannerAd is created on the first start only. Later starts reuse it and reload its
        // providers.
        if (mBannerAd == null)
            mBannerAd = new BannerAd(mGuide);
        else mBannerAd.reloadProviders();

        // The first load runs synchronously on the calling thread. Every later load is posted
        // after the rotation interval.
        mLoadAd.run(); // Start the ad rotation immediately
    }

    /**
     * Stops the ad rotation and clears all ad-/animation-specific data. Can be manually called by
     * consumer to stop the ad rotation.
     */
    public final void stopAdRotation() {
        // Also keeps mBannerAd from being used before the first start has created it.
        if (!mIsRotationInProgress) {
            TwLog.w(getClass(), "Ad rotation was not running.");
            return;
        }

        // Cleared first so ad callbacks and queued steps arriving during or after the stop are
        // dropped.
        setRotationInProgress(false);

        // Removed while the ad view is still attached, so the window's observer drops it.
        if (mPendingPreDrawListener != null) {
            mPendingPreDrawListener.remove();
            mPendingPreDrawListener = null;
        }

        // The container may not have been injected yet.
        if (mBannerAdContainer != null)
            mBannerAdContainer.removeAllViews();

        // Manually destroy the ad views to free the underlying resources
        mBannerAd.clearBannerView(mCurrentAdView);
        mBannerAd.clearBannerView(mPreviousAdView);
        // A null token removes every pending LoadAd and ShowAd post.
        mRotationHandler.removeCallbacksAndMessages(null);

        // Remove any view changes, e.g. the original height of views changed by the presenter
        resetViewChanges();
    }

    @Override
    public final void onAdRequestFinished(AbstractAd ad) {
        // Load results that arrive after stopAdRotation() are ignored.
        if (!mIsRotationInProgress)
            return;

        // Nothing is rescheduled on this path. No further ad is requested until the rotation is
        // stopped and started again.
        if (!ad.isLoaded()) {
            TwLog.e(getClass(), "Ad loading failed, aborting ad display!");
            return;
        }

        // Called before the container check, so subclasses are notified even when there is no
        // container to show the ad in.
        onAdLoaded(mBannerAd);

        // Verify that the container view we may be animating is loaded
        if (mBannerAdContainer == null) {
            TwLog.e(getClass(), "The banner container view is null, aborting ad display!");
            // ShowAd is skipped, so the next load is scheduled here to keep the rotation going.
            mRotationHandler.postDelayed(mLoadAd, mRotationInterval);
            return;
        }

        // Trigger the hide animation on elements which are currently displayed
        if (mBannerAdContainer.getChildCount() != 0 && getHideAdAnimationDuration() > 0)
            animateAdHidden(mBannerAdContainer);

        // Wait for the hide animation duration and then show the ad in the container
        ShowAd showAdRunnable = new ShowAd(mBannerAd.getAdView());
        // The show step waits out the hide animation. With the defaults, the new ad replaces the
        // old one 500 ms after the load finished. The ad view is captured now, not when ShowAd
        // runs.
        if (getHideAdAnimationDuration() > 0)
            mRotationHandler.postDelayed(showAdRunnable, getHideAdAnimationDuration());
        else mRotationHandler.post(showAdRunnable);
    }

    /**
     * Gives subclasses additional post-ad-loading processing capabilities when the ad has just
     * finished loading.
     *
     * @param bannerAd The banner ad which has just successfully finished loading and will now be
     *                 displayed.
     */
    protected void onAdLoaded(BannerAd bannerAd) {

    }

    /**
     * Resets all height changes to inner views/ScrollViews done during ad banner handling to the
     * original state.
     */
    protected abstract void resetViewChanges();

    /**
     * Allows subclasses to execute a custom hide animation on the banner container.
     *
     * @param adContainerView The container to which the ad view is added.
     * @return {@code true} if the animation was called successfully, {@code false} otherwise.
     */
    protected abstract boolean animateAdHidden(ViewGroup adContainerView);

    /**
     * Allows subclasses to execute a custom showing animation on the banner container. Called on
     * the main thread.
     *
     * @param container The container to which the ad view has been added.
     * @return {@code true} if the animation was called successful, {@code false} otherwise.
     */
    protected abstract boolean animateAdShown(ViewGroup container);

    /**
     * Retrieves the duration of the ad hide animation. By default specified by
     * {@link #DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS}, but can be changed by subclasses.
     *
     * @return The duration of the ad hide animation in milliseconds.
     */
    protected int getHideAdAnimationDuration() {
        return DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS;
    }

    /**
     * Retrieves the duration of the ad show animation. By default specified by
     * {@link #DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS}, but can be changed by subclasses.
     *
     * @return The duration of the ad show animation in milliseconds.
     */
    protected int getShowAdAnimationDuration() {
        return DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS;
    }

    /**
     * Sets the rotation-in-progress-status in a synchronized method.
     *
     * @param isInProgress Whether rotation is still in progress.
     */
    private synchronized void setRotationInProgress(boolean isInProgress) {
        // Writes are serialized on this instance's monitor. Reads rely on the field being
        // volatile.
        mIsRotationInProgress = isInProgress;
    }

    /**
     * Updates the banner ad container view. Useful to change the view during activity changes.
     *
     * @param adContainer The new {@link ViewGroup} to which the presenter will add own views soon.
     */
    public void setBannerAdContainer(ViewGroup adContainer) {
        // Read at each display step, so the new container is used from the next ad on.
        mBannerAdContainer = adContainer;
    }

    /**
     * A {@link Runnable} which, when run, loads an ad into the screen.
     */
    private class LoadAd implements Runnable {
        public void run() {
            if (!mIsRotationInProgress)
                return;

            // Keeps at most two ad views alive. The previous one is cleared by ShowAd once its
            // successor is displayed.
            mPreviousAdView = mCurrentAdView;

            // Request an ad to be inflated for the screen
            mCurrentAdView = mBannerAd.loadAd(mActivity, BannerAdRotationPresenter.this);
        }
    }

    /**
     * A {@link Runnable} which, when run, displays the already-loaded ad. Will also remove any ad
     * views that were already existing, and registers a {@link ViewTreeObserver.OnPreDrawListener}
     * to animate the new ad when animations are enabled.
     */
    private class ShowAd implements Runnable {
        private final View mAdView;

        private ShowAd(View adView) {
            mAdView = adView;
        }

        @Override
        public void run() {
            // Checked again because the rotation may have been stopped between posting and
            // running.
            if (!mIsRotationInProgress)
                return;

            // Remove any old ads and clear them from the banner ad in order to finish any listeners
            mBannerAdContainer.removeAllViews();
            mBannerAd.clearBannerView(mPreviousAdView);

            // The next load is scheduled exactly once per ad: here without animation, or in the
            // pre-draw listener once the ad has been measured. With a 30000 ms interval and
            // animation, the next load starts 30000 ms after the first measured draw, followed by
            // load time and the 500 ms hide.
            if (mShouldAnimate) {
                ViewTreeObserver observer = mAdView.getViewTreeObserver();

                // Add a listener for when the view is completely drawn. At this stage, we can determine
                // the actual height of the view, which would not be correct otherwise since we would
                // calculate the height without any surrounding paddings and margins.
                if (!observer.isAlive()) {
                    TwLog.e(getClass(), "The ViewTreeObserver for the ad view is not alive, aborting ad display!");
                    // Returning here neither adds the view nor schedules the next load, so the
                    // rotation halts.
                    return;
                }

                mPendingPreDrawListener = new OnPreDrawListenerForAdShownAnimation(mAdView);
                observer.addOnPreDrawListener(mPendingPreDrawListener);
            } else {
                // We don't have to wait until onPreDraw is fired since there's no animation running
                mRotationHandler.postDelayed(mLoadAd, mRotationInterval);
            }

            // Added after the listener is registered so the first pre-draw pass of this view
            // reaches the listener.
            mBannerAdContainer.addView(mAdView);
        }
    }

    /**
     * A {@link ViewTreeObserver.OnPreDrawListener} which updates the container after the ad view has
     * been measured and is about to be drawn for the first time.
     */
    private class OnPreDrawListenerForAdShownAnimation implements ViewTreeObserver.OnPreDrawListener {
        private View mAdView;

        private OnPreDrawListenerForAdShownAnimation(View adView) {
            mAdView = adView;
        }

        private void remove() {
            ViewTreeObserver observer = mAdView.getViewTreeObserver();
            if (observer.isAlive())
                observer.removeOnPreDrawListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // Once stopped, this draw pass is cancelled and no next load is scheduled.
            if (!mIsRotationInProgress)
                return false;

            int marginHeight = mAdView.getMeasuredHeight();
            int measuredWidth = mAdView.getMeasuredWidth();

            // A zero dimension means the ad has not been measured yet. Returning false cancels
            // this draw pass and waits for the next one.
            if (marginHeight == 0 || measuredWidth == 0)
                return false; // Keep listening for more layout calls until the view is usable

            // Removed so the show animation and the next-load post happen only once per ad view.
            ViewTreeObserver observer = mAdView.getViewTreeObserver();
            if (observer.isAlive())
                observer.removeOnPreDrawListener(this);
            else TwLog.w(getClass(), "The ViewTreeObserver for the ad view is not alive.");

            // Animate the ad
            if (mBannerAdContainer != null)
                animateAdShown(mBannerAdContainer);

            // Load the next ad once the rotation interval has passed
            mRotationHandler.postDelayed(mLoadAd, mRotationInterval);

            // Lets the draw proceed now that the animation has been started.
            return true;
        }
    }
}
