package com.garsavex.helpers.filtering

/**
 * Data class for a selectable text fact value used for filtering.
 *
 * Subclass of [FactFilterItem] and is used in the [TextFactTagPlugin].
 */
data class TextFactFilterItem(
    override val factType: Int,
    val value: String,
    val formattedValue: String,
    var enabled: Boolean
) : FactFilterItem() {

    // equality only considers the fact type and the raw value
    override fun equals(other: Any?): Boolean {
        // enabled and formattedValue are ignored, so toggling a tag keeps it equal to its earlier
        // state.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TextFactFilterItem

        if (factType != other.factType) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Hashes the same fields as equals; factType 2 gives 62 + value.hashCode().
     */
    override fun hashCode(): Int {
        var result = factType
        result = 31 * result + value.hashCode()
        return result
    }
}
