package com.garsavex.activities.placedetail

import android.view.View

/**
 * A bottom sheet of a place detail page: [view] is put into the sheet. A sheet with an
 * [expandedView] and no [collapsedView] opens expanded and locked; with both, the sheet starts
 * collapsed and each state shows its view. Without an expanded view the sheet stays at peek
 * height. With [showHideOnScroll] the sheet follows the app bar: hidden while the header is open.
 */
data class PlaceDetailBottomSheetSpec @JvmOverloads constructor(
        val view: View,
        val expandedView: View?,
        val collapsedView: View? = null,
        val showHideOnScroll: Boolean = false)
