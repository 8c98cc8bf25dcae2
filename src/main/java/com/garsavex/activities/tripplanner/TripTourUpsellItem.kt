package com.garsavex.activities.tripplanner

import com.garsavex.models.Tour

/**
 * A tour offered for a day: the names of the day's places it visits and how many other places it
 * visits besides them.
 */
data class TripTourUpsellItem(val matchedLocationNames: List<String>,
                              val otherLocationCount: Int,
                              val tour: Tour)
