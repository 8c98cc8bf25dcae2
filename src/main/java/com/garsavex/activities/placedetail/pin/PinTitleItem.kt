package com.garsavex.activities.placedetail.pin

/**
 * The title row of a pin: its name and its distance from the user (0 when unknown).
 */
data class PinTitleItem(val title: String, val distanceMeters: Double)
