package com.garsavex.helpers.filtering

import com.garsavex.models.LocationType

/**
 * A location type tag of the filter screen, with an optional icon and whether it is checked.
 */
data class LocationTypeListItem(
        val type: LocationType,
        val iconResId: Int?,
        var enabled: Boolean
)
