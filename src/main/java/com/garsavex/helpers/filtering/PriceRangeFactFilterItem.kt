package com.garsavex.helpers.filtering

/**
 * A price slider for a fact type: the full range in euro cents and the selected part of it.
 */
data class PriceRangeFactFilterItem @JvmOverloads constructor(
        override val factType: Int,
        val minEurocents: Long,
        val maxEurocents: Long,
        var selectedMin: Long = minEurocents,
        var selectedMax: Long = maxEurocents
) : FactFilterItem()
