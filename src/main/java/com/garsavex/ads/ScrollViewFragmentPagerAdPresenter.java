package com.garsavex.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Takes control of {@link android.support.v4.view.ViewPager}-based page {@link ScrollView}s and
 * uses the layout pushing feature of the {@link BannerAdRotationPresenter}: the bottom padding of
 * the current {@link ScrollView} is increased by the height of the banner ad.
 */
public class ScrollViewFragmentPagerAdPresenter extends BannerAdRotationPresenter {

    /**
     * Volatile because it is replaced in onPageSelected() and read by the animation, reset and
     * padding code.
     */
    private volatile ScrollView mCurrentScrollView;
    private int mOriginalScrollViewPaddingBottom;
    /**
     * Measured in animateAdShown() and added to the original bottom padding.
     */
    private int mCurrentAdHeight;
    // Reused rects for measuring the ScrollView position
    private Rect mScrollViewRect;
    private Rect mLastChildRect;

    /**
     * Creates a new {@link ScrollViewFragmentPagerAdPresenter} which can be used to rotate banner
     * ads between activity or fragment lifecycle changes. Starts the ad rotation automatically. To
     * stop the ad rotation, call {@link #stopAdRotation()}.
     *
     * @param activity          The parent activity of this presenter. If this presenter belongs to a
     *                          fragment, use the fragment's parent activity. Used for displaying the
     *                          ads.
     * @param guide             The guide to whose pages to display the ads. Needed for ad
     *                          configurations and URLs.
     * @param bannerAdContainer The layout container to which to add the ad view, cropped off it's
     *                          top/bottom if the ad ratio does not match the layout's ratio.
     * @param viewPager         The {@link ViewPager} which holds the {@link
     *                          com.garsavex.activities.fragments.AbstractFragment}s and the
     *                          corresponding layout {@link ScrollView}s.
     * @param animate           {@code true} if bottom banners should be animated (sliding downwards
     *                          and upwards when loaded/unloaded), {@code false} otherwise.
     * @param rotationInterval  The interval length in milliseconds between the end of the hide
     *                          animation and the beginning of the hide animation, i.e. the time the
     *                          ad is displayed in the {@code bannerAdContainer}.
     */
    public ScrollViewFragmentPagerAdPresenter(final Activity activity, final Guide guide,
                                              final ServerSideChapter chapter, final ViewGroup bannerAdContainer,
                                              final ViewPager viewPager, final boolean animate, final long rotationInterval) {
        // Auto-start is always on. The rotation is restarted once more on the first page
        // selection.
        super(activity, guide, bannerAdContainer, animate, true, rotationInterval);

        // Verify the viewpager and adapter related parameters passed to the constructor
        if (viewPager == null)
            throw new IllegalArgumentException("The pager must not be null!");
        if (viewPager.getAdapter() == null)
            throw new IllegalArgumentException("The pager adapter must not be null!");

        PagerAdapter pagerAdapter = viewPager.getAdapter();
        boolean forcesFragmentStateRecreation;
        // Each known adapter type breaks out of the block. Only an adapter of neither type reaches
        // the throw. The two types share no getItem() supertype, so each needs its own cast.
        fragmentRetrieval:
        {
            if (pagerAdapter instanceof FragmentPagerAdapter) {
                forcesFragmentStateRecreation = false;
                break fragmentRetrieval;
            } else if (pagerAdapter instanceof FragmentStatePagerAdapter) {
                forcesFragmentStateRecreation = true;
                break fragmentRetrieval;
            }

            throw new IllegalArgumentException("The pager adapter must be an instance of FragmentPagerAdapter or FragmentStatePagerAdapter!");
        }

        // getItem(0) below needs at least one page.
        if (pagerAdapter.getCount() == 0)
            throw new IllegalArgumentException("The pager adapter must not be empty!");

        Fragment firstFragment;
        if (!forcesFragmentStateRecreation)
            firstFragment = ((FragmentPagerAdapter) pagerAdapter).getItem(0);
        else firstFragment = ((FragmentStatePagerAdapter) pagerAdapter).getItem(0);

        if (!(firstFragment instanceof AbstractFragment))
            throw new IllegalArgumentException("The adapter items must be instances of AbstractFragment!");

        mScrollViewRect = new Rect();
        mLastChildRect = new Rect();

        // Attach to the current page once the pager has been laid out
        final FragmentPagerAdapter finalPagerAdapter = forcesFragmentStateRecreation ? null : (FragmentPagerAdapter) pagerAdapter;
        final FragmentStatePagerAdapter finalStatePagerAdapter = forcesFragmentStateRecreation ? (FragmentStatePagerAdapter) pagerAdapter : null;

        ViewTreeObserver observer = viewPager.getViewTreeObserver();
        // Without a live observer, the constructor returns without attaching to any page. No
        // scroll view is set until onPageSelected() is called from outside.
        if (!observer.isAlive()) {
            TwLog.w(getClass(), "The ViewPager's ViewTreeObserver has been killed, can't attach to first page!");
            return;
        }

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Attaches to the page current at the first layout, which need not be page 0.
                int currentPage = viewPager.getCurrentItem();
                AbstractFragment firstPage;
                if (finalPagerAdapter != null)
                    firstPage = (AbstractFragment) finalPagerAdapter.getItem(currentPage);
                else firstPage = (AbstractFragment) finalStatePagerAdapter.getItem(currentPage);

                View mainScrollView = firstPage.getMainScrollableView();

                // Remove this observer once it has been called in order to prevent multiple calls to
                // onPageSelected(ScrollView) later on
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The listener is already removed, so a page without a main scrollable view is
                // never attached by it.
                if (mainScrollView == null)
                    return;

                // The exception is thrown inside the layout callback on the main thread.
                if (!(mainScrollView instanceof ScrollView))
                    throw new IllegalArgumentException("The page fragments' main view must be an instance of ScrollView!");

                // Call this immediately so there's a scrollview set already
                onPageSelected((ScrollView) mainScrollView);
            }
        });
    }

    @Override
    protected boolean animateAdShown(ViewGroup adContainer) {
        // For example, a 150 px container is translated 150 px down, just out of sight.
        mCurrentAdHeight = adContainer.getMeasuredHeight();

        // The container starts out of sight
        adContainer.setTranslationY(mCurrentAdHeight);

        // Without a current, non-empty scroll view its bottom padding can't be adjusted, so no
        // animation is executed
        if (mCurrentScrollView == null || mCurrentScrollView.getChildCount() == 0)
            return false;

        adContainer.animate().translationY(0)
                .setDuration(getShowAdAnimationDuration())
                .start();

        // Make room for the ad at the bottom of the ScrollView
        updateScrollViewPosition();

        return true;
    }

    @Override
    protected boolean animateAdHidden(ViewGroup adContainerView) {
        // Slides the container down by its full measured height.
        adContainerView.animate().translationY(adContainerView.getMeasuredHeight())
                .setDuration(getHideAdAnimationDuration());

        return true;
    }

    @Override
    protected void resetViewChanges() {
        if (mCurrentScrollView == null)
            return;

        // Restores only the bottom padding. Left, top and right are kept as they are.
        mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(), mCurrentScrollView.getPaddingTop(), mCurrentScrollView.getPaddingRight(), mOriginalScrollViewPaddingBottom);
    }

    /**
     * Adds the height of the ad to the bottom padding of the current ScrollView, so its content can
     * be scrolled above the ad, and scrolls the content up if the end of the content would
     * otherwise be covered by the ad.
     *
     * <p/>
     * Padding is used instead of a bottom margin, since a margin would move the ScrollView itself
     * up together with its content.
     */
    private void updateScrollViewPosition() {
        // For example, an original padding of 16 and an ad height of 150 give a bottom padding of
        // 166.
        mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(), mCurrentScrollView.getPaddingTop(),
                mCurrentScrollView.getPaddingRight(), mOriginalScrollViewPaddingBottom + mCurrentAdHeight);

        // An empty scroll view has no content to scroll above the ad.
        if (mCurrentScrollView.getChildCount() == 0)
            return;

        mCurrentScrollView.getGlobalVisibleRect(mScrollViewRect);
        mCurrentScrollView.getChildAt(mCurrentScrollView.getChildCount() - 1).getGlobalVisibleRect(mLastChildRect);

        // If the end of the last child lies within the area covered by the ad, scroll it up
        int scrollByDistance = mScrollViewRect.bottom - mLastChildRect.bottom;
        // For example, a scroll view bottom of 500 and a last child bottom of 440 give 60. That is
        // below an ad height of 150, so the content is scrolled by 210.
        if (scrollByDistance > 0 && scrollByDistance < mCurrentAdHeight)
            mCurrentScrollView.smoothScrollBy(0, scrollByDistance + mCurrentAdHeight);
    }

    /**
     * Uses the same monitor as setRotationInProgress(). The nested calls from stop and start
     * re-enter it.
     */
    public synchronized void onPageSelected(ScrollView scrollView) {
        boolean firstLoad = mCurrentScrollView == null;

        // Reset changes made to the old views, only if it's not the first load
        if (!firstLoad)
            resetViewChanges();

        // Save a reference to the new ScrollView
        mCurrentScrollView = scrollView;
        // Captured before this presenter adds the ad height, so resetViewChanges() can restore it.
        mOriginalScrollViewPaddingBottom = mCurrentScrollView.getPaddingBottom();

        // On the first load, restart the ad rotation; otherwise just update the new ScrollView
        if (firstLoad) {
            // On the first page, the rotation is restarted so the first ad is measured and padded
            // against this scroll view. The stop only logs a warning if the rotation was not
            // running.
            stopAdRotation();
            startAdRotation();
        } else updateScrollViewPosition();
    }
}
