package com.garsavex.activities.placedetail.poi

/**
 * The "Mastercard accepted" row. All instances are equal.
 */
class PoiMastercardAcceptedItem {
    override fun equals(other: Any?) = other is PoiMastercardAcceptedItem
    override fun hashCode() = PoiMastercardAcceptedItem::class.java.hashCode()
}
