package com.garsavex.activities.tripplanner

import com.garsavex.models.GuideLocation
import com.garsavex.models.PlaceListToPlaceListItem

/**
 * A place card of a trip day: the day's [mapping], the guide's [poi] for it (null for pins and for
 * locations the guide does not hold) and whether it is the day's home base.
 */
data class TripPlace(val mapping: PlaceListToPlaceListItem,
                     val poi: GuideLocation?,
                     val isHomeBase: Boolean)
