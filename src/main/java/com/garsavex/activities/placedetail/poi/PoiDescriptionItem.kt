package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Publisher
import java.io.Serializable

/**
 * The description row of a POI: the full [text], its shortened form, the publisher shown with it
 * ([Publisher.NONE] for none), the author, a read-more link (empty for none) and whether the row
 * opens the full description.
 */
data class PoiDescriptionItem(
        val text: String,
        val ellipsized: String,
        val authorType: Publisher,
        val authorId: Int,
        val readMoreUrl: String,
        val expandable: Boolean) : Serializable
