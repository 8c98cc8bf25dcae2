package com.garsavex.activities.placedetail.poi

import java.util.Date

/**
 * A user review row: shows [ellipsizedText] until expanded to [fullText] when [expandable].
 */
data class ReviewItem(
        val authorName: String?,
        val creationDate: Date?,
        val ellipsizedText: String,
        val fullText: String,
        val expandable: Boolean)
