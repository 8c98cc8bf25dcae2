package com.garsavex.helpers.filtering

/**
 * Shows the facilities of a facility type.
 */
data class FacilityTypeFilterOption(@JvmField val facilityTypeId: Int) : PlaceFilterOption
