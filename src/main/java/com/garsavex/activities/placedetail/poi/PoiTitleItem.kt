package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Affiliate
import com.garsavex.models.Fact
import java.io.Serializable

/**
 * The title row of a POI: name, category, the fact shown under the title for its group, price
 * level, distance from the user (0 when unknown) and the rating of its affiliate.
 */
data class PoiTitleItem(
        val title: String,
        val categorySubName: String?,
        val placeTitleFact: Fact?,
        val priceValue: String,
        val distanceMeters: Double,
        val ratingAffiliate: Affiliate) : Serializable
