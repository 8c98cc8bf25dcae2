package com.garsavex.activities.placedetail.poi

/**
 * A row of the additional information section: the fact type name and its values.
 */
data class TextFactItem(val name: String, val values: List<String?>)
