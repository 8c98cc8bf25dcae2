package com.garsavex.view

/**
 * A divider line across the whole width of a list.
 */
class VerticalFullBleedDivider {
    override fun equals(other: Any?): Boolean = other is VerticalFullBleedDivider
    override fun hashCode(): Int = VerticalFullBleedDivider::class.java.hashCode()
}

/**
 * A divider line that starts [insetPx] from the start edge.
 */
data class VerticalInsetDivider(val insetPx: Int)

/**
 * Empty vertical space of [heightPx].
 */
data class VerticalSpaceItem(val heightPx: Int)
