package com.garsavex.activities.placedetail.poi

/**
 * The keywords row of a place.
 */
data class PoiTagsItem(val tags: List<String>)
