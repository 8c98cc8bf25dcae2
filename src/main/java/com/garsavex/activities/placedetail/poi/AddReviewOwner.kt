package com.garsavex.activities.placedetail.poi

/**
 * Holder of the add-review view: gives the page the review is sent for.
 */
interface AddReviewOwner {
    fun getFragment(): PoiDetailFragmentB
}
