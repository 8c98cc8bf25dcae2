package com.garsavex.helpers.filtering

import java.util.UUID

/**
 * Shows the places of a trip (place list); with day ids only those of these days.
 */
data class TripFilterOption(
        @JvmField val placeListId: UUID,
        @JvmField val myPins: Boolean,
        @JvmField val dayIds: List<UUID>
) : PlaceFilterOption
