package com.garsavex.activities.placedetail.pin

/**
 * The note row of a pin (empty when the pin has no note).
 */
data class PinNoteItem(val notes: String)
