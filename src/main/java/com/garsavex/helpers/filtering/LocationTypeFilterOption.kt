package com.garsavex.helpers.filtering

/**
 * Shows the places of a location type, optionally only those that pass its fact filters.
 */
data class LocationTypeFilterOption @JvmOverloads constructor(
        @JvmField val locationTypeId: Int,
        @JvmField val factFilterOptions: Set<PlaceFilterOption> = emptySet()
) : PlaceFilterOption
