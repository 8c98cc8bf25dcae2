package com.garsavex.activities.placedetail.poi

import com.garsavex.ads.BannerAd
import com.garsavex.ads.BannerAdRotationPresenter

/**
 * A banner ad row: the loaded [ad] and the presenter rotating it.
 */
data class BannerAdItem(val ad: BannerAd, val presenter: BannerAdRotationPresenter)
