package com.garsavex.helpers.filtering

/**
 * Keeps places whose price fact lies between [minEurocents] and [maxEurocents].
 */
data class PriceRangeFactFilterOption(
        override val factType: Int,
        val minEurocents: Long,
        val maxEurocents: Long
) : FactFilterOption()
