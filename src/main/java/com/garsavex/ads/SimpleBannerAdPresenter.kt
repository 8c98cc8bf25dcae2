/*
 * Adapts the rotation presenter so that each loaded banner goes to a callback given at
 * construction, with no animation: both animate methods return false, both durations are zero and
 * the view reset does nothing.
 */
package com.garsavex.ads

import android.app.Activity
import android.view.ViewGroup

import com.garsavex.models.Guide

class SimpleBannerAdPresenter(
        activity: Activity?,
        guide: Guide?,
        bannerAdContainer: ViewGroup?,
        shouldAnimate: Boolean,
        automatic: Boolean,
        rotationInterval: Long,
        val onAdLoaded: (BannerAd) -> Unit
) :
        BannerAdRotationPresenter(activity, guide, bannerAdContainer, shouldAnimate, automatic, rotationInterval) {

    /**
     * The constructor property and this override share the name onAdLoaded, and the override
     * passes each ad to that lambda.
     */
    override fun onAdLoaded(ad: BannerAd) {
        onAdLoaded.invoke(ad)
    }

    override fun resetViewChanges() { }

    override fun animateAdShown(bannerAdContainer: ViewGroup?): Boolean = false

    override fun animateAdHidden(bannerAdContainer: ViewGroup?): Boolean = false

    override fun getShowAdAnimationDuration(): Int = 0

    override fun getHideAdAnimationDuration(): Int = 0

}
