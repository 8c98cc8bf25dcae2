package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Publisher

/**
 * The row naming the publishers of a place's content.
 */
data class PublisherLogosItem(val publishers: List<Publisher>)
