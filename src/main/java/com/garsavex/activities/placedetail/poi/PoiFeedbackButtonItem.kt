package com.garsavex.activities.placedetail.poi

/**
 * The "report wrong information" row. All instances are equal.
 */
class PoiFeedbackButtonItem {
    override fun equals(other: Any?) = other is PoiFeedbackButtonItem
    override fun hashCode() = PoiFeedbackButtonItem::class.java.hashCode()
}
