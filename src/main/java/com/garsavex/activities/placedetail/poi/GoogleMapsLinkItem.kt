package com.garsavex.activities.placedetail.poi

/**
 * The row that opens the place in an external maps app. All instances are equal.
 */
class GoogleMapsLinkItem {
    override fun equals(other: Any?) = other is GoogleMapsLinkItem
    override fun hashCode() = GoogleMapsLinkItem::class.java.hashCode()
}
