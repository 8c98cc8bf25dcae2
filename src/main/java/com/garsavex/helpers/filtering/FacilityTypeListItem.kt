package com.garsavex.helpers.filtering

import com.garsavex.models.FacilityType

/**
 * A facility type tag of the filter screen, with an optional icon and whether it is checked.
 */
data class FacilityTypeListItem(
        val type: FacilityType,
        val iconResId: Int?,
        var enabled: Boolean
)
