/*
 * Orders tours by ascending price, with null prices first through compareValues. Each argument is
 * cast to Tour, so any other type throws ClassCastException.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Tour
import java.util.Comparator

class TourPriceComparator<T : Any?> : Comparator<T> {

    override fun compare(lhs: T, rhs: T): Int {
        val leftCombinedPrice = (lhs as Tour).price
        val rightCombinedPrice = (rhs as Tour).price
        return compareValues(leftCombinedPrice, rightCombinedPrice)
    }
}
