package com.garsavex.activities.placedetail

/**
 * The title row of a section of a place detail list.
 */
data class PlaceHeaderItem(val title: String)
