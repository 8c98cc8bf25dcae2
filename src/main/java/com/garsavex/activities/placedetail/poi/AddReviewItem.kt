package com.garsavex.activities.placedetail.poi

/**
 * The "write a review" row. All instances are equal.
 */
class AddReviewItem {
    override fun equals(other: Any?) = other is AddReviewItem
    override fun hashCode() = AddReviewItem::class.java.hashCode()
}
