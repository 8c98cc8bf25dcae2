package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Affiliate

/**
 * The accommodation booking row of a place.
 */
data class AccommodationAffiliate(val affiliate: Affiliate)
