/*
 * Forwards each click to the fragment's promoted-tour handler with its first tour, or null if
 * there are none.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View

internal class TourBookingClickListener(
        private val fragment: PoiDetailFragmentB
) : View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.onPromotedTourClick(fragment.locationDetails?.tours?.firstOrNull())
    }
}
