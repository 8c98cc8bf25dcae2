package com.garsavex.helpers.filtering

/**
 * Data class holding the set of text values a fact type can be filtered by.
 *
 * Subclass of [FactFilterOption].
 */
data class TextFactFilterOption(
    override val factType: Int,
    val values: Set<String>
) : FactFilterOption()
