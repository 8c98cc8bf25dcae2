package com.garsavex.activities.tripplanner

import java.util.Date
import java.util.UUID

/**
 * The card at the top of the trip overview: the trip's start date and its number of days.
 */
data class TripDateRangeCardModel(val placeListId: UUID, val startDate: Date?, val dayCount: Int)
