package com.garsavex.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Rotates banner ads below a scrolling {@link ViewGroup} of a chapter page. While an ad is shown,
 * the bottom padding of the scrolling view grows by the ad's height so its last content can be
 * scrolled above the ad; the container slides in from below and out again.
 *
 * @param <T> The type of the scrolling view.
 */
public class ViewGroupLayoutAdPresenter<T extends ViewGroup> extends BannerAdRotationPresenter {

    private final ServerSideChapter mChapter;
    private final T mScrollView;
    private final int mOriginalPaddingBottom;

    public ViewGroupLayoutAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter,
                                      ViewGroup bannerAdContainer, T scrollView,
                                      boolean animate, boolean autoStart, long rotationInterval) {
        super(activity, guide, bannerAdContainer, animate, autoStart, rotationInterval);
        if (scrollView == null)
            throw new IllegalArgumentException("The scrolling view must not be null!");
        mChapter = chapter;
        mScrollView = scrollView;
        mOriginalPaddingBottom = scrollView.getPaddingBottom();
    }

    protected ServerSideChapter getChapter() {
        return mChapter;
    }

    protected T getScrollView() {
        return mScrollView;
    }

    @Override
    protected boolean animateAdShown(ViewGroup container) {
        int adHeight = container.getMeasuredHeight();
        mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(),
                mScrollView.getPaddingRight(), mOriginalPaddingBottom + adHeight);

        container.setTranslationY(adHeight);
        container.animate().translationY(0)
                .setDuration(getShowAdAnimationDuration())
                .start();
        return true;
    }

    @Override
    protected boolean animateAdHidden(ViewGroup adContainerView) {
        adContainerView.animate().translationY(adContainerView.getMeasuredHeight())
                .setDuration(getHideAdAnimationDuration())
                .start();
        return true;
    }

    @Override
    protected void resetViewChanges() {
        mScrollView.setPadding(mScrollView.getPaddingLeft(), mScrollView.getPaddingTop(),
                mScrollView.getPaddingRight(), mOriginalPaddingBottom);
    }
}
